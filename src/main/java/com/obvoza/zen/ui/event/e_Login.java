/*
 * Lists the string keys for a login screen. They cover sending and checking login and register
 * codes, third-party login and register, country and language lists, customer search and moving on
 * after login. Request keys pair with a _result key, and every value starts with the NAME prefix.
 */
package com.obvoza.zen.ui.event;

public class e_Login {
    /**
     * With this prefix, CHK_LOGIN_CODE becomes "a_Login_chk_login_code". The abbreviation chk is
     * part of the value, so spell it exactly when matching strings.
     */
    public static final String NAME = "a_Login";

    public static final String REGISTER = NAME + "_register";
    public static final String CREATE = NAME + "_create";
    /**
     * Login and register codes each have separate send and check keys, which gives four distinct
     * request values and four result values.
     */
    public static final String SEND_LOGIN_CODE = NAME + "_send_login_code";
    public static final String SEND_LOGIN_CODE_RESULT = NAME + "_send_login_code_result";
    public static final String CHK_LOGIN_CODE = NAME + "_chk_login_code";
    public static final String CHK_LOGIN_CODE_RESULT = NAME + "_chk_login_code_result";
    public static final String SEND_REGISTER_CODE = NAME + "_send_register_code";
    public static final String SEND_REGISTER_CODE_RESULT = NAME + "_send_register_code_result";
    public static final String CHK_REGISTER_CODE = NAME + "_chk_register_code";
    public static final String CHK_REGISTER_CODE_RESULT = NAME + "_chk_register_code_result";
    public static final String GET_COUNTRY_LIST = NAME + "_get_country_list";
    public static final String GET_COUNTRY_LIST_RESULT = NAME + "_get_country_list_result";
    public static final String GET_LANGUAGE_LIST = NAME + "_get_language_list";
    public static final String GET_LANGUAGE_LIST_RESULT = NAME + "_get_language_list_result";
    public static final String THIRD_PARTY_LOGIN = NAME + "_third_party_login";
    public static final String THIRD_PARTY_LOGIN_RESULT = NAME + "_third_party_login_result";
    public static final String THIRD_PARTY_REGISTER = NAME + "_third_party_register";
    public static final String THIRD_PARTY_REGISTER_RESULT = NAME + "_third_party_register_result";
    public static final String SAVE = NAME + "_save";
    public static final String DESTROY = NAME + "_destroy";
    public static final String GENERAL_RESULT = NAME + "_general_result";
    /**
     * ON_ACTIVITY_RESULT is one key, not a request/result pair, even though it ends in _result.
     */
    public static final String ON_ACTIVITY_RESULT = NAME + "_on_activity_result";
    public static final String OPEN = NAME + "_open";
    public static final String BACK = NAME + "_back";
    public static final String CLOSE = NAME + "_close";
    public static final String SEARCH_CUSTOMER = NAME + "_search_customer";
    public static final String SEARCH_CUSTOMER_RESULT = NAME + "_search_customer_result";
    public static final String UPDATE = NAME + "_update";
    public static final String LOGIN_TO_NEXT_VIEW = NAME + "_login_to_next_view";
    /**
     * This key uses the login prefix, so its value is "a_Login_close_page_offline_listen" and it
     * equals no key in the offline listen class.
     */
    public static final String CLOSE_PAGE_OFFLINE_LISTEN = NAME + "_close_page_offline_listen";
    public static final String CLOSE_PAGE_OFFLINE_LISTEN_RESULT = NAME + "_close_page_offline_listen_result";
}
