/*
 * The ABB checker; it keeps the base checks of RegexUtilAbstract.
 */
package org.obvoza.utils.regex;

public class RegexUtilABB extends RegexUtilAbstract {
}
