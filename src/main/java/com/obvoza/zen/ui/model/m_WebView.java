/*
 * Mutable holder for registration and user values: a flag and name, uid, phone, code, lid and
 * country code strings. Each property is a pair of overloaded methods with the same name, where
 * the no-argument form reads the value and the one-argument form replaces it.
 */
package com.obvoza.zen.ui.model;

public class m_WebView {
    /**
     * Fields start as false or "", so reads before any set never return null.
     */
    private boolean _isRegister = false;
    private String _name = "";
    private String _uid = "";
    private String _phone = "";
    private String _code = "";
    private String _lid = "";
    private String _countryCode = "";

    public m_WebView() {


    }

    public String Code() {
        return _code;
    }

    /**
     * Stores the value as given, with no validation; passing null makes Code() return null
     * afterwards.
     */
    public void Code(String value) {
        _code = value;
    }

    public String CountryCode() {
        return _countryCode;
    }

    public void CountryCode(String value) {
        _countryCode = value;
    }

    public void IsRegister(boolean value) {
        _isRegister = value;
    }

    public boolean IsRegister() {
        return _isRegister;
    }

    public String Lid() {
        return _lid;
    }

    public void Lid(String lid) {
        _lid = lid;
    }

    public String Name() {
        return _name;
    }

    public void Name(String value) {
        _name = value;
    }

    public String Phone() {
        return _phone;
    }

    public void Phone(String value) {
        _phone = value;
    }

    public String Uid() {
        return _uid;
    }

    public void Uid(String value) {
        _uid = value;
    }
}
