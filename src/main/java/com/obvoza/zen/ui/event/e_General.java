/*
 * Holds a general set of string keys, built like the screen key classes from a shared prefix,
 * including BACK_VIEW, DESTROY and a logout request/result pair.
 */
package com.obvoza.zen.ui.event;

public class e_General {
    /**
     * With this prefix, USER_LOGOUT is "e_GenerallyEvents_user_logout".
     */
    public static final String NAME = "e_GenerallyEvents";

    public static final String REGISTER = NAME + "_register";
    public static final String CREATE = NAME + "_create";
    public static final String OPEN = NAME + "_open";
    public static final String BACK = NAME + "_back";
    public static final String CLOSE = NAME + "_close";
    public static final String BACK_VIEW = NAME + "_back_view";
    public static final String DESTROY = NAME + "_destroy";
    public static final String GENERAL_RESULT = NAME + "_general_result";
    public static final String USER_LOGOUT  = NAME + "_user_logout";
    public static final String USER_LOGOUT_RESULT = NAME + "_user_logout_result";

}
