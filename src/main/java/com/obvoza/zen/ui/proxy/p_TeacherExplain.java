/*
 * Wraps the course-page requests. Every public method takes a JSONObject and sends it through the
 * RestApiUtil singleton: SendGet for page data, tokens, explanations and images, and SendPost for
 * translation, collecting, completion, download and questions. Each success posts a notification
 * named after its type string with a _result suffix, carrying the raw RestApiModel. Nothing is
 * parsed or stored, so the class keeps no state between calls and requests may go out in any
 * order. Failures are only logged and produce no notification, and input that is not a JSONObject,
 * null included, sends nothing.
 */
package com.obvoza.zen.ui.proxy;

import android.util.Log;

import com.obvoza.restapisdk.RestApiCallBack;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.restapisdk.RestApiUtil;

import org.json.JSONObject;

public class p_TeacherExplain extends BaseProxy {
    public static final String NAME = "p_TeacherExplain";
    public p_TeacherExplain(){
        super(p_TeacherExplain.NAME, null);
    }

    // 取得課程內的資料
    public void getPageTeacherExplain(Object data) {
        // The caller's JSONObject goes to SendGet unchanged, and the listener receives the raw
        // model to parse itself.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendGet(param, "page_teacher_explain", "a_TeacherExplain_get_page_teacher_explain", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_TeacherExplain_get_page_teacher_explain_result",  restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "getPageTeacherExplain Fail");
                }
            });
        }
    }

    // 取得影片token
    public void getVideoToken(Object data) {
        // Uses the video_get_token key, the same as getToken. Only the type string and result name
        // differ, so a listener on a_TeacherExplain_get_video_token_result does not receive
        // replies to getToken.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendGet(param, "video_get_token", "a_TeacherExplain_get_video_token", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_TeacherExplain_get_video_token_result",  restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "getVideoToken Fail");
                }
            });
        }
    }

    // 取得token
    public void getToken(Object data) {
        // Shares video_get_token with getVideoToken but reports under
        // a_TeacherExplain_get_token_result, letting two callers ask for a token without picking
        // up each other's reply.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendGet(param, "video_get_token", "a_TeacherExplain_get_token", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_TeacherExplain_get_token_result", restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "getToken Fail");
                }
            });
        }
    }

    // Google 翻譯
    public void googleTranslate(Object data) {
        // Posts the caller's JSONObject under the google_translate key and forwards the reply
        // unparsed. Which fields it carries is set by the caller and the server.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendPost(param, "google_translate", "a_TeacherExplain_google_translate", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_TeacherExplain_google_translate_result", restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "googleTranslate Fail");
                }
            });
        }
    }

    // 課程蒐藏
    public void Collect(Object data) {
        // Collect and UnCollect post to separate keys and report under separate result names.
        // Nothing here tracks the current collect state, so two quick calls both go out.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendPost(param, "page_teacher_explain_collect", "a_TeacherExplain_collect", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_TeacherExplain_collect_result", restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "collect Fail");
                }
            });
        }
    }

    // 課程取消蒐藏
    public void UnCollect(Object data) {
        // Counterpart of Collect, posting to page_teacher_explain_uncollect.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendPost(param, "page_teacher_explain_uncollect", "a_TeacherExplain_uncollect", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_TeacherExplain_uncollect_result", restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "uncollect Fail");
                }
            });
        }
    }

    // 課程完成
    public void CompleteTask(Object data) {
        // Posts the completion request and forwards the reply. A failed post only logs, so the
        // caller gets no result notification for it.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendPost(param, "page_teacher_explain_complete_task", "a_TeacherExplain_complete_task", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_TeacherExplain_complete_task_result", restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "CompleteTask Fail");
                }
            });
        }
    }

    // 課程下載
    public void Download(Object data) {
        // Posts to page_teacher_explain_download and forwards the reply as is; nothing is saved by
        // this class.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendPost(param, "page_teacher_explain_download", "a_TeacherExplain_download", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_TeacherExplain_download_result", restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "Download Fail");
                }
            });
        }
    }

    // 課程提問
    public void Question(Object data) {
        // Posts the caller's payload under page_teacher_explain_question and reports the reply as
        // a_TeacherExplain_question_result.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendPost(param, "page_teacher_explain_question", "a_TeacherExplain_question", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_TeacherExplain_question_result", restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "Question Fail");
                }
            });
        }
    }

    // 課程解說
    public void Explanation(Object data) {
        // Unlike the other page actions, the explanation is fetched with SendGet instead of
        // SendPost.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendGet(param, "page_teacher_explain_explanation", "a_TeacherExplain_explanation", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_TeacherExplain_explanation_result", restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "Explanation Fail");
                }
            });
        }
    }

    // 單字蒐藏
    public void WordCollect(Object data) {
        // Word collect and uncollect use collect_word and uncollect_word, keys without the
        // page_teacher_explain prefix of the course-level collect calls.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendPost(param, "collect_word", "a_TeacherExplain_word_collect", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_TeacherExplain_word_collect_result", restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "WordCollect Fail");
                }
            });
        }
    }

    // 單字取消蒐藏
    public void WordUncollect(Object data) {
        // Counterpart of WordCollect; its result arrives as
        // a_TeacherExplain_word_uncollect_result.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendPost(param, "uncollect_word", "a_TeacherExplain_word_uncollect", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_TeacherExplain_word_uncollect_result", restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "WordUncollect Fail");
                }
            });
        }
    }

    // 取得圖片
    public void GetImage(Object data) {
        // GetImage and GetTeacherImage both send a GET to the image key. Only the type string and
        // result name differ, so which listener receives the picture depends on the method called.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendGet(param, "image", "a_TeacherExplain_get_image", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_TeacherExplain_get_image_result", restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "GetImage Fail");
                }
            });
        }
    }

    // 取得老師圖片
    public void GetTeacherImage(Object data) {
        // Same request as GetImage, reported under a_TeacherExplain_get_teacher_image_result so
        // teacher and other images can load side by side.
        if (data instanceof JSONObject) {
            JSONObject param = (JSONObject) data;
            RestApiUtil.GetInstance().SendGet(param, "image", "a_TeacherExplain_get_teacher_image", new RestApiCallBack() {
                @Override
                public void success(RestApiModel restApiModel) {
                    // 成功處理
                    sendNotification("a_TeacherExplain_get_teacher_image_result", restApiModel);
                }

                @Override
                public void fail(RestApiModel restApiModel) {
                    // 失敗處理
                    Log.e("xxx", "GetTeacherImage Fail");
                }
            });
        }
    }
}
