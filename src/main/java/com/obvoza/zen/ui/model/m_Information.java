/*
 * Holds a registration flag, name, uid, phone and code in private fields, each read and written
 * through a same-named overloaded pair. The no-argument form returns the value and the
 * one-argument form replaces it. Fields start as false or empty strings, and the setters store
 * whatever they get, null included.
 */
package com.obvoza.zen.ui.model;

public class m_Information {
    private boolean _isRegister = false;
    private String _name = "";
    private String _uid = "";
    private String _phone = "";
    private String _code = "";

    //是否註冊
    public void IsRegister(boolean isRegister) {
        _isRegister = isRegister;
    }

    public boolean IsRegister() {
        return _isRegister;
    }

    //使用者名稱
    public String Name() {
        return _name;
    }

    public void Name(String name) {
        _name = name;
    }

    //使用者id
    public String Uid() {
        return _uid;
    }

    public void Uid(String uid) {
        _uid = uid;
    }

    //電話
    public String Phone() {
        return _phone;
    }

    public void Phone(String phone) {
        _phone = phone;
    }

    public String Code() {
        return _code;
    }

    public void Code(String code) {
        _code = code;
    }

}
