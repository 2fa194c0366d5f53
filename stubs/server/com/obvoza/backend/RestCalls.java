/*
 * The com.obvoza.restapisdk calls of the backend stand-in (/{name}), answered from the request's
 * query parameters or JSON body and the data. Each returns the reply object with the fields the
 * app's screens read; BackendServer adds error_code, error_message, record and rt when missing.
 */
package com.obvoza.backend;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Iterator;
import java.time.LocalDate;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RestCalls {
    /** The ltid values v_Login sends for its three sign-in services. */
    private static final String[] THIRD_PARTIES = {"facebook", "google", "lineid"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Data data;
    private final Media media;
    private final LessonCalls lessons;

    RestCalls(Data data, Media media) {
        this.data = data;
        this.media = media;
        this.lessons = new LessonCalls(data, media);
    }

    JSONObject call(String name, String method, JSONObject request) throws JSONException {
        switch (name) {
            case "video_get_token":
                return videoToken(request);
            case "image":
                return image(request);
            case "google_translate":
                return translate(request);
            case "login_search_customer":
                return searchCustomer(request);
            case "login_third_party_login":
                return thirdPartyLogin(request);
            case "user_device_token":
                return keep(request, "devices", "device", "model");
            case "history_user_act":
                return keep(request, "acts", "act", "fun", "utid", "comment", "device", "operating_system");
            case "history_user_product":
                return userProduct(request);
            case "google_play_order_get_products":
                return order(request, false);
            case "google_play_order_get_subscriptions":
                return order(request, true);
            case "page_offline_download":
                return offlineDownload(request);
        }
        JSONObject reply = lessons.call(name, method, request);
        return reply != null ? reply : ApiCalls.error("ESYS0005", "沒有這個 API：" + name);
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
     * The word packages of a lesson that the home page downloads (the lesson packages come from
     * LessonCalls' page_essay_read_download and page_teacher_explain_download): preview has each
     * word's audio, sentence each word's and its example sentences' audio, numbered in playing
     * order, as the record list the app's downloadPackage reads; kept in the user's downloads.
     */
    private JSONObject offlineDownload(JSONObject request) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        JSONObject lesson = data.find("lessons", "lsid", request.optString("lsid"));
        String type = request.optString("type");
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        if (lesson == null || !Arrays.asList("preview", "sentence").contains(type))
            return ApiCalls.error("ELS0001", "查無此課程");
        JSONArray audio = new JSONArray();
        JSONArray words = Data.array(lesson, "words");
        for (int i = 0; i < words.length(); i++) {
            JSONObject word = data.find("words", "lwid", words.getString(i));
            audio.put(new JSONObject().put("url", media.offline(word.getString("audio"))).put("name", String.valueOf(audio.length() + 1)));
            JSONArray speech = Data.array(word, "speech");
            for (int j = 0; type.equals("sentence") && j < speech.length(); j++)
                audio.put(new JSONObject().put("url", media.offline(speech.getJSONObject(j).getString("audio")))
                        .put("name", String.valueOf(audio.length() + 1)));
        }
        String lsid = lesson.getString("lsid");
        String date = LocalDate.now().toString().replace('-', '/');
        JSONArray downloads = Data.array(user, "downloads");
        boolean kept = false;
        for (int i = 0; i < downloads.length(); i++)
            kept |= downloads.getJSONObject(i).optString("lsid").equals(lsid) && downloads.getJSONObject(i).optString("type").equals(type);
        if (!kept)
            downloads.put(new JSONObject().put("lsid", lsid).put("type", type).put("download_date", date));
        String image = media.image(lesson.optString("image"));
        JSONObject record = new JSONObject().put("lsid", lsid).put("type", type)
                .put("title", lesson.optString("name")).put("text", lesson.optString("description"))
                .put("download_date", date).put("image_url", image)
                .put("image", media.imageBase64(image)).put("audio_url", audio);
        return new JSONObject().put("data", new JSONObject().put("record", new JSONArray().put(record)));
    }

    /** From the data's dictionary, by the lower-cased, trimmed text. */
    private JSONObject translate(JSONObject request) throws JSONException {
        String input = request.optString("text").trim();
        String text = Data.object(data.root, "dictionary").optString(input.toLowerCase(Locale.ROOT));
        if (text.isEmpty())
            return ApiCalls.error("EGT0001", "查無翻譯：" + input);
        return new JSONObject().put("input", input).put("text", text);
    }

    /** By phone (country code and number joined, as v_Login sends it) or by a third-party openid. */
    private JSONObject searchCustomer(JSONObject request) throws JSONException {
        String phone = request.optString("phone").replaceAll("[^0-9]", "");
        String openid = request.optString("openid");
        JSONArray users = Data.array(data.root, "users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            String local = ApiCalls.localPhone(user.optString("phone"));
            String code = user.optString("country_code");
            boolean byPhone = !phone.isEmpty() && !local.isEmpty()
                    && (phone.equals(code + local) || phone.equals(code + "0" + local) || phone.equals(local));
            boolean byOpenid = false;
            JSONObject openids = user.optJSONObject("openids");
            for (Iterator<String> keys = openids == null ? null : openids.keys(); keys != null && keys.hasNext(); ) {
                String service = keys.next();
                byOpenid |= !openid.isEmpty() && openids.optString(service).equals(openid);
            }
            if (byPhone || byOpenid)
                return new JSONObject().put("record", new JSONArray().put(new JSONObject().put("uid", user.getString("uid"))));
        }
        return ApiCalls.error("EUR0002", "查無此會員");
    }

    /** Signs in the account that has this openid for the service, opening one the first time. */
    private JSONObject thirdPartyLogin(JSONObject request) throws JSONException {
        String openid = request.optString("openid");
        String ltid = request.optString("ltid");
        if (openid.isEmpty() || !Arrays.asList(THIRD_PARTIES).contains(ltid))
            return ApiCalls.error("EUR0010", "第三方登入資料錯誤");
        JSONArray users = Data.array(data.root, "users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject openids = users.getJSONObject(i).optJSONObject("openids");
            if (openids != null && openids.optString(ltid).equals(openid))
                return ApiCalls.userReply(users.getJSONObject(i));
        }
        JSONObject user = ApiCalls.newUser(data);
        Data.object(user, "openids").put(ltid, openid);
        BackendServer.log("account " + user.getString("uid") + " for " + ltid + " " + openid);
        return ApiCalls.userReply(user);
    }

    /** Adds the request's named fields, with the time, to the user's list. */
    private JSONObject keep(JSONObject request, String list, String... fields) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        JSONObject entry = new JSONObject().put("time", LocalDateTime.now().format(TIME));
        for (String field : fields)
            entry.put(field, request.optString(field));
        Data.array(user, list).put(entry);
        return new JSONObject().put("table", new JSONObject().put("res", "1")).put("record", new JSONArray().put(entry));
    }

    /**
     * Checks a store purchase: the sku must be a paid course (or, for subscriptions, a
     * subscription) and the purchase token one of the shape the store (the Play Billing stand-in,
     * a UUID) gives; a token is kept with its order, so asking again gives the same order and a
     * token of another product is refused.
     */
    private JSONObject order(JSONObject request, boolean subscription) throws JSONException {
        String sku = request.optString("sku");
        String token = request.optString("token");
        JSONObject product = byProductNumber(subscription ? "subscriptions" : "courses", sku);
        if (product == null || (!subscription && product.optString("price").equals("0")))
            return ApiCalls.error("EGP0001", "查無此商品");
        JSONObject order = Data.find(Data.array(data.root, "orders"), "token", token);
        if (!token.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") || (order != null && !order.optString("sku").equals(sku)))
            return ApiCalls.error("EGP0002", "購買憑證無效");
        if (order == null) {
            long now = System.currentTimeMillis();
            String digits = String.format("%016d", Math.abs(BackendServer.random.nextLong()) % 10000000000000000L);
            order = new JSONObject().put("token", token).put("sku", sku).put("ptid", product.getString("ptid"))
                    .put("orderId", "GPA." + digits.substring(0, 4) + "-" + digits.substring(4, 8) + "-" + digits.substring(8, 12) + "-" + digits.substring(12) + "0")
                    .put("start", now).put("expiry", subscription ? now + product.optLong("days", 30) * 86400000L : 0);
            Data.array(data.root, "orders").put(order);
        }
        if (!subscription)
            return new JSONObject().put("orderId", order.getString("orderId")).put("productId", sku)
                    .put("purchaseTimeMillis", String.valueOf(order.getLong("start"))).put("purchaseState", 0);
        return new JSONObject().put("latestOrderId", order.getString("orderId"))
                .put("startTime", Instant.ofEpochMilli(order.getLong("start")).toString())
                .put("lineItems", new JSONArray().put(new JSONObject().put("productId", sku)
                        .put("expiryTime", Instant.ofEpochMilli(order.getLong("expiry")).toString())));
    }

    /** Records the purchase for the user, once its order is one the store checks gave for that product. */
    private JSONObject userProduct(JSONObject request) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        JSONObject order = Data.find(Data.array(data.root, "orders"), "orderId", request.optString("order_no"));
        if (order == null || !order.optString("ptid").equals(request.optString("ptid")))
            return ApiCalls.error("EGP0003", "查無此訂單");
        JSONArray products = Data.array(user, "products");
        JSONObject owned = Data.find(products, "order_no", order.getString("orderId"));
        if (owned == null) {
            owned = new JSONObject().put("ptid", order.getString("ptid")).put("order_no", order.getString("orderId"))
                    .put("iap_type", request.optString("iapType")).put("price", request.optString("price"))
                    .put("purchase_date", request.optString("purchaseDate")).put("expires_date", request.optString("expiresDate"));
            products.put(owned);
        }
        return new JSONObject().put("record", new JSONArray().put(owned));
    }

    private JSONObject byProductNumber(String list, String sku) throws JSONException {
        JSONArray products = Data.array(data.root, list);
        for (int i = 0; i < products.length(); i++) {
            JSONObject numbers = products.getJSONObject(i).optJSONObject("product_number");
            if (numbers != null && !sku.isEmpty() && numbers.optString("android").equals(sku))
                return products.getJSONObject(i);
        }
        return null;
    }
}
