/*
 * The com.obvoza.restapisdk calls of the backend stand-in (/{name}), answered from the request's
 * query parameters or JSON body and the data. Each returns the reply object with the fields the
 * app's screens read; BackendServer adds error_code, error_message, record and rt when missing.
 */
package com.obvoza.backend;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class RestCalls {
    private final Data data;
    private final Media media;
    private final LessonCalls lessonCalls;

    RestCalls(Data data, Media media) {
        this.data = data;
        this.media = media;
        this.lessonCalls = new LessonCalls(data, media);
    }

    JSONObject call(String name, String method, JSONObject request) throws JSONException {
        switch (name) {
            case "video_get_token":
                return videoToken(request);
            case "image":
                return image(request);
            case "google_translate":
                return translate(request);
        }
        JSONObject lesson = lessonCalls.call(name, request);
        if (lesson != null)
            return lesson;
        return ApiCalls.error("ESYS0005", "沒有這個 API：" + name);
    }

    /** A token for a media URL this server holds; its playlist and segments then open with it. */
    private JSONObject videoToken(JSONObject request) throws JSONException {
        String token = media.token(request.optString("src"));
        if (token == null)
            return ApiCalls.error("EMD0001", "查無此影音");
        return new JSONObject().put("get_video_token", new JSONObject()
                .put("data", new JSONObject().put("src", request.optString("src")).put("token", token)));
    }

    private JSONObject image(JSONObject request) throws JSONException {
        String image = media.imageBase64(request.optString("url"));
        if (image == null)
            return ApiCalls.error("EMD0002", "查無此圖片");
        return new JSONObject().put("url", request.optString("url")).put("image", image);
    }

    /** From the data's dictionary, by the lower-cased, trimmed text. */
    private JSONObject translate(JSONObject request) throws JSONException {
        String input = request.optString("text").trim();
        String text = Data.object(data.root, "dictionary").optString(input.toLowerCase(Locale.ROOT));
        if (text.isEmpty())
            return ApiCalls.error("EGT0001", "查無翻譯：" + input);
        return new JSONObject().put("input", input).put("text", text);
    }
}
