/*
 * Defines the string keys for an information screen. They cover lifecycle, save and update, a user
 * info change pair, and country and sex list lookups. Each key is NAME, an underscore and a
 * lowercase suffix.
 */
package com.obvoza.zen.ui.event;

public class e_Information {
    public static final String NAME = "a_Information";

    public static final String REGISTER = NAME + "_register";
    public static final String CREATE = NAME + "_create";

    public static final String DESTROY = NAME + "_destroy";

    public static final String OPEN = NAME + "_open";
    public static final String BACK = NAME + "_back";
    public static final String CLOSE = NAME + "_close";

    public static final String GENERAL_RESULT = NAME + "_general_result";

    /**
     * SAVE, UPDATE, OPEN_HOME and OPEN_OTHER have no _result partner, while the user info, country
     * list and sex list requests each have one.
     */
    public static final String SAVE = NAME + "_save";
    public static final String UPDATE = NAME + "_update";
    public static final String MODIFY_USER_INFO = NAME + "_modify_user_info";
    public static final String MODIFY_USER_INFO_RESULT = NAME + "_modify_user_info_result";
    public static final String GET_COUNTRY_LIST = NAME + "_get_country_list";
    public static final String GET_COUNTRY_LIST_RESULT = NAME + "_get_country_list_result";
    public static final String GET_SEX_LIST = NAME + "_get_sex_list";
    public static final String GET_SEX_LIST_RESULT = NAME + "_get_sex_list_result";
    public static final String OPEN_HOME = NAME + "_open_home";
    public static final String OPEN_OTHER = NAME + "_open_other";
}
