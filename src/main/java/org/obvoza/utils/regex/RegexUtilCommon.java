/*
 * Supplies fixed patterns to the base checks for digits, allowed characters, phone numbers and
 * e-mail.
 */
package org.obvoza.utils.regex;

public class RegexUtilCommon extends RegexUtilAbstract {
    public boolean CheckHasNumber(String original) {
        String regex = ".*\\d+.*";

        return super.match(regex,original);
    }

    public boolean CheckHasSymbol(String original) {
        // True only when every character is a letter, a digit or in the given range; for example
        // "abc123" gives true, "abc!" false and "" false.
        String regex = "^[\\u4e00-\\u9fa5A-Za-z0-9]+$";

        return super.CheckHasSymbol(regex,original);
    }

    public boolean CheckPhone(String original)
    {
        // Needs "09" followed by exactly eight digits, as in "0912345678".
        String regex = "^09[0-9]{8}$";

        return super.CheckPhone(regex,original);
    }

    public boolean CheckEmail(String original) {
        // Exactly one address must match, so the empty string does not.
        String regex = "^([a-zA-Z0-9._%-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4})$";

        return super.CheckEmail(regex,original);
    }

    public boolean CheckPassword(String original) { return true; }
}
