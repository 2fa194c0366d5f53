/*
 * Defines the string keys for an offline listening screen: lifecycle, pause and resume, a
 * permission result, and a delete request with its result. All keys are prefixed with NAME.
 */
package com.obvoza.zen.ui.event;

public class e_OfflineListen {
    public static final String NAME = "a_OfflineListen";

    public static final String REGISTER = NAME + "_register";
    public static final String CREATE = NAME + "_create";
    public static final String OPEN = NAME + "_open";
    public static final String BACK = NAME + "_back";
    public static final String CLOSE = NAME + "_close";
    public static final String ON_PAUSE = NAME + "_on_pause";
    public static final String ON_RESUME = NAME + "_on_resume";
    public static final String GENERAL_RESULT = NAME + "_general_result";
    public static final String ON_REQUEST_PERMISSIONS_RESULT = NAME + "_on_request_permissions_result";
    /**
     * Both delete keys use the stem del_page_offline_listen, giving
     * "a_OfflineListen_del_page_offline_listen" and the same value with _result added.
     */
    public static final String DEL_PAGE_OFFLINE_LISTEN  = NAME + "_del_page_offline_listen";
    public static final String DEL_PAGE_OFFLINE_LISTEN_RESULT  = NAME + "_del_page_offline_listen_result";
}
