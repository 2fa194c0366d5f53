/*
 * The lesson, word, sentence, course and download calls of the backend stand-in (REST names
 * page_*, collect_*, history_event_*), answered from the data's lessons, words, sentences, teachers
 * and courses and the asking user's own entry, where collects, completed tasks, events, questions,
 * free courses and downloads are kept.
 */
package com.obvoza.backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LessonCalls {
    /** The offline player keeps at most this many downloaded lessons (v_EssayRead says three). */
    private static final int DOWNLOADS_MAX = 3;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Data data;
    private final Media media;

    LessonCalls(Data data, Media media) {
        this.data = data;
        this.media = media;
    }

    /** null when name is none of these calls. */
    JSONObject call(String name, String method, JSONObject request) throws JSONException {
        switch (name) {
            case "page_video_lesson":
                return lessonPage(request, "video");
            case "page_teacher_explain":
                return lessonPage(request, "teacher");
            case "page_essay_read":
                return lessonPage(request, "essay");
            case "page_video_lesson_collect":
            case "page_teacher_explain_collect":
            case "page_essay_read_collect":
                return collect(request, "lsid", "lessons", "collect_lessons", true);
            case "page_video_lesson_uncollect":
            case "page_teacher_explain_uncollect":
            case "page_essay_read_uncollect":
                return collect(request, "lsid", "lessons", "collect_lessons", false);
            case "collect_word":
                return collect(request, "lwid", "words", "collect_words", true);
            case "uncollect_word":
                return collect(request, "lwid", "words", "collect_words", false);
            case "collect_sentence":
                return collect(request, "lssid", "sentences", "collect_sentences", true);
            case "uncollect_sentence":
                return collect(request, "lssid", "sentences", "collect_sentences", false);
            case "page_video_lesson_complete_task":
            case "page_teacher_explain_complete_task":
            case "page_essay_read_complete_task":
                return completeTask(request);
            case "page_teacher_explain_explanation":
            case "page_essay_read_explanation":
            case "page_all_explanation_word":
                return word(request);
            case "page_all_explanation_sentence":
                return sentence(request);
            case "page_teacher_explain_download":
                return download(request, "teacher", "explanation");
            case "page_essay_read_download":
                return download(request, "essay", "essay");
            case "page_teacher_explain_question":
                return question(request);
            case "page_offline_listen":
                return removeDownload(request);
            case "page_offline_listen_close":
                return offlineClosed(request);
            case "history_event_lesson_list":
                return event(request, "lessons", "lsid", "lesson_events");
            case "history_event_product_list":
                return event(request, "courses", "ptid", "course_events");
            case "page_deep_learn_detail":
                return method.equals("POST") ? freeCourse(request) : course(request);
        }
        return null;
    }

    /** The page of a lesson of that kind, with the asking user's purchase and collect state. */
    private JSONObject lessonPage(JSONObject request, String kind) throws JSONException {
        JSONObject lesson = data.find("lessons", "lsid", request.optString("lsid"));
        if (lesson == null || !lesson.optString("kind").equals(kind))
            return ApiCalls.error("ELS0001", "查無此課程");
        JSONObject user = data.user(request.optString("uid"));
        JSONObject page = new JSONObject()
                .put("lesson", rows(new JSONObject().put("lsid", lesson.getString("lsid")).put("ptid", lesson.optString("ptid"))
                        .put("name", lesson.optString("name")).put("description", lesson.optString("description"))))
                .put("english_level", rows(new JSONObject().put("name", lesson.optString("english_level"))))
                .put(kind.equals("video") ? "lesson_video_rt" : "lesson_audio_rt",
                        rows(new JSONObject().put("audio_url_m3u8", media.hls(lesson.optString("media")))))
                .put("lesson_image_list_rt", rows(new JSONObject().put("image_url", media.image(lesson.optString("image")))))
                .put("user_image_list_rt", teacherImages(lesson.optString("teacher")))
                .put("audio_type", rows(new JSONObject().put("second", lesson.optInt("trial_seconds"))))
                .put("history_user_product", rows(new JSONObject().put("switch", yes(owns(user, lesson.optString("ptid"))))))
                .put("history_user_collect_lesson", rows(new JSONObject()
                        .put("switch", yes(user != null && Data.contains(Data.array(user, "collect_lessons"), lesson.getString("lsid"))))));
        JSONArray modes = new JSONArray();
        for (int i = 0; i < Data.array(lesson, "modes").length(); i++)
            modes.put(new JSONObject().put("name", lesson.getJSONArray("modes").getString(i)));
        page.put("lesson_mode", modes);
        if (lesson.optJSONObject("link") != null)
            page.put("lesson_link", rows(lesson.getJSONObject("link")));

        JSONArray essay = new JSONArray();
        for (int i = 0; i < Data.array(lesson, "essay").length(); i++) {
            JSONObject line = lesson.getJSONArray("essay").getJSONObject(i);
            // The video page shows the text word by word; the others read word and sentence tags.
            String text = kind.equals("video") ? line.optString("en") : markup(lesson, line.optString("en"));
            essay.put(new JSONObject().put("name", text).put("description", line.optString("zh"))
                    .put("time_ch", line.optInt("time")).put("time", line.optInt("time")));
        }
        page.put("lesson_essay", essay);

        if (kind.equals("video")) {
            JSONArray words = new JSONArray();
            for (int i = 0; i < Data.array(lesson, "words").length(); i++) {
                JSONObject word = data.find("words", "lwid", lesson.getJSONArray("words").getString(i));
                if (word == null)
                    continue;
                JSONArray speechCodes = new JSONArray();
                JSONArray examples = new JSONArray();
                for (int j = 0; j < Data.array(word, "speech").length(); j++) {
                    JSONObject speech = word.getJSONArray("speech").getJSONObject(j);
                    speechCodes.put(new JSONObject().put("code", speech.optString("speech_code")).put("name", speech.optString("speech_name")));
                    examples.put(new JSONObject().put("name", speech.optString("name")).put("description", speech.optString("description"))
                            .put("audio_url_m3u8", media.hls(speech.optString("audio"))));
                }
                words.put(wordRow(word, user).put("lesson_word_speech_rt", speechCodes).put("lesson_word_sentence", examples));
            }
            JSONArray sentences = new JSONArray();
            for (int i = 0; i < Data.array(lesson, "sentences").length(); i++) {
                JSONObject sentence = data.find("sentences", "lssid", lesson.getJSONArray("sentences").getString(i));
                if (sentence != null)
                    sentences.put(sentenceRow(sentence, user));
            }
            page.put("lesson_word", words).put("lesson_sentence", sentences);
        }
        return page;
    }

    /**
     * The line with its lesson's words wrapped as the essay adapters read them,
     * "&lt;word $lwidW001$lwid&gt;coffee&lt;/word&gt;", and a lesson sentence it holds wrapped in
     * "&lt;lesson_sentence $lssidS001$lssid&gt;...&lt;/lesson_sentence&gt;".
     */
    private String markup(JSONObject lesson, String text) throws JSONException {
        for (int i = 0; i < Data.array(lesson, "sentences").length(); i++) {
            JSONObject sentence = data.find("sentences", "lssid", lesson.getJSONArray("sentences").getString(i));
            int at = sentence == null ? -1 : text.indexOf(sentence.optString("name"));
            if (at >= 0 && !sentence.optString("name").isEmpty()) {
                int end = at + sentence.optString("name").length();
                return markWords(lesson, text.substring(0, at)) + "&lt;lesson_sentence $lssid" + sentence.getString("lssid") + "$lssid&gt;"
                        + markWords(lesson, text.substring(at, end)) + "&lt;/lesson_sentence&gt;" + markWords(lesson, text.substring(end));
            }
        }
        return markWords(lesson, text);
    }

    /** Each whole word starting with one of the lesson's words ("ticket" marks "tickets"). */
    private String markWords(JSONObject lesson, String text) throws JSONException {
        StringBuilder out = new StringBuilder();
        int at = 0;
        while (true) {
            int start = -1;
            int end = -1;
            String lwid = "";
            for (int i = 0; i < Data.array(lesson, "words").length(); i++) {
                JSONObject word = data.find("words", "lwid", lesson.getJSONArray("words").getString(i));
                if (word == null || word.optString("name").isEmpty())
                    continue;
                Matcher m = Pattern.compile("(?i)\\b" + Pattern.quote(word.optString("name")) + "[a-z]*\\b").matcher(text);
                if (m.find(at) && (start < 0 || m.start() < start)) {
                    start = m.start();
                    end = m.end();
                    lwid = word.getString("lwid");
                }
            }
            if (start < 0)
                break;
            out.append(text, at, start).append("&lt;word $lwid").append(lwid).append("$lwid&gt;")
                    .append(text, start, end).append("&lt;/word&gt;");
            at = end;
        }
        return out.append(text.substring(at)).toString();
    }

    private JSONObject collect(JSONObject request, String idField, String list, String userList, boolean on) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        String id = request.optString(idField);
        if (data.find(list, idField, id) == null)
            return ApiCalls.error("ELS0002", "查無此收藏項目");
        JSONArray collected = Data.array(user, userList);
        Data.remove(collected, id);
        if (on)
            collected.put(id);
        return new JSONObject().put("record", rows(new JSONObject().put(idField, id).put("switch", yes(on))));
    }

    /** first: the user's first completion of this lesson; complete_5: five lessons completed in all. */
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
        return new JSONObject().put("first", yes(first)).put("complete_5", yes(completed.length() >= 5))
                .put("record", rows(new JSONObject().put("lsid", lsid).put("completed", completed.length())));
    }

    private JSONObject word(JSONObject request) throws JSONException {
        JSONObject word = data.find("words", "lwid", request.optString("lwid"));
        if (word == null)
            return ApiCalls.error("EWD0001", "查無此單字");
        JSONObject user = data.user(request.optString("uid"));
        JSONArray speeches = new JSONArray();
        for (int i = 0; i < Data.array(word, "speech").length(); i++) {
            JSONObject speech = word.getJSONArray("speech").getJSONObject(i);
            speeches.put(new JSONObject().put("speech_code", speech.optString("speech_code")).put("speech_name", speech.optString("speech_name"))
                    .put("name", speech.optString("name")).put("description", speech.optString("description"))
                    .put("audio_url_m3u8", media.hls(speech.optString("audio"))));
        }
        JSONObject row = wordRow(word, user);
        return new JSONObject().put("lesson_word", rows(row)).put("lesson_word_sentence_speech", speeches)
                .put("history_user_collect_lesson_word", rows(new JSONObject().put("lwid", word.getString("lwid")).put("switch", row.getString("is_collect"))));
    }

    private JSONObject sentence(JSONObject request) throws JSONException {
        JSONObject sentence = data.find("sentences", "lssid", request.optString("lssid"));
        if (sentence == null)
            return ApiCalls.error("EWD0002", "查無此句子");
        return new JSONObject().put("lesson_sentence", rows(sentenceRow(sentence, data.user(request.optString("uid")))));
    }

    private JSONObject wordRow(JSONObject word, JSONObject user) throws JSONException {
        return new JSONObject().put("lwid", word.getString("lwid")).put("name", word.optString("name"))
                .put("phonetic", word.optString("phonetic")).put("audio_url_m3u8", media.hls(word.optString("audio")))
                .put("is_collect", yes(user != null && Data.contains(Data.array(user, "collect_words"), word.getString("lwid"))));
    }

    private static JSONObject sentenceRow(JSONObject sentence, JSONObject user) throws JSONException {
        return new JSONObject().put("lssid", sentence.getString("lssid")).put("lsid", sentence.optString("lsid"))
                .put("name", sentence.optString("name")).put("description", sentence.optString("description"))
                .put("explanation", sentence.optString("explanation"))
                .put("is_collect", yes(user != null && Data.contains(Data.array(user, "collect_sentences"), sentence.getString("lssid"))));
    }

    /**
     * The offline package of a lesson the user owns, as v_TeacherExplain and v_EssayRead store
     * it: data.record[0] with the audio URLs (each with its own token). A message instead when the
     * lesson isn't owned or the user already keeps DOWNLOADS_MAX other lessons.
     */
    private JSONObject download(JSONObject request, String kind, String type) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        JSONObject lesson = data.find("lessons", "lsid", request.optString("lsid"));
        if (lesson == null || !lesson.optString("kind").equals(kind))
            return ApiCalls.error("ELS0001", "查無此課程");
        String lsid = lesson.getString("lsid");
        if (!owns(user, lesson.optString("ptid")))
            return new JSONObject().put("title", "無法下載音檔").put("message", "購買課程後才能下載離線收聽喔。");
        JSONArray downloads = Data.array(user, "downloads");
        JSONObject kept = null;
        for (int i = 0; i < downloads.length(); i++)
            if (downloads.getJSONObject(i).optString("lsid").equals(lsid) && downloads.getJSONObject(i).optString("type").equals(type))
                kept = downloads.getJSONObject(i);
        if (kept == null && downloads.length() >= DOWNLOADS_MAX)
            return new JSONObject().put("title", "無法下載音檔").put("message", "已經下載滿三則囉！請於「我的」裡面的「離線收聽」刪除現有紀錄才能下載喔。");
        String date = LocalDate.now().toString().replace('-', '/');
        if (kept == null)
            downloads.put(new JSONObject().put("lsid", lsid).put("type", type).put("download_date", date));
        byte[] image = media.serve("/media/img/" + lesson.optString("image") + ".png", "");
        JSONObject record = new JSONObject().put("lsid", lsid).put("type", type).put("title", lesson.optString("name"))
                .put("text", lesson.optString("description")).put("download_date", date)
                .put("image_url", media.image(lesson.optString("image")))
                .put("image", image == null ? "" : java.util.Base64.getEncoder().encodeToString(image))
                .put("audio_url", rows(new JSONObject().put("url", media.offline(lsid)).put("name", lsid + ".mp3")));
        return new JSONObject().put("title", "").put("message", "").put("data", new JSONObject().put("record", rows(record)));
    }

    /** Drops a kept download (dtid is its type, as v_OfflineListen sends it). */
    private JSONObject removeDownload(JSONObject request) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        JSONArray downloads = Data.array(user, "downloads");
        for (int i = 0; i < downloads.length(); i++) {
            JSONObject kept = downloads.getJSONObject(i);
            if (kept.optString("lsid").equals(request.optString("lsid")) && kept.optString("type").equals(request.optString("dtid"))) {
                downloads.remove(i);
                return new JSONObject().put("record", new JSONArray(downloads.toString()));
            }
        }
        return ApiCalls.error("ELS0003", "查無此下載紀錄");
    }

    /** Noted in the user's history when a user is given; a guest leaves nothing to keep. */
    private JSONObject offlineClosed(JSONObject request) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null && !request.optString("uid").isEmpty())
            return ApiCalls.error("EUR0003", "查無此會員");
        if (user != null)
            Data.array(user, "acts").put(new JSONObject().put("time", LocalDateTime.now().format(TIME))
                    .put("act", "close").put("fun", "page_offline_listen"));
        return new JSONObject();
    }

    private JSONObject question(JSONObject request) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        if (data.find("lessons", "lsid", request.optString("lsid")) == null)
            return ApiCalls.error("ELS0001", "查無此課程");
        if (request.optString("text").trim().isEmpty())
            return ApiCalls.error("EQS0001", "請輸入問題內容");
        JSONArray images = request.optJSONArray("images");
        JSONObject asked = new JSONObject().put("lsid", request.optString("lsid")).put("text", request.optString("text"))
                .put("images", images == null ? 0 : images.length()).put("time", LocalDateTime.now().format(TIME));
        Data.array(user, "questions").put(asked);
        return new JSONObject().put("message", "已收到您的提問，老師將盡快回覆。").put("record", rows(asked));
    }

    /** A lesson or course view, kept in the user's history with the device it came from. */
    private JSONObject event(JSONObject request, String list, String idField, String userList) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        if (data.find(list, idField, request.optString(idField)) == null)
            return ApiCalls.error(list.equals("lessons") ? "ELS0001" : "EPR0001", list.equals("lessons") ? "查無此課程" : "查無此商品");
        JSONObject entry = new JSONObject().put(idField, request.optString(idField)).put("device", request.optString("device"))
                .put("model", request.optString("model")).put("version", request.optString("version"))
                .put("time", LocalDateTime.now().format(TIME));
        Data.array(user, userList).put(entry);
        return new JSONObject().put("record", rows(entry));
    }

    private JSONObject course(JSONObject request) throws JSONException {
        JSONObject course = data.find("courses", "ptid", request.optString("ptid"));
        if (course == null)
            return ApiCalls.error("EPR0001", "查無此商品");
        JSONObject teacher = data.find("teachers", "tid", course.optString("teacher"));
        JSONArray links = new JSONArray();
        for (int i = 0; i < Data.array(course, "links").length(); i++) {
            JSONObject linked = data.find("courses", "ptid", course.getJSONArray("links").getString(i));
            if (linked != null)
                links.put(new JSONObject().put("ptmid", course.getString("ptid") + "-" + linked.getString("ptid"))
                        .put("ptid", linked.getString("ptid")).put("name", linked.optString("name"))
                        .put("image_url", media.image(linked.optString("image"))));
        }
        JSONArray numbers = new JSONArray();
        JSONObject productNumbers = Data.object(course, "product_number");
        for (java.util.Iterator<String> devices = productNumbers.keys(); devices.hasNext(); ) {
            String device = devices.next();
            numbers.put(new JSONObject().put("device", device).put("product_number", productNumbers.getString(device)));
        }
        return new JSONObject()
                .put("product", rows(new JSONObject().put("ptid", course.getString("ptid")).put("name", course.optString("name"))
                        .put("image_url", media.image(course.optString("image"))).put("product_mode_name", course.optString("product_mode_name"))
                        .put("description", course.optString("description")).put("lessons", String.valueOf(Data.array(course, "lessons").length()))
                        .put("minutes", course.optString("minutes")).put("price", course.optString("price"))
                        .put("rights_description", course.optString("rights_description"))
                        .put("audio_url_m3u8", media.hls(course.optString("media")))))
                .put("teacher", teacher == null ? new JSONArray() : rows(new JSONObject().put("tid", teacher.getString("tid"))
                        .put("name", teacher.optString("name")).put("teacher_image_list", teacherImages(teacher.getString("tid")))))
                .put("product_link_rt", links)
                .put("history_user_product", rows(new JSONObject().put("switch", yes(owns(data.user(request.optString("uid")), course.getString("ptid"))))))
                .put("product_number_rt", numbers);
    }

    /** A free course (price "0") joins the user's courses when asked for; others must be bought. */
    private JSONObject freeCourse(JSONObject request) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        JSONObject course = data.find("courses", "ptid", request.optString("ptid"));
        if (course == null)
            return ApiCalls.error("EPR0001", "查無此商品");
        if (!course.optString("price").equals("0"))
            return ApiCalls.error("EPR0002", "此課程需購買");
        JSONObject owned = Data.find(Data.array(user, "products"), "ptid", course.getString("ptid"));
        if (owned == null) {
            owned = new JSONObject().put("ptid", course.getString("ptid")).put("order_no", "").put("iap_type", "free").put("price", "0")
                    .put("purchase_date", LocalDateTime.now().format(TIME)).put("expires_date", "9999-12-31 23:59:59");
            Data.array(user, "products").put(owned);
        }
        return new JSONObject().put("record", rows(owned));
    }

    /**
     * A user owns a course they bought or claimed (their "products"), and every course while a
     * subscription of theirs runs (its order's expiry; a subscription without an order, as the
     * data file may give, runs).
     */
    private boolean owns(JSONObject user, String ptid) throws JSONException {
        if (user == null)
            return false;
        JSONArray products = Data.array(user, "products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject owned = products.getJSONObject(i);
            if (owned.optString("ptid").equals(ptid) && !ptid.isEmpty())
                return true;
            if (data.find("subscriptions", "ptid", owned.optString("ptid")) != null) {
                JSONObject order = data.find("orders", "orderId", owned.optString("order_no"));
                if (order == null || order.optLong("expiry") > System.currentTimeMillis())
                    return true;
            }
        }
        return false;
    }

    private JSONArray teacherImages(String tid) throws JSONException {
        JSONObject teacher = data.find("teachers", "tid", tid);
        if (teacher == null)
            return new JSONArray();
        return new JSONArray().put(new JSONObject().put("type", "straight").put("image_url", media.image(teacher.optString("straight"))))
                .put(new JSONObject().put("type", "horizontal").put("image_url", media.image(teacher.optString("horizontal"))));
    }

    private static JSONArray rows(JSONObject row) {
        return new JSONArray().put(row);
    }

    private static String yes(boolean value) {
        return value ? "Y" : "N";
    }
}
