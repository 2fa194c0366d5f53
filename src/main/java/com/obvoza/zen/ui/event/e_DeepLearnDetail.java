/*
 * Lists the string keys for a detail screen, covering lesson detail, a video token, a buyout flag,
 * history posts, a free product record, product queries and images. Each key is the NAME prefix
 * joined to a lowercase suffix. Almost every request key has a partner ending in _result, and the
 * two differ only by that suffix.
 */
package com.obvoza.zen.ui.event;

public class e_DeepLearnDetail {
    /**
     * Every key below begins with this prefix, so GET_IMAGE yields "a_DeepLearnDetail_get_image",
     * and editing the prefix renames the whole set at once.
     */
    public static final String NAME = "a_DeepLearnDetail";

    public static final String REGISTER = NAME + "_register";
    public static final String CREATE = NAME + "_create";
    public static final String OPEN = NAME + "_open";
    public static final String BACK = NAME + "_back";
    public static final String CLOSE = NAME + "_close";
    public static final String ON_PAUSE = NAME + "_on_pause";
    public static final String ON_RESUME = NAME + "_on_resume";
    public static final String GENERAL_RESULT = NAME + "_general_result";
    /**
     * EXIT_FULLSCREEN has no _result partner in this class, unlike the request keys that follow.
     */
    public static final String EXIT_FULLSCREEN = NAME + "_exit_fullscreen";
    public static final String GET_DEEP_LEARN_DETAIL = NAME + "_get_deep_learn_detail";
    public static final String GET_DEEP_LEARN_DETAIL_RESULT = NAME + "_get_deep_learn_detail_result";
    public static final String GET_VIDEO_TOKEN = NAME + "_get_video_token";
    public static final String GET_VIDEO_TOKEN_RESULT = NAME + "_get_video_token_result";
    public static final String SET_ANDROID_BUYOUT = NAME + "_set_android_buyout";
    public static final String SET_ANDROID_BUYOUT_RESULT = NAME + "_set_android_buyout_result";
    /**
     * The four user-act keys share the stem post_history_user_act and differ only in the last word
     * (open, cancel, complete, fail), and each has its own result key.
     */
    public static final String POST_HISTORY_USER_ACT_OPEN = NAME + "_post_history_user_act_open";
    public static final String POST_HISTORY_USER_ACT_OPEN_RESULT = NAME + "_post_history_user_act_open_result";
    public static final String POST_HISTORY_USER_ACT_CANCEL = NAME + "_post_history_user_act_cancel";
    public static final String POST_HISTORY_USER_ACT_CANCEL_RESULT = NAME + "_post_history_user_act_cancel_result";
    public static final String POST_HISTORY_USER_ACT_COMPLETE = NAME + "_post_history_user_act_complete";
    public static final String POST_HISTORY_USER_ACT_COMPLETE_RESULT = NAME + "_post_history_user_act_complete_result";
    public static final String POST_HISTORY_USER_ACT_FAIL = NAME + "_post_history_user_act_fail";
    public static final String POST_HISTORY_USER_ACT_FAIL_RESULT = NAME + "_post_history_user_act_fail_result";
    public static final String POST_HISTORY_EVENT_PRODUCT_LIST = NAME + "_post_history_event_product_list";
    public static final String POST_HISTORY_EVENT_PRODUCT_LIST_RESULT = NAME + "_post_history_event_product_list_result";
    /**
     * Values match their constant names in lower case; for example,
     * INSERT_PRODUCT_HISTORY_FREE_RESULT becomes
     * "a_DeepLearnDetail_insert_product_history_free_result". Keep that pattern when adding a key
     * so that values stay unique.
     */
    public static final String INSERT_PRODUCT_HISTORY_FREE = NAME + "_insert_product_history_free";
    public static final String INSERT_PRODUCT_HISTORY_FREE_RESULT = NAME + "_insert_product_history_free_result";
    public static final String POST_HISTORY_USER_PRODUCT = NAME + "_post_history_user_product";
    public static final String POST_HISTORY_USER_PRODUCT_RESULT = NAME + "_post_history_user_product_result";
    public static final String GOOGLE_PLAY_ORDER_GET_PRODUCTS = NAME + "_google_play_order_get_products";
    public static final String GOOGLE_PLAY_ORDER_GET_PRODUCTS_RESULT = NAME + "_google_play_order_get_products_result";
    public static final String GET_IMAGE = NAME + "_get_image";
    public static final String GET_IMAGE_RESULT = NAME + "_get_image_result";
    /**
     * GET_TEACHER_IMAGE is a separate key from GET_IMAGE, so the two requests and their results
     * never share a value.
     */
    public static final String GET_TEACHER_IMAGE = NAME + "_get_teacher_image";
    public static final String GET_TEACHER_IMAGE_RESULT = NAME + "_get_teacher_image_result";
}
