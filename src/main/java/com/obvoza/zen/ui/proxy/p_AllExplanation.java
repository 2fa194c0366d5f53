/*
 * Fetches explanation words, explanation sentences and a video token, and collects or uncollects
 * words and sentences, all through the RestApiUtil singleton, announcing each success as a PureMVC
 * notification. Every method takes an untyped params object and acts only when it is a JSONObject;
 * anything else, null included, is ignored. Results travel only as a notification named after the
 * request with a _result suffix, carrying the RestApiModel as its body. Failures are only logged
 * and send no notification, so a listener waiting for a result hears nothing. None of BaseProxy's
 * callback maps or loading notifications take part here.
 */
package com.obvoza.zen.ui.proxy;

import android.util.Log;

import com.obvoza.restapisdk.RestApiCallBack;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.restapisdk.RestApiUtil;

import org.json.JSONObject;

/**
 * Registered under NAME with no data object; the facade retrieves the proxy by that name.
 */
public class p_AllExplanation extends BaseProxy {
    public static final String NAME = "p_AllExplanation";

    public p_AllExplanation() {
        super(NAME, null);
    }

    /**
     * Params that are not a JSONObject return at once, with no request and no notification.
     */
    public void getAllExplanationWord(Object params) {
        if (params instanceof JSONObject) {
            JSONObject json = (JSONObject) params;
            RestApiUtil.GetInstance().SendGet(json, "page_all_explanation_word", "a_AllExplanation_get_page_all_explanation_word", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) {
                    // The RestApiModel is the notification body, so listeners read the response
                    // from it.
                    p_AllExplanation.this.sendNotification("a_AllExplanation_get_page_all_explanation_word_result", model);
                }

                @Override
                public void fail(RestApiModel model) {
                    // The failure model is dropped; only a line under the tag xxx is written.
                    Log.e("xxx","getAllExplanationWord Fail");
                }
            });
        }
    }

    public void getAllExplanationSentence(Object params) {
        if (params instanceof JSONObject) {
            JSONObject json = (JSONObject) params;
            RestApiUtil.GetInstance().SendGet(json, "page_all_explanation_sentence", "a_AllExplanation_get_page_all_explanation_sentence", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) {
                    p_AllExplanation.this.sendNotification("a_AllExplanation_get_page_all_explanation_sentence_result", model);
                }

                @Override
                public void fail(RestApiModel model) {
                    Log.e("xxx","getAllExplanationSentence Fail");
                }
            });
        }
    }

    /**
     * Same GET pattern as the two explanation requests, again with no notification on failure.
     */
    public void getToken(Object params) {
        if (params instanceof JSONObject) {
            JSONObject json = (JSONObject) params;
            RestApiUtil.GetInstance().SendGet(json, "video_get_token", "a_AllExplanation_get_token", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) {
                    p_AllExplanation.this.sendNotification("a_AllExplanation_get_token_result", model);
                }

                @Override
                public void fail(RestApiModel model) {
                    Log.e("xxx","getToken Fail");
                }
            });
        }
    }

    /**
     * Collect and uncollect use POST, unlike the three getters; each has its own result
     * notification, so a listener can tell which action finished.
     */
    public void CollectWord(Object params) {
        if (params instanceof JSONObject) {
            JSONObject json = (JSONObject) params;
            RestApiUtil.GetInstance().SendPost(json, "collect_word", "a_AllExplanation_collect_word", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) {
                    p_AllExplanation.this.sendNotification("a_AllExplanation_collect_word_result", model);
                }

                @Override
                public void fail(RestApiModel model) {
                    Log.e("xxx","CollectWord Fail");
                }
            });
        }
    }
    /**
     * Mirrors CollectWord with the uncollect_word request and its own result name.
     */
    public void UnCollectWord(Object params) {
        if (params instanceof JSONObject) {
            JSONObject json = (JSONObject) params;
            RestApiUtil.GetInstance().SendPost(json, "uncollect_word", "a_AllExplanation_uncollect_word", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) {
                    p_AllExplanation.this.sendNotification("a_AllExplanation_uncollect_word_result", model);
                }

                @Override
                public void fail(RestApiModel model) {
                    Log.e("xxx","UnCollectWord Fail");
                }
            });
        }
    }
    /**
     * Same POST pattern for sentences; its failure text says only "collect", so the log does not
     * tell words from sentences.
     */
    public void CollectSentence(Object params) {
        if (params instanceof JSONObject) {
            JSONObject json = (JSONObject) params;
            RestApiUtil.GetInstance().SendPost(json, "collect_sentence", "a_AllExplanation_collect_sentence", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) {
                    p_AllExplanation.this.sendNotification("a_AllExplanation_collect_sentence_result", model);
                }

                @Override
                public void fail(RestApiModel model) {
                    Log.e("xxx","collect Fail");
                }
            });
        }
    }
    /**
     * Mirrors CollectSentence with the uncollect_sentence request and its own result name.
     */
    public void UnCollectSentence(Object params) {
        if (params instanceof JSONObject) {
            JSONObject json = (JSONObject) params;
            RestApiUtil.GetInstance().SendPost(json, "uncollect_sentence", "a_AllExplanation_uncollect_sentence", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) {
                    p_AllExplanation.this.sendNotification("a_AllExplanation_uncollect_sentence_result", model);
                }

                @Override
                public void fail(RestApiModel model) {
                    Log.e("xxx","uncollect Fail");
                }
            });
        }
    }
}
