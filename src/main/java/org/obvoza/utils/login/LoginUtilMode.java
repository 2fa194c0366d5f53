/*
 * Holds a signed-in user's id, name, email, phone and optional photo URL as plain strings filled
 * by the login providers. The email, phone and photo getters turn null into "", while the id and
 * name getters return whatever was stored. No constructor sets the first or last name, so their
 * getters return null.
 */
package org.obvoza.utils.login;

public class LoginUtilMode {
    private String _oid;
    private String _name;
    private String _email;
    private String _phone;
    private String _firstName;
    private String _lastName;
    private String _photo;

    /**
     * Leaves _photo null, so getPhoto() returns "" for users built this way.
     */
    public LoginUtilMode(String oid, String name, String email, String phone) {
        _oid = oid;
        _name = name;
        _email = email;
        _phone = phone;
    }

    public LoginUtilMode(String oid, String name, String email, String phone, String photo) {
        _oid = oid;
        _name = name;
        _email = email;
        _phone = phone;
        _photo = photo;
    }

    public String getOid() {
        return _oid;
    }

    public String getName() {
        return _name;
    }

    public String getFirstName() {
        return _firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    /**
     * Returns "" instead of null, so callers can use the value without a null check.
     */
    public String getEmail() {
        if(_email == null){
            return "";
        }

        return _email;
    }

    public String getPhone() {
        if(_phone == null){
            return "";
        }

        return _phone;
    }

    public String getPhoto() {
        if(_photo == null){
            return "";
        }

        return _photo;
    }
}
