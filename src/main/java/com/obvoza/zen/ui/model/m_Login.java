/*
 * Holds eleven values in private fields: a registration flag, name, uid, phone, code, lid, country
 * code, email, birthday, gid and photo URL. Each value has a same-named overloaded pair: the
 * no-argument method returns it and the one-argument method replaces it. The setters do no checks,
 * so they also store null or an empty string as given.
 */
package com.obvoza.zen.ui.model;

public class m_Login {

    private boolean _isRegister = false;
    private String _name = "";
    private String _uid = "";
    private String _phone = "";
    private String _code = "";
    private String _lid = "";
    private String _countryCode = "";
    private String _email = "";
    private String _birthday = "";
    private String _gid = "";
    private String _photo_url = "";

    /**
     * Sets nothing, so every getter returns false or an empty string until its setter runs.
     */
    public m_Login() {
    }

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

    public String Lid() {
        return _lid;
    }

    public void Lid(String lid) {
        _lid = lid;
    }

    //國家代碼
    public String CountryCode() {
        return _countryCode;
    }

    public void CountryCode(String countryCode) {
        _countryCode = countryCode;
    }

    //email
    public String Email() {
        return _email;
    }

    public void Email(String email) {
        _email = email;
    }

    //生日
    public String Birthday() {
        return _birthday;
    }

    public void Birthday(String birthday) {
        _birthday = birthday;
    }

    public String Gid() {
        return _gid;
    }

    public void Gid(String gid) {
        _gid = gid;
    }

    //照片網址
    public String Photo_Rrl() {
        return _photo_url;
    }

    public void Photo_Rrl(String photo_url) {
        _photo_url = photo_url;
    }
}
