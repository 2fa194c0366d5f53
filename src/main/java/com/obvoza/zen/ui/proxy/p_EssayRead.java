/*
 * Wraps the server calls for the essay reading page: fetching the page and the explanation, video
 * tokens, images, translation, collecting and uncollecting the essay or single words, task
 * completion and download. Every method accepts only a JSONObject body and hands it to the
 * RestApiUtil singleton as a GET or POST, with a resource name and a tag prefixed a_EssayRead. On
 * success it rebroadcasts the RestApiModel under that tag plus "_result". The methods share no
 * state, replies arrive asynchronously in any order, and failures only reach the error log.
 */
package com.obvoza.zen.ui.proxy;

import android.util.Log;

import com.obvoza.restapisdk.RestApiCallBack;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.restapisdk.RestApiUtil;

import org.json.JSONObject;

public class p_EssayRead extends BaseProxy {
    public static final String NAME = "p_EssayRead";

    public p_EssayRead() {
        super(NAME, null);
    }

    public void getPageEssayRead(Object obj) {
        // Fetches the page_essay_read resource and replies under
        // a_EssayRead_get_page_essay_read_result; the explanation itself comes from Explanation
        // below. A non-JSONObject argument sends nothing and notifies nobody.
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            RestApiUtil.GetInstance().SendGet(body, "page_essay_read", "a_EssayRead_get_page_essay_read", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_EssayRead_get_page_essay_read_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "getPageEssayRead Fail");
                }
            });
        }
    }

    public void getVideoToken(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // getVideoToken and getToken request the same video_get_token resource with identical
            // handling. They differ only in tag, so two token requests can be outstanding at once
            // and listeners tell them apart by result name.
            RestApiUtil.GetInstance().SendGet(body, "video_get_token", "a_EssayRead_get_video_token", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_EssayRead_get_video_token_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "getVideoToken Fail");
                }
            });
        }
    }

    public void getToken(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            RestApiUtil.GetInstance().SendGet(body, "video_get_token", "a_EssayRead_get_token", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_EssayRead_get_token_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    // Failures are logged only; no _result notification follows, here or in any
                    // other method of this class.
                    Log.e("xxx", "getToken Fail");
                }
            });
        }
    }

    /*
    谷歌翻译API
     */
    public void googleTranslate(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // Sends the caller's body as a POST to google_translate; whatever the translation
            // needs must already be in the body, since this method adds nothing to it.
            RestApiUtil.GetInstance().SendPost(body, "google_translate", "a_EssayRead_google_translate", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_EssayRead_google_translate_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "googleTranslate Fail");
                }
            });
        }
    }

    /*
    Collection
     */
    public void Collect(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // Collect and UnCollect use two separate resources rather than one toggle, and each
            // has its own result notification, so a listener tracking the collected state must
            // handle both names.
            RestApiUtil.GetInstance().SendPost(body, "page_essay_read_collect", "a_EssayRead_collect", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_EssayRead_collect_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "collect Fail");
                }
            });
        }
    }

    // Uncollection
    public void UnCollect(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // A reply here reports only on the uncollect request; this class keeps no record of
            // whether the essay is currently collected.
            RestApiUtil.GetInstance().SendPost(body, "page_essay_read_uncollect", "a_EssayRead_uncollect", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_EssayRead_uncollect_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "uncollect Fail");
                }
            });
        }
    }

    /*
    完成任务
     */
    public void CompleteTask(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // POSTs once per call; repeated calls send repeated requests, because nothing here
            // remembers that the task was already completed.
            RestApiUtil.GetInstance().SendPost(body, "page_essay_read_complete_task", "a_EssayRead_complete_task", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_EssayRead_complete_task_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "CompleteTask Fail");
                }
            });
        }
    }

    /*
    获取老师的解说
     */
    public void Explanation(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // A GET, unlike the collect and task calls, to page_essay_read_explanation; the result
            // arrives under a_EssayRead_explanation_result.
            RestApiUtil.GetInstance().SendGet(body, "page_essay_read_explanation", "a_EssayRead_explanation", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_EssayRead_explanation_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "Explanation Fail");
                }
            });
        }
    }

    /*
    收藏单词
     */
    public void WordCollect(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // WordCollect and WordUncollect mirror Collect and UnCollect for single words, posting
            // to collect_word and uncollect_word, each with its own result notification.
            RestApiUtil.GetInstance().SendPost(body, "collect_word", "a_EssayRead_word_collect", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_EssayRead_word_collect_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "WordCollect Fail");
                }
            });
        }
    }

    /*
    取消收藏单词
     */
    public void WordUncollect(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            RestApiUtil.GetInstance().SendPost(body, "uncollect_word", "a_EssayRead_word_uncollect", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_EssayRead_word_uncollect_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "WordUncollect Fail");
                }
            });
        }
    }

    /*
    获取图片
     */
    public void GetImage(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // Uses the same image resource as p_DeepLearnDetail's GetImage; the a_EssayRead prefix
            // keeps the two result names distinct.
            RestApiUtil.GetInstance().SendGet(body, "image", "a_EssayRead_get_image", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_EssayRead_get_image_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "GetImage Fail");
                }
            });
        }
    }

    /*
    下载
     */
    public void Download(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // Download is a POST whose reply is forwarded as-is; no file is written here, so
            // saving the content falls to whoever handles a_EssayRead_download_result.
            RestApiUtil.GetInstance().SendPost(body, "page_essay_read_download", "a_EssayRead_download", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_EssayRead_download_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "Download Fail");
                }
            });
        }
    }
}
