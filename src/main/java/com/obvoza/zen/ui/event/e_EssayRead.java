/*
 * Defines the string keys for an essay reading screen. The first keys cover lifecycle, permissions
 * and orientation. Request/result pairs follow for page data, tokens, translation, explanation,
 * task completion, collecting and downloads. Each value is NAME, an underscore and the constant's
 * name in lower case.
 */
package com.obvoza.zen.ui.event;

public class e_EssayRead {
    /**
     * Keys such as GET_VIDEO_TOKEN also appear in other classes, and only this prefix keeps them
     * apart, giving "a_EssayRead_get_video_token" here.
     */
    public static final String NAME = "a_EssayRead";

    public static final String REGISTER = NAME + "_register";
    public static final String CREATE = NAME + "_create";
    public static final String OPEN = NAME + "_open";
    public static final String BACK = NAME + "_back";
    public static final String CLOSE = NAME + "_close";
    public static final String ON_PAUSE = NAME + "_on_pause";
    public static final String ON_RESUME = NAME + "_on_resume";
    public static final String GENERAL_RESULT = NAME + "_general_result";
    public static final String ORIENT = NAME + "_orient";
    /**
     * ORIENT above and ON_REQUEST_PERMISSIONS_RESULT are single keys with no request/result
     * partner, even though the second one ends in _result.
     */
    public static final String ON_REQUEST_PERMISSIONS_RESULT = NAME + "_on_request_permissions_result";
    public static final String GET_PAGE_ESSAY_READ = NAME + "_get_page_essay_read";
    public static final String GET_PAGE_ESSAY_READ_RESULT = NAME + "_get_page_essay_read_result";
    public static final String GET_VIDEO_TOKEN = NAME + "_get_video_token";
    public static final String GET_VIDEO_TOKEN_RESULT = NAME + "_get_video_token_result";
    public static final String GOOGLE_TRANSLATE = NAME + "_google_translate";
    public static final String GOOGLE_TRANSLATE_RESULT = NAME + "_google_translate_result";
    public static final String EXPLANATION = NAME + "_explanation";
    public static final String EXPLANATION_RESULT = NAME + "_explanation_result";
    public static final String COMPLETE_TASK = NAME + "_complete_task";
    public static final String COMPLETE_TASK_RESULT = NAME + "_complete_task_result";
    /**
     * COLLECT and UNCOLLECT are distinct from WORD_COLLECT and WORD_UNCOLLECT below, so
     * "a_EssayRead_collect" never equals "a_EssayRead_word_collect".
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
     * The two popup keys have no _result partner, unlike the pairs around them.
     */
    public static final String OPEN_SENTENCE_POPUP = NAME + "_open_sentence_popup";
    public static final String OPEN_WORD_POPUP = NAME + "_open_word_popup";
    /**
     * GET_TOKEN is separate from GET_VIDEO_TOKEN above, because the suffixes "_get_token" and
     * "_get_video_token" do not clash.
     */
    public static final String GET_TOKEN = NAME + "_get_token";
    public static final String GET_TOKEN_RESULT = NAME + "_get_token_result";
    public static final String WORD_COLLECT = NAME + "_word_collect";
    public static final String WORD_COLLECT_RESULT = NAME + "_word_collect_result";
    public static final String WORD_UNCOLLECT = NAME + "_word_uncollect";
    public static final String WORD_UNCOLLECT_RESULT = NAME + "_word_uncollect_result";
}
