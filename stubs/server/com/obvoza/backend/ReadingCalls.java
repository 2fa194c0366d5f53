/*
 * The reading-lesson calls of the backend stand-in's REST side (RestCalls hands them over by
 * name): the teacher explanation page (page_teacher_explain_*) and the essay reading page
 * (page_essay_read_*), their word explanations, collects, completion, offline packages and
 * questions, and the word collects. Pages are built from the data's lessons, words and sentences;
 * the essay lines carry the word and sentence markup the app's content adapters parse. What a user
 * changes is kept in the user's entry (collect_lessons, collect_words, completed_lessons,
 * downloads, questions).
 */
package com.obvoza.backend;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReadingCalls {
    private final Data data;
    private final Media media;

    ReadingCalls(Data data, Media media) {
        this.data = data;
        this.media = media;
    }

    /** The answer to a reading call, or null when name is none of them. */
    JSONObject call(String name, JSONObject request) throws JSONException {
        switch (name) {
            case "page_teacher_explain":
                return page(request, "time_ch");
            case "page_essay_read":
                return page(request, "time");
            case "page_teacher_explain_explanation":
            case "page_essay_read_explanation":
                return explanation(request);
            case "page_teacher_explain_collect":
            case "page_essay_read_collect":
                return collect(request, "collect_lessons", "lessons", "lsid", true);
            case "page_teacher_explain_uncollect":
            case "page_essay_read_uncollect":
                return collect(request, "collect_lessons", "lessons", "lsid", false);
            case "collect_word":
                return collect(request, "collect_words", "words", "lwid", true);
            case "uncollect_word":
                return collect(request, "collect_words", "words", "lwid", false);
            case "page_teacher_explain_complete_task":
            case "page_essay_read_complete_task":
                return completeTask(request);
            case "page_teacher_explain_download":
                return download(request, "explanation");
            case "page_essay_read_download":
                return download(request, "essay");
            case "page_teacher_explain_question":
                return question(request);
        }
        return null;
    }

    /**
     * The lesson page: title, level, modes, audio, images, essay lines (with time under timeKey),
     * trial length, the user's collect and product, and the source link.
     */
    private JSONObject page(JSONObject request, String timeKey) throws JSONException {
        JSONObject lesson = data.find("lessons", "lsid", request.optString("lsid"));
        if (lesson == null)
            return ApiCalls.error("ELS0001", "查無此課程");
        JSONObject user = data.user(request.optString("uid"));
        JSONArray modes = new JSONArray();
        for (int i = 0; i < Data.array(lesson, "modes").length(); i++)
            modes.put(new JSONObject().put("name", lesson.getJSONArray("modes").getString(i)));
        JSONArray essay = new JSONArray();
        for (int i = 0; i < Data.array(lesson, "essay").length(); i++) {
            JSONObject line = lesson.getJSONArray("essay").getJSONObject(i);
            essay.put(new JSONObject().put("name", markup(lesson, line.optString("en"))).put("description", line.optString("zh"))
                    .put(timeKey, line.optInt("time")));
        }
        JSONObject teacher = data.find("teachers", "tid", lesson.optString("teacher"));
        JSONArray teacherImages = new JSONArray();
        if (teacher != null)
            teacherImages.put(new JSONObject().put("type", "straight").put("image_url", media.image(teacher.optString("straight"))))
                    .put(new JSONObject().put("type", "horizontal").put("image_url", media.image(teacher.optString("horizontal"))));
        JSONArray collect = new JSONArray();
        JSONArray product = new JSONArray();
        if (user != null) {
            collect.put(new JSONObject().put("lsid", lesson.optString("lsid"))
                    .put("switch", Data.contains(Data.array(user, "collect_lessons"), lesson.optString("lsid")) ? "Y" : "N"));
            boolean owned = Data.find(Data.array(user, "products"), "ptid", lesson.optString("ptid")) != null;
            product.put(new JSONObject().put("ptid", lesson.optString("ptid")).put("switch", owned ? "Y" : "N"));
        }
        JSONArray link = new JSONArray();
        if (lesson.optJSONObject("link") != null)
            link.put(new JSONObject(lesson.getJSONObject("link").toString()));
        return new JSONObject()
                .put("lesson", new JSONArray().put(new JSONObject().put("lsid", lesson.optString("lsid"))
                        .put("name", lesson.optString("name")).put("description", lesson.optString("description"))))
                .put("english_level", new JSONArray().put(new JSONObject().put("name", lesson.optString("english_level"))))
                .put("lesson_mode", modes)
                .put("lesson_audio_rt", new JSONArray().put(new JSONObject().put("audio_url_m3u8", media.hls(lesson.optString("media")))))
                .put("lesson_image_list_rt", new JSONArray().put(new JSONObject().put("image_url", media.image(lesson.optString("image")))))
                .put("user_image_list_rt", teacherImages)
                .put("lesson_essay", essay)
                .put("audio_type", new JSONArray().put(new JSONObject().put("second", lesson.optInt("trial_seconds"))))
                .put("history_user_collect_lesson", collect)
                .put("history_user_product", product)
                .put("lesson_link", link);
    }

    /**
     * An essay line in the page's markup: the first whole-word use of each of the lesson's words
     * becomes &lt;word $lwid..$lwid&gt;..&lt;/word&gt;, and a line that is one of the lesson's
     * sentences is wrapped in &lt;lesson_sentence $lssid..$lssid&gt;..&lt;/lesson_sentence&gt;.
     */
    private String markup(JSONObject lesson, String line) throws JSONException {
        String text = line;
        for (int i = 0; i < Data.array(lesson, "words").length(); i++) {
            JSONObject word = data.find("words", "lwid", lesson.getJSONArray("words").getString(i));
            if (word == null)
                continue;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(word.optString("name")) + "\\b",
                    java.util.regex.Pattern.CASE_INSENSITIVE).matcher(text);
            if (m.find())
                text = text.substring(0, m.start()) + "&lt;word $lwid" + word.optString("lwid") + "$lwid&gt;" + m.group()
                        + "&lt;/word&gt;" + text.substring(m.end());
        }
        for (int i = 0; i < Data.array(lesson, "sentences").length(); i++) {
            JSONObject sentence = data.find("sentences", "lssid", lesson.getJSONArray("sentences").getString(i));
            if (sentence != null && sentence.optString("name").equals(line))
                text = "&lt;lesson_sentence $lssid" + sentence.optString("lssid") + "$lssid&gt;" + text + "&lt;/lesson_sentence&gt;";
        }
        return text;
    }

    /** A word with its audio, the user's collect and each part of speech with its example sentence. */
    private JSONObject explanation(JSONObject request) throws JSONException {
        JSONObject word = data.find("words", "lwid", request.optString("lwid"));
        if (word == null)
            return ApiCalls.error("ELW0001", "查無此單字");
        JSONObject user = data.user(request.optString("uid"));
        JSONArray collect = new JSONArray();
        if (user != null)
            collect.put(new JSONObject().put("lwid", word.optString("lwid"))
                    .put("switch", Data.contains(Data.array(user, "collect_words"), word.optString("lwid")) ? "Y" : "N"));
        JSONArray speech = new JSONArray();
        for (int i = 0; i < Data.array(word, "speech").length(); i++) {
            JSONObject part = new JSONObject(word.getJSONArray("speech").getJSONObject(i).toString());
            part.put("audio_url_m3u8", media.hls((String) part.remove("audio")));
            speech.put(part);
        }
        return new JSONObject()
                .put("lesson_word", new JSONArray().put(new JSONObject().put("lwid", word.optString("lwid"))
                        .put("name", word.optString("name")).put("phonetic", word.optString("phonetic"))
                        .put("audio_url_m3u8", media.hls(word.optString("audio")))))
                .put("history_user_collect_lesson_word", collect)
                .put("lesson_word_sentence_speech", speech);
    }

    /** Adds the id the request names (known in the data's list) to the user's list, or takes it out. */
    private JSONObject collect(JSONObject request, String userList, String list, String field, boolean add) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        String id = request.optString(field);
        if (data.find(list, field, id) == null)
            return ApiCalls.error("ECL0001", "查無此收藏項目");
        JSONArray collected = Data.array(user, userList);
        Data.remove(collected, id);
        if (add)
            collected.put(id);
        return new JSONObject().put(field, id).put("switch", add ? "Y" : "N");
    }

    /** first is "Y" the first time the user completes the lesson; complete_5 once five lessons are complete. */
    private JSONObject completeTask(JSONObject request) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        String lsid = request.optString("lsid");
        if (data.find("lessons", "lsid", lsid) == null)
            return ApiCalls.error("ELS0001", "查無此課程");
        JSONArray completed = Data.array(user, "completed_lessons");
        boolean first = !Data.contains(completed, lsid);
        if (first)
            completed.put(lsid);
        return new JSONObject().put("lsid", lsid).put("first", first ? "Y" : "N").put("complete_5", completed.length() >= 5 ? "Y" : "N");
    }

    /**
     * The offline package of a lesson for a level3 or level4 user: its text, image and the audio
     * URL (with a token of its own) that the app downloads and stores.
     */
    private JSONObject download(JSONObject request, String type) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        JSONObject lesson = data.find("lessons", "lsid", request.optString("lsid"));
        if (lesson == null)
            return ApiCalls.error("ELS0001", "查無此課程");
        if (!user.optString("ulid").equals("level3") && !user.optString("ulid").equals("level4"))
            return new JSONObject().put("title", "無法下載音檔").put("message", "升級為VIP會員即可下載離線收聽。");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Data.array(lesson, "essay").length(); i++)
            text.append(i > 0 ? "\n" : "").append(lesson.getJSONArray("essay").getJSONObject(i).optString("en"));
        byte[] png = media.serve("/media/img/" + lesson.optString("image") + ".png", "");
        JSONObject record = new JSONObject().put("lsid", lesson.optString("lsid")).put("type", type)
                .put("title", lesson.optString("name")).put("text", text.toString())
                .put("image", png == null ? "" : java.util.Base64.getEncoder().encodeToString(png))
                .put("download_date", LocalDate.now().toString())
                .put("audio_url", new JSONArray().put(new JSONObject().put("name", "0").put("url", media.offline(lesson.optString("lsid")))));
        Data.remove(Data.array(user, "downloads"), lesson.optString("lsid"));
        Data.array(user, "downloads").put(lesson.optString("lsid"));
        return new JSONObject().put("data", new JSONObject().put("record", new JSONArray().put(record)));
    }

    /** Keeps a member's question on a lesson (text and Base64 images) and answers with a message. */
    private JSONObject question(JSONObject request) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        if (data.find("lessons", "lsid", request.optString("lsid")) == null)
            return ApiCalls.error("ELS0001", "查無此課程");
        if (request.optString("text").trim().isEmpty())
            return new JSONObject().put("message", "請輸入提問內容。");
        JSONArray images = request.optJSONArray("images");
        Data.array(user, "questions").put(new JSONObject().put("lsid", request.optString("lsid"))
                .put("text", request.optString("text")).put("images", images == null ? new JSONArray() : images));
        return new JSONObject().put("message", "已收到您的提問，老師會盡快回覆。");
    }
}
