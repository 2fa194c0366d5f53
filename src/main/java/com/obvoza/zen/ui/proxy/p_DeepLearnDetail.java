/*
 * Wraps the server calls for the deep-learn detail page: each public method takes an untyped
 * argument, sends it as the request body, and rebroadcasts the reply through sendNotification
 * under a name made of its request tag plus "_result". Most methods go through the shared
 * RestApiUtil singleton with SendGet or SendPost and an anonymous RestApiCallBack, while
 * setAndroidBuyout uses the inherited SendApi with a lambda instead. The calls keep no state
 * between them, so they may be issued in any order and their replies arrive asynchronously.
 * Failures are only logged and never notified.
 */
package com.obvoza.zen.ui.proxy;

import android.util.Log;

import com.obvoza.restapisdk.RestApiCallBack;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.restapisdk.RestApiUtil;

import org.json.JSONObject;

public class p_DeepLearnDetail extends BaseProxy {
    public static final String NAME = "p_DeepLearnDetail";

    public p_DeepLearnDetail() {
        // NAME is the only identity handed to the superclass; the second argument is left null.
        super(NAME, null);
    }

    /**
     * Any argument that is not a JSONObject, including null, is dropped silently: no request goes
     * out and no result notification ever fires, so a page waiting on it keeps waiting.
     */
    public void getDeepLearnDetail(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // The second argument names the server resource and the third is the request tag. The
            // success notification reuses that tag with "_result" appended, so tag
            // a_DeepLearnDetail_get_deep_learn_detail yields
            // a_DeepLearnDetail_get_deep_learn_detail_result, and renaming one means renaming the
            // other in every listener.
            RestApiUtil.GetInstance().SendGet(body, "page_deep_learn_detail", "a_DeepLearnDetail_get_deep_learn_detail", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    // The RestApiModel is forwarded whole; unpacking the response is left to
                    // whoever listens for this notification.
                    sendNotification("a_DeepLearnDetail_get_deep_learn_detail_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    // Failure only writes to the error log and sends no notification, so listeners
                    // cannot tell a failed request from one still in flight. The same holds for
                    // every RestApiCallBack in this class.
                    Log.e("xxx", "getDeepLearnDetail Fail");
                }
            });
        }
    }

    public void getVideoToken(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // Requests the video_get_token resource, the same one p_EssayRead queries; the
            // a_DeepLearnDetail prefix on the tag keeps this page's result name distinct from that
            // class's.
            RestApiUtil.GetInstance().SendGet(body, "video_get_token", "a_DeepLearnDetail_get_video_token", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_DeepLearnDetail_get_video_token_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "getVideoToken Fail");
                }
            });
        }
    }

    public void GetTeacherImage(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // GetTeacherImage and GetImage both GET the image resource with whatever body the
            // caller supplies. Only the tag and result name differ, so a page can have a teacher
            // picture and another picture in flight together and tell the two replies apart.
            RestApiUtil.GetInstance().SendGet(body, "image", "a_DeepLearnDetail_get_teacher_image", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_DeepLearnDetail_get_teacher_image_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "GetTeacherImage Fail");
                }
            });
        }
    }

    public void GetImage(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            RestApiUtil.GetInstance().SendGet(body, "image", "a_DeepLearnDetail_get_image", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_DeepLearnDetail_get_image_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "GetImage Fail");
                }
            });
        }
    }

    public void insertProductHistory(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // Unlike getDeepLearnDetail, this POSTs to the same page_deep_learn_detail resource;
            // the tag and its result name both carry a _free suffix that the method name does not.
            RestApiUtil.GetInstance().SendPost(body, "page_deep_learn_detail", "a_DeepLearnDetail_insert_product_history_free", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_DeepLearnDetail_insert_product_history_free_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "insertProductHistory Fail");
                }
            });
        }
    }

    public void setAndroidBuyout(Object obj) {
        // Only null is rejected here, unlike the instanceof checks elsewhere, so callers must pass
        // a JSONObject: any other type throws ClassCastException at the cast below.
        if(obj != null) {
            JSONObject body = (JSONObject) obj;
            // Goes through the inherited SendApi with a path-style resource instead of
            // RestApiUtil; the lambda gets the reply with its tag and forwards it only when the
            // tag matches this request. Both trailing flags are false here, whereas ModifyUserInfo
            // in p_Information passes true for both, and the lambda has no failure branch.
            SendApi(body, "product/setAndroidBuyout", "a_DeepLearnDetail_set_android_buyout", (receive, tag) -> {
                if (tag.equals("a_DeepLearnDetail_set_android_buyout")) {
                    sendNotification("a_DeepLearnDetail_set_android_buyout_result", receive);
                }
            }, false, false);
        }
    }

    public void postHistoryEventProductList(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // POSTs the caller's body to history_event_product_list; the reply is rebroadcast
            // as-is.
            RestApiUtil.GetInstance().SendPost(body, "history_event_product_list", "a_DeepLearnDetail_post_history_event_product_list", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_DeepLearnDetail_post_history_event_product_list_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "postHistoryEventProductList Fail");
                }
            });
        }
    }

    public void postHistoryUserActOpen(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // postHistoryUserActOpen, Cancel, Complete and Fail all POST to the same
            // history_user_act resource with the caller's body. Only the tag and the result
            // notification name change, so each outcome's reply can be listened for separately.
            RestApiUtil.GetInstance().SendPost(body, "history_user_act", "a_DeepLearnDetail_post_history_user_act_open", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_DeepLearnDetail_post_history_user_act_open_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "postHistoryUserActOpen Fail");
                }
            });
        }
    }

    public void postHistoryUserActCancel(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            RestApiUtil.GetInstance().SendPost(body, "history_user_act", "a_DeepLearnDetail_post_history_user_act_cancel", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_DeepLearnDetail_post_history_user_act_cancel_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "postHistoryUserActCancel Fail");
                }
            });
        }
    }

    public void postHistoryUserActComplete(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            RestApiUtil.GetInstance().SendPost(body, "history_user_act", "a_DeepLearnDetail_post_history_user_act_complete", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_DeepLearnDetail_post_history_user_act_complete_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "postHistoryUserActComplete Fail");
                }
            });
        }
    }

    public void postHistoryUserActFail(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            RestApiUtil.GetInstance().SendPost(body, "history_user_act", "a_DeepLearnDetail_post_history_user_act_fail", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_DeepLearnDetail_post_history_user_act_fail_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "postHistoryUserActFail Fail");
                }
            });
        }
    }

    public void googlePlayOrderGetProducts(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // A GET with the caller's body; the product data in the reply is passed on unparsed
            // inside the RestApiModel.
            RestApiUtil.GetInstance().SendGet(body, "google_play_order_get_products", "a_DeepLearnDetail_google_play_order_get_products", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_DeepLearnDetail_google_play_order_get_products_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "googlePlayOrderGetProducts Fail");
                }
            });
        }
    }

    public void postHistoryUserProduct(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject body = (JSONObject) obj;
            // POSTs to history_user_product; success is rebroadcast under the tag plus _result,
            // like the rest.
            RestApiUtil.GetInstance().SendPost(body, "history_user_product", "a_DeepLearnDetail_post_history_user_product", new RestApiCallBack() {
                @Override
                public void success(RestApiModel responseMessage) {
                    sendNotification("a_DeepLearnDetail_post_history_user_product_result", responseMessage);
                }

                @Override
                public void fail(RestApiModel responseMessage) {
                    Log.e("xxx", "addMySelfProductHistory Fail");
                }
            });
        }
    }
}
