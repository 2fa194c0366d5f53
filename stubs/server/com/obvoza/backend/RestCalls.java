/*
 * The com.obvoza.restapisdk calls of the backend stand-in (/{name}), answered from the request's
 * query parameters or JSON body and the data. Each returns the reply object with the fields the
 * app's screens read; BackendServer adds error_code, error_message, record and rt when missing.
 */
package com.obvoza.backend;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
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
            case "page_deep_learn_detail":
                return method.equals("POST") ? claimFreeCourse(request) : courseDetail(request);
            case "history_event_product_list":
                return productEvent(request);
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

    /** From the data's dictionary, by the lower-cased, trimmed text. */
    private JSONObject translate(JSONObject request) throws JSONException {
        String input = request.optString("text").trim();
        String text = Data.object(data.root, "dictionary").optString(input.toLowerCase(Locale.ROOT));
        if (text.isEmpty())
            return ApiCalls.error("EGT0001", "查無翻譯：" + input);
        return new JSONObject().put("input", input).put("text", text);
    }

    /**
     * A course's detail page: the course, its teacher's photos, up to four related courses, the
     * user's purchase of it (switch "Y" when the user owns it) and its store product number.
     */
    private JSONObject courseDetail(JSONObject request) throws JSONException {
        JSONObject course = data.find("courses", "ptid", request.optString("ptid"));
        if (course == null)
            return ApiCalls.error("EPD0001", "查無此課程");
        JSONObject product = new JSONObject().put("ptid", course.getString("ptid"))
                .put("image_url", media.image(course.optString("image"))).put("name", course.optString("name"))
                .put("product_mode_name", course.optString("product_mode_name")).put("description", course.optString("description"))
                .put("lessons", String.valueOf(Data.array(course, "lessons").length())).put("minutes", course.optString("minutes"))
                .put("price", course.optString("price")).put("rights_description", course.optString("rights_description"))
                .put("audio_url_m3u8", media.hls(course.optString("media")));

        JSONArray teachers = new JSONArray();
        JSONObject teacher = data.find("teachers", "tid", course.optString("teacher"));
        if (teacher != null)
            teachers.put(new JSONObject().put("name", teacher.optString("name")).put("teacher_image_list", new JSONArray()
                    .put(new JSONObject().put("type", "straight").put("image_url", media.image(teacher.optString("straight"))))
                    .put(new JSONObject().put("type", "horizontal").put("image_url", media.image(teacher.optString("horizontal"))))));

        JSONArray links = new JSONArray();
        JSONArray linked = Data.array(course, "links");
        for (int i = 0; i < linked.length() && links.length() < 4; i++) {
            JSONObject link = data.find("courses", "ptid", linked.getString(i));
            if (link != null)
                links.put(new JSONObject().put("ptid", link.getString("ptid")).put("name", link.optString("name"))
                        .put("image_url", media.image(link.optString("image"))));
        }

        JSONArray owned = new JSONArray();
        JSONObject user = data.user(request.optString("uid"));
        JSONObject bought = user == null ? null : Data.find(Data.array(user, "products"), "ptid", course.getString("ptid"));
        if (bought != null)
            owned.put(new JSONObject(bought.toString()).put("switch", "Y"));

        JSONArray numbers = new JSONArray();
        JSONObject productNumber = Data.object(course, "product_number");
        for (java.util.Iterator<String> devices = productNumber.keys(); devices.hasNext(); ) {
            String device = devices.next();
            numbers.put(new JSONObject().put("device", device).put("product_number", productNumber.getString(device)));
        }
        return new JSONObject().put("product", new JSONArray().put(product)).put("teacher", teachers)
                .put("product_link_rt", links).put("history_user_product", owned).put("product_number_rt", numbers);
    }

    /** A free course (price "0") becomes the user's own; a paid one is refused. */
    private JSONObject claimFreeCourse(JSONObject request) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        JSONObject course = data.find("courses", "ptid", request.optString("ptid"));
        if (course == null)
            return ApiCalls.error("EPD0001", "查無此課程");
        if (!course.optString("price").equals("0"))
            return ApiCalls.error("EPD0002", "此課程需付費購買");
        JSONArray products = Data.array(user, "products");
        JSONObject owned = Data.find(products, "ptid", course.getString("ptid"));
        if (owned == null) {
            owned = new JSONObject().put("ptid", course.getString("ptid")).put("iap_type", "free").put("price", "0")
                    .put("device", request.optString("device"))
                    .put("purchase_date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            products.put(owned);
        }
        return new JSONObject().put("record", new JSONArray().put(owned));
    }

    /** A visit to a course's page, by a member or a guest (empty uid), kept in the data's list. */
    private JSONObject productEvent(JSONObject request) throws JSONException {
        if (data.find("courses", "ptid", request.optString("ptid")) == null)
            return ApiCalls.error("EPD0001", "查無此課程");
        JSONObject event = new JSONObject().put("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        for (String field : new String[]{"uid", "ptid", "device", "model", "version"})
            event.put(field, request.optString(field));
        Data.array(data.root, "product_events").put(event);
        return new JSONObject().put("record", new JSONArray().put(event));
    }
}
