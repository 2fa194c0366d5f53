/*
 * Picks a checker by RegexType and forwards each check to it, so callers never pass patterns
 * themselves.
 */
package org.obvoza.utils.regex;

public class RegexUtils {
    private RegexUtilAbstract _regexUtil;
    public enum RegexType {
        Common,ABB
    }

    public RegexUtils(RegexType type) {
        // ABB selects RegexUtilABB, while Common and the default branch select RegexUtilCommon; a
        // null type throws NullPointerException at the switch.
        switch (type) {
            case ABB:
                _regexUtil = new RegexUtilABB();
                break;
            case Common:
            default:
                _regexUtil = new RegexUtilCommon();
                break;
        }
    }

    public boolean CheckHasNumber(String original)
    {
        return _regexUtil.CheckHasNumber(original);
    }

    public  boolean CheckHasSymbol(String original)
    {
        return _regexUtil.CheckHasSymbol(original);
    }

    public boolean CheckPassword(String original)
    {
        return _regexUtil.CheckPassword(original);
    }

    public boolean CheckPhone(String original)
    {
        return _regexUtil.CheckPhone(original);
    }

    public boolean CheckEmail(String original)
    {
        return _regexUtil.CheckEmail(original);
    }
}
