/*
 * The com.obvoza.restapisdk calls of the backend stand-in (/{name}), answered from the request's
 * query parameters or JSON body and the data. Each returns the reply object with the fields the
 * app's screens read; BackendServer adds error_code, error_message, record and rt when missing.
 */
package com.obvoza.backend;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RestCalls {
    private final Data data;
    private final Media media;

    RestCalls(Data data, Media media) {
        this.data = data;
        this.media = media;
    }

    JSONObject call(String name, String method, JSONObject request) throws JSONException {
        switch (name) {
            case "video_get_token":
                return videoToken(request);
            case "image":
                return image(request);
            case "google_translate":
                return translate(request);
            case "page_offline_download":
                return offlineDownload(request);
            case "page_offline_listen":
                return offlineListen(request);
        }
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

    /**
     * A lesson's offline package of one type (essay, explanation: the lesson's audio; preview: its
     * words' audio; sentence: each word's and its example sentences' audio), as the record list
     * the app's downloadPackage reads; kept in the user's downloads.
     */
    private JSONObject offlineDownload(JSONObject request) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        JSONObject lesson = data.find("lessons", "lsid", request.optString("lsid"));
        String type = request.optString("type");
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        if (lesson == null || !Arrays.asList("essay", "explanation", "preview", "sentence").contains(type))
            return ApiCalls.error("EOL0001", "查無此離線內容");
        JSONArray audio = new JSONArray();
        if (type.equals("essay") || type.equals("explanation"))
            audio.put(new JSONObject().put("url", media.offline(lesson.getString("lsid"))).put("name", "1"));
        JSONArray words = type.equals("preview") || type.equals("sentence") ? Data.array(lesson, "words") : new JSONArray();
        for (int i = 0; i < words.length(); i++) {
            JSONObject word = data.find("words", "lwid", words.getString(i));
            audio.put(new JSONObject().put("url", media.offline(word.getString("audio"))).put("name", String.valueOf(audio.length() + 1)));
            JSONArray speech = Data.array(word, "speech");
            for (int j = 0; type.equals("sentence") && j < speech.length(); j++)
                audio.put(new JSONObject().put("url", media.offline(speech.getJSONObject(j).getString("audio")))
                        .put("name", String.valueOf(audio.length() + 1)));
        }
        String image = media.image(lesson.optString("image"));
        JSONObject record = new JSONObject().put("lsid", lesson.getString("lsid")).put("type", type)
                .put("title", lesson.optString("name")).put("text", lesson.optString("description"))
                .put("download_date", LocalDate.now().toString()).put("image_url", image)
                .put("image", media.imageBase64(image)).put("audio_url", audio);
        JSONArray downloads = Data.array(user, "downloads");
        remove(downloads, record.getString("lsid"), type);
        downloads.put(new JSONObject().put("lsid", record.getString("lsid")).put("type", type));
        return new JSONObject().put("data", new JSONObject().put("record", new JSONArray().put(record)));
    }

    /** Removes a package (lsid, dtid = its type) from the user's downloads; answers those left. */
    private JSONObject offlineListen(JSONObject request) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        JSONArray downloads = Data.array(user, "downloads");
        remove(downloads, request.optString("lsid"), request.optString("dtid"));
        return new JSONObject().put("record", new JSONArray(downloads.toString()));
    }

    private static void remove(JSONArray downloads, String lsid, String type) {
        for (int i = downloads.length() - 1; i >= 0; i--)
            if (downloads.optJSONObject(i).optString("lsid").equals(lsid) && downloads.optJSONObject(i).optString("type").equals(type))
                downloads.remove(i);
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
