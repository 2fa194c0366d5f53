/*
 * Lists the string keys for a teacher explanation screen. The set mirrors the essay reading keys
 * and adds a question pair and a teacher image pair. Each value is NAME, an underscore and the
 * constant's name in lower case, and most requests have a matching _result key.
 */
package com.obvoza.zen.ui.event;

public class e_TeacherExplain {
    /**
     * Because the prefix differs, keys shared with other classes, such as GET_IMAGE, never equal
     * their counterparts; GET_IMAGE here is "a_TeacherExplain_get_image".
     */
    public static final String NAME = "a_TeacherExplain";

    public static final String REGISTER = NAME + "_register";
    public static final String CREATE = NAME + "_create";
    public static final String OPEN = NAME + "_open";
    public static final String BACK = NAME + "_back";
    public static final String CLOSE = NAME + "_close";
    public static final String ON_PAUSE = NAME + "_on_pause";
    public static final String ON_RESUME = NAME + "_on_resume";
    public static final String GENERAL_RESULT = NAME + "_general_result";
    /**
     * ORIENT and ON_REQUEST_PERMISSIONS_RESULT stand alone, and neither has a request/result
     * counterpart.
     */
    public static final String ORIENT = NAME + "_orient";
    public static final String ON_REQUEST_PERMISSIONS_RESULT = NAME + "_on_request_permissions_result";
    public static final String GET_PAGE_TEACHER_EXPLAIN = NAME + "_get_page_teacher_explain";
    public static final String GET_PAGE_TEACHER_EXPLAIN_RESULT = NAME + "_get_page_teacher_explain_result";
    public static final String GET_VIDEO_TOKEN = NAME + "_get_video_token";
    public static final String GET_VIDEO_TOKEN_RESULT = NAME + "_get_video_token_result";
    public static final String GOOGLE_TRANSLATE = NAME + "_google_translate";
    public static final String GOOGLE_TRANSLATE_RESULT = NAME + "_google_translate_result";
    public static final String EXPLANATION = NAME + "_explanation";
    public static final String EXPLANATION_RESULT = NAME + "_explanation_result";
    /**
     * QUESTION and its result have no counterpart among the essay reading keys.
     */
    public static final String QUESTION = NAME + "_question";
    public static final String QUESTION_RESULT = NAME + "_question_result";
    public static final String COMPLETE_TASK = NAME + "_complete_task";
    public static final String COMPLETE_TASK_RESULT = NAME + "_complete_task_result";
    /**
     * The word_ stem keeps this plain collect pair distinct from the word collect pair below.
     */
    public static final String COLLECT = NAME + "_collect";
    public static final String COLLECT_RESULT = NAME + "_collect_result";
    public static final String UNCOLLECT = NAME + "_uncollect";
    public static final String UNCOLLECT_RESULT = NAME + "_uncollect_result";
    public static final String DOWNLOAD = NAME + "_download";
    public static final String DOWNLOAD_RESULT = NAME + "_download_result";
    public static final String GET_IMAGE = NAME + "_get_image";
    public static final String GET_IMAGE_RESULT = NAME + "_get_image_result";
    /**
     * The sentence and word popup keys are single keys with no _result partner.
     */
    public static final String OPEN_SENTENCE_POPUP = NAME + "_open_sentence_popup";
    public static final String OPEN_WORD_POPUP = NAME + "_open_word_popup";
    public static final String GET_TOKEN = NAME + "_get_token";
    public static final String GET_TOKEN_RESULT = NAME + "_get_token_result";
    public static final String WORD_COLLECT = NAME + "_word_collect";
    public static final String WORD_COLLECT_RESULT = NAME + "_word_collect_result";
    public static final String WORD_UNCOLLECT = NAME + "_word_uncollect";
    public static final String WORD_UNCOLLECT_RESULT = NAME + "_word_uncollect_result";
    /**
     * GET_TEACHER_IMAGE is separate from GET_IMAGE, so its value
     * "a_TeacherExplain_get_teacher_image" never matches a plain image request.
     */
    public static final String GET_TEACHER_IMAGE = NAME + "_get_teacher_image";
    public static final String GET_TEACHER_IMAGE_RESULT = NAME + "_get_teacher_image_result";
}
