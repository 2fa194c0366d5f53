/*
 * Lists the string keys for a video lesson screen. Besides lifecycle, there are an activity result
 * key and an exit fullscreen key. Request/result pairs follow for page data, video token,
 * translation, task completion, collecting, a token and a lesson list history post. Values follow
 * the pattern NAME, underscore, lowercase constant name.
 */
package com.obvoza.zen.ui.event;

public class e_VideoLesson {
    /**
     * Other classes declare GET_VIDEO_TOKEN too; here it is "a_VideoLesson_get_video_token", so
     * each screen's key stays distinct.
     */
    public static final String NAME = "a_VideoLesson";

    public static final String REGISTER = NAME + "_register";
    public static final String CREATE = NAME + "_create";
    public static final String OPEN = NAME + "_open";
    public static final String BACK = NAME + "_back";
    public static final String CLOSE = NAME + "_close";
    public static final String GENERAL_RESULT = NAME + "_general_result";
    /**
     * ON_ACTIVITY_RESULT and EXIT_FULLSCREEN are single keys without a paired _result value.
     */
    public static final String ON_ACTIVITY_RESULT = NAME + "_on_activity_result";
    public static final String EXIT_FULLSCREEN = NAME + "_exit_fullscreen";
    public static final String GET_PAGE_VIDEO_LESSON = NAME + "_get_page_video_lesson";
    public static final String GET_PAGE_VIDEO_LESSON_RESULT = NAME + "_get_page_video_lesson_result";
    public static final String GET_VIDEO_TOKEN = NAME + "_get_video_token";
    public static final String GET_VIDEO_TOKEN_RESULT = NAME + "_get_video_token_result";
    public static final String GOOGLE_TRANSLATE = NAME + "_google_translate";
    public static final String GOOGLE_TRANSLATE_RESULT = NAME + "_google_translate_result";
    public static final String COMPLETE_TASK = NAME + "_complete_task";
    public static final String COMPLETE_TASK_RESULT = NAME + "_complete_task_result";
    public static final String COLLECT = NAME + "_collect";
    public static final String COLLECT_RESULT = NAME + "_collect_result";
    public static final String UNCOLLECT = NAME + "_uncollect";
    public static final String UNCOLLECT_RESULT = NAME + "_uncollect_result";
    public static final String GET_TOKEN = NAME + "_get_token";
    public static final String GET_TOKEN_RESULT = NAME + "_get_token_result";
    /**
     * The lesson list history pair follows the same pattern as the product list pair of the detail
     * keys but uses the a_VideoLesson prefix.
     */
    public static final String POST_HISTORY_EVENT_LESSON_LIST = NAME + "_post_history_event_lesson_list";
    public static final String POST_HISTORY_EVENT_LESSON_LIST_RESULT = NAME + "_post_history_event_lesson_list_result";

}
