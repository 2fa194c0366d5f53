/*
 * Forwards video-lesson requests to the shared RestApiUtil client and rebroadcasts the replies as
 * notifications. Each public method sends its payload only if it is a JSONObject. It goes as a GET
 * or POST to a fixed endpoint, tagged with a fixed action name. On success the reply model is
 * handed to sendNotification under the action name plus "_result"; on failure only a log line is
 * written. No fields are shared between calls, so the methods may be called in any order and
 * concurrently issued requests complete independently.
 */
package com.obvoza.zen.ui.proxy;

import android.util.Log;

import com.obvoza.restapisdk.RestApiCallBack;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.restapisdk.RestApiUtil;

import org.json.JSONObject;

public class p_VideoLesson extends BaseProxy {
    /**
     * Passed to the BaseProxy constructor together with a null second argument.
     */
    public final static String NAME = "p_VideoLesson";

    public p_VideoLesson() {
        super(NAME, null);
    }

    /**
     * instanceof is false for null and for any non-JSONObject payload, so such input sends no
     * request and produces no notification at all.
     */
    public void getPageVideoLesson(Object obj){
        if(obj instanceof JSONObject) {
            RestApiUtil.GetInstance().SendGet((JSONObject) obj, "page_video_lesson", "a_VideoLesson_get_page_video_lesson", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) {
                    // Listeners subscribe to the action name with "_result" appended; the
                    // RestApiModel is handed over as received.
                    sendNotification("a_VideoLesson_get_page_video_lesson_result", model);
                }
                @Override
                public void fail(RestApiModel model) {
                    // A failure sends no notification, so a screen waiting for the result hears
                    // nothing and only this log entry records it.
                    Log.e("xxx", "getPageVideoLesson Fail");
                }
            });
        }
    }

    public void getVideoToken(Object obj){
        if(obj instanceof JSONObject) {
            // getVideoToken and getToken both GET "video_get_token" and differ only in action and
            // notification names, which lets two callers tell their replies apart.
            RestApiUtil.GetInstance().SendGet((JSONObject) obj, "video_get_token", "a_VideoLesson_get_video_token", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) {
                    sendNotification("a_VideoLesson_get_video_token_result", model);
                }
                @Override
                public void fail(RestApiModel model) {
                    Log.e("xxx", "getVideoToken Fail");
                }
            });
        }
    }

    public void getToken(Object obj){
        if(obj instanceof JSONObject) {
            // Same endpoint as getVideoToken; replies arrive as "a_VideoLesson_get_token_result"
            // instead.
            RestApiUtil.GetInstance().SendGet((JSONObject) obj, "video_get_token", "a_VideoLesson_get_token", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) {
                    sendNotification("a_VideoLesson_get_token_result", model);
                }
                @Override
                public void fail(RestApiModel model) {
                    Log.e("xxx", "getToken Fail");
                }
            });
        }
    }

    public void googleTranslate(Object obj){
        if(obj instanceof JSONObject) {
            // Uses POST, so the JSONObject payload goes out as the request body rather than as GET
            // parameters.
            RestApiUtil.GetInstance().SendPost((JSONObject) obj, "google_translate", "a_VideoLesson_google_translate", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) {
                    sendNotification("a_VideoLesson_google_translate_result", model);
                }
                @Override
                public void fail(RestApiModel model) {
                    Log.e("xxx", "googleTranslate Fail");
                }
            });
        }
    }

    public void collect(Object obj){
        if(obj instanceof JSONObject) {
            // Collect and uncollect hit separate endpoints and raise separate result
            // notifications, so a listener can update state for each direction independently.
            RestApiUtil.GetInstance().SendPost((JSONObject) obj, "page_video_lesson_collect", "a_VideoLesson_collect", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) { sendNotification("a_VideoLesson_collect_result", model); }
                @Override
                public void fail(RestApiModel model) { Log.e("xxx", "collect Fail"); }
            });
        }
    }

    public void uncollect(Object obj){
        if(obj instanceof JSONObject) {
            RestApiUtil.GetInstance().SendPost((JSONObject) obj, "page_video_lesson_uncollect", "a_VideoLesson_uncollect", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) { sendNotification("a_VideoLesson_uncollect_result", model); }
                @Override
                public void fail(RestApiModel model) { Log.e("xxx", "uncollect Fail"); }
            });
        }
    }

    public void completeTask(Object obj){
        if(obj instanceof JSONObject) {
            // Completion is reported via its own "_complete_task_result" notification; failures
            // are only logged.
            RestApiUtil.GetInstance().SendPost((JSONObject) obj, "page_video_lesson_complete_task", "a_VideoLesson_complete_task", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) { sendNotification("a_VideoLesson_complete_task_result", model); }
                @Override
                public void fail(RestApiModel model) { Log.e("xxx", "uncollect Fail"); }
            });
        }
    }

    public void postHistoryEventLessonList(Object obj){
        if(obj instanceof JSONObject) {
            // Posts the payload to "history_event_lesson_list" and relays the reply under the
            // matching "_result" name.
            RestApiUtil.GetInstance().SendPost((JSONObject) obj, "history_event_lesson_list", "a_VideoLesson_post_history_event_lesson_list", new RestApiCallBack() {
                @Override
                public void success(RestApiModel model) {
                    sendNotification("a_VideoLesson_post_history_event_lesson_list_result", model);
                }
                @Override
                public void fail(RestApiModel model) {
                    Log.e("xxx", "GetTeacherImage Fail");
                }
            });
        }
    }
}
