/*
 * The lesson calls of the backend stand-in's REST side (RestCalls hands them over by name): the
 * video lesson page, its collect, completion and history, and the word and sentence explanation
 * pages with their collects. Pages are built from the data's lessons, words and sentences; what a
 * user collects, completes and opens is kept in the user's entry (collect_lessons, collect_words,
 * collect_sentences, completed_lessons, lesson_history).
 */
package com.obvoza.backend;

import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LessonCalls {
    private final Data data;
    private final Media media;

    LessonCalls(Data data, Media media) {
        this.data = data;
        this.media = media;
    }

    /** The answer to a lesson call, or null when name is none of them. */
    JSONObject call(String name, JSONObject request) throws JSONException {
        switch (name) {
            case "page_video_lesson":
                return pageVideoLesson(request);
            case "page_video_lesson_collect":
                return collect(request, "collect_lessons", "lessons", "lsid", true);
            case "page_video_lesson_uncollect":
                return collect(request, "collect_lessons", "lessons", "lsid", false);
            case "page_video_lesson_complete_task":
                return completeTask(request);
            case "history_event_lesson_list":
                return history(request);
            case "page_all_explanation_word":
                return pageWord(request);
            case "page_all_explanation_sentence":
                return pageSentence(request);
            case "collect_word":
                return collect(request, "collect_words", "words", "lwid", true);
            case "uncollect_word":
                return collect(request, "collect_words", "words", "lwid", false);
            case "collect_sentence":
                return collect(request, "collect_sentences", "sentences", "lssid", true);
            case "uncollect_sentence":
                return collect(request, "collect_sentences", "sentences", "lssid", false);
        }
        return null;
    }

    /** The lesson with its level, modes, video, essay lines, words, sentences and the user's collect. */
    private JSONObject pageVideoLesson(JSONObject request) throws JSONException {
        JSONObject lesson = data.find("lessons", "lsid", request.optString("lsid"));
        if (lesson == null)
            return ApiCalls.error("ELS0001", "查無此課程");
        JSONArray modes = new JSONArray();
        for (int i = 0; i < Data.array(lesson, "modes").length(); i++)
            modes.put(new JSONObject().put("name", lesson.getJSONArray("modes").getString(i)));
        JSONArray essay = new JSONArray();
        for (int i = 0; i < Data.array(lesson, "essay").length(); i++) {
            JSONObject line = lesson.getJSONArray("essay").getJSONObject(i);
            essay.put(new JSONObject().put("name", line.optString("en")).put("description", line.optString("zh"))
                    .put("time_ch", line.optInt("time")));
        }
        JSONArray words = new JSONArray();
        for (int i = 0; i < Data.array(lesson, "words").length(); i++) {
            JSONObject word = data.find("words", "lwid", lesson.getJSONArray("words").getString(i));
            if (word == null)
                continue;
            JSONArray speech = new JSONArray();
            JSONArray sentences = new JSONArray();
            for (int j = 0; j < Data.array(word, "speech").length(); j++) {
                JSONObject part = word.getJSONArray("speech").getJSONObject(j);
                speech.put(new JSONObject().put("code", part.optString("speech_code")).put("name", part.optString("speech_name")));
                sentences.put(new JSONObject().put("name", part.optString("name")).put("description", part.optString("description"))
                        .put("audio_url_m3u8", media.hls(part.optString("audio"))));
            }
            words.put(new JSONObject().put("lwid", word.optString("lwid")).put("name", word.optString("name"))
                    .put("phonetic", word.optString("phonetic")).put("audio_url_m3u8", media.hls(word.optString("audio")))
                    .put("lesson_word_speech_rt", speech).put("lesson_word_sentence", sentences));
        }
        JSONArray sentences = new JSONArray();
        for (int i = 0; i < Data.array(lesson, "sentences").length(); i++) {
            JSONObject sentence = data.find("sentences", "lssid", lesson.getJSONArray("sentences").getString(i));
            if (sentence != null)
                sentences.put(new JSONObject(sentence.toString()));
        }
        JSONObject user = data.user(request.optString("uid"));
        JSONArray collect = new JSONArray();
        if (user != null)
            collect.put(new JSONObject().put("lsid", lesson.optString("lsid"))
                    .put("switch", Data.contains(Data.array(user, "collect_lessons"), lesson.optString("lsid")) ? "Y" : "N"));
        return new JSONObject()
                .put("lesson", new JSONArray().put(new JSONObject().put("lsid", lesson.optString("lsid"))
                        .put("name", lesson.optString("name")).put("description", lesson.optString("description"))))
                .put("english_level", new JSONArray().put(new JSONObject().put("name", lesson.optString("english_level"))))
                .put("lesson_mode", modes)
                .put("lesson_video_rt", new JSONArray().put(new JSONObject().put("audio_url_m3u8", media.hls(lesson.optString("media")))))
                .put("lesson_essay", essay)
                .put("lesson_word", words)
                .put("lesson_sentence", sentences)
                .put("history_user_collect_lesson", collect);
    }

    /** The word with its audio and the user's collect, and each part of speech with its example sentence. */
    private JSONObject pageWord(JSONObject request) throws JSONException {
        JSONObject word = data.find("words", "lwid", request.optString("lwid"));
        if (word == null)
            return ApiCalls.error("ELW0001", "查無此單字");
        JSONObject user = data.user(request.optString("uid"));
        boolean collected = user != null && Data.contains(Data.array(user, "collect_words"), word.optString("lwid"));
        JSONArray speech = new JSONArray();
        for (int i = 0; i < Data.array(word, "speech").length(); i++) {
            JSONObject part = new JSONObject(word.getJSONArray("speech").getJSONObject(i).toString());
            part.put("audio_url_m3u8", media.hls((String) part.remove("audio")));
            speech.put(part);
        }
        return new JSONObject()
                .put("lesson_word", new JSONArray().put(new JSONObject().put("lwid", word.optString("lwid"))
                        .put("name", word.optString("name")).put("phonetic", word.optString("phonetic"))
                        .put("audio_url_m3u8", media.hls(word.optString("audio"))).put("is_collect", collected ? "Y" : "N")))
                .put("lesson_word_sentence_speech", speech);
    }

    private JSONObject pageSentence(JSONObject request) throws JSONException {
        JSONObject sentence = data.find("sentences", "lssid", request.optString("lssid"));
        if (sentence == null)
            return ApiCalls.error("ELS0002", "查無此單句");
        JSONObject user = data.user(request.optString("uid"));
        boolean collected = user != null && Data.contains(Data.array(user, "collect_sentences"), sentence.optString("lssid"));
        return new JSONObject().put("lesson_sentence", new JSONArray()
                .put(new JSONObject(sentence.toString()).put("is_collect", collected ? "Y" : "N")));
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

    private JSONObject completeTask(JSONObject request) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        String lsid = request.optString("lsid");
        if (data.find("lessons", "lsid", lsid) == null)
            return ApiCalls.error("ELS0001", "查無此課程");
        JSONArray completed = Data.array(user, "completed_lessons");
        if (!Data.contains(completed, lsid))
            completed.put(lsid);
        return new JSONObject().put("lsid", lsid).put("is_complete", "Y");
    }

    /** Each lesson a user opens, with the device, model and app version it was opened on. */
    private JSONObject history(JSONObject request) throws JSONException {
        JSONObject user = data.user(request.optString("uid"));
        if (user == null)
            return ApiCalls.error("EUR0003", "查無此會員");
        if (data.find("lessons", "lsid", request.optString("lsid")) == null)
            return ApiCalls.error("ELS0001", "查無此課程");
        JSONObject event = new JSONObject().put("lsid", request.optString("lsid")).put("device", request.optString("device"))
                .put("model", request.optString("model")).put("version", request.optString("version"))
                .put("time", LocalDateTime.now().toString());
        Data.array(user, "lesson_history").put(event);
        return new JSONObject().put("record", new JSONArray().put(event));
    }
}
