/*
 * Base of the regex checkers. Each two-argument check hands the caller's pattern to match. The
 * one-argument checks return true, so subclasses replace them with their own patterns.
 */
package org.obvoza.utils.regex;

import java.util.regex.Pattern;

public class RegexUtilAbstract {
    public  boolean match(String regex,String original)
    {
        // Pattern.matches needs the whole string to match; for example "\\d" matches "5" but not
        // "a5".
        return Pattern.matches(regex,original);
    }

    public  boolean CheckHasNumber(String regex, String original)
    {
        return match(regex, original);
    }

    public  boolean CheckHasSymbol(String regex, String original)
    {
        return match(regex, original);
    }

    public  boolean CheckPassword(String regex, String original)
    {
        return match(regex, original);
    }

    public  boolean CheckPhone(String regex, String original)
    {
        return match(regex, original);
    }

    public  boolean CheckEmail(String regex, String original)
    {
        return match(regex, original);
    }

    /**
     * Subclasses that do not override this get true for any input.
     */
    public boolean CheckEmail(String original) {
        return true;
    }

    public boolean CheckHasNumber(String original) {
        return true;
    }

    public boolean CheckHasSymbol(String original) {
        return true;
    }


    public boolean CheckPassword(String original) { return true; }

    public boolean CheckPhone(String original) {
        return true;
    }
}
