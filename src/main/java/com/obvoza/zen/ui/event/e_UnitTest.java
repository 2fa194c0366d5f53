/*
 * Defines the string keys for a test screen, covering API, image download, file upload, ephemeral
 * key and video tests. Each key is prefixed with NAME like the other key classes.
 */
package com.obvoza.zen.ui.event;

public class e_UnitTest {
    public static final String NAME = "a_UnitTest";

    public static final String REGISTER = NAME + "_register";
    public static final String CREATE = NAME + "_create";
    public static final String OPEN = NAME + "_open";
    public static final String BACK = NAME + "_back";
    public static final String CLOSE = NAME + "_close";
    public static final String DESTROY = NAME + "_destroy";
    public static final String GENERAL_RESULT = NAME + "_general_result";
    /**
     * Only API_DOWNLOAD_VIDEO has a _result partner, "a_UnitTest_api_download_video_result". The
     * other test keys, including API_UPLOAD_VIDEO below, are single keys.
     */
    public static final String API_TEST = NAME + "_api_test";
    public static final String API_DOWNLOAD_IMAGE_TEST = NAME + "_api_download_image_test";
    public static final String API_UPLOAD_FILE_TEST = NAME + "_api_upload_file_test";
    public static final String GET_EPHEMERAL_KEY = NAME + "_get_ephemeral_key";
    public static final String API_DOWNLOAD_VIDEO = NAME + "_api_download_video";
    public static final String API_DOWNLOAD_VIDEO_RESULT = NAME + "_api_download_video_result";



    public static final String API_UPLOAD_VIDEO = NAME + "_api_upload_video";

}
