/*
 * Reads a RestApiModel's JSON data into one flat PageAllExplanation record: a word with its
 * phonetic, audio and collect flag, up to two example sentences, and one lesson sentence. Each of
 * the three sections is parsed only when its key exists, and each has its own try. A bad section
 * therefore leaves its own fields partly or wholly at their defaults, while the other sections
 * still fill in. All work happens in the constructor; afterwards record is only read.
 */
package com.obvoza.zen.ui.model;

import com.obvoza.restapisdk.RestApiModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class m_AllExplanation {
    /**
     * Created at declaration, so record is never null, even when the constructor gets no usable
     * data.
     */
    public PageAllExplanation record = new PageAllExplanation();

    /**
     * Fields start as empty strings, or "N" for the two collect flags, and keep those values for
     * any key the response lacks. Slots 1 and 2 hold the first and second example sentence in
     * array order.
     */
    public static class PageAllExplanation {
        public String name = "";
        public String phonetic = "";
        public String phoneticAudioUrlM3u8 = "";
        public String isCollect = "N";

        public String speechCode1 = "";
        public String speechName1 = "";
        public String sentenceName1 = "";
        public String sentenceDescription1 = "";
        public String audioUrlM3u8_1 = "";

        public String speechCode2 = "";
        public String speechName2 = "";
        public String sentenceName2 = "";
        public String sentenceDescription2 = "";
        public String audioUrlM3u8_2 = "";

        public String lssid = "";
        public String lesson_sentence_name = "";
        public String lesson_sentence_description = "";
        public String lesson_sentence_explanation = "";
        public String lesson_sentence_lsid = "";
        public String lesson_sentence_is_collect = "N";
    }

    /**
     * An argument that is not a RestApiModel leaves record at its defaults without an error. This
     * includes null, since instanceof is false for null. A model whose data is null does the same.
     */
    public m_AllExplanation(Object modelObj) {

        if (modelObj instanceof RestApiModel) {
            RestApiModel model = (RestApiModel) modelObj;
            if (model.data != null) {

                // 單字
                if (model.data.has("lesson_word")) {
                    try {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("lesson_word");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            // Every element overwrites the same four fields, so the last word in
                            // the array wins; with two words, record.name ends as the second
                            // word's name.
                            for (int i = 0; i < modelRecordArr.length(); i++) {
                                modelRecordItem = (JSONObject) modelRecordArr.get(i);
                                record.name = modelRecordItem.has("name") ? modelRecordItem.getString("name") : "";
                                record.phonetic = modelRecordItem.has("phonetic") ? modelRecordItem.getString("phonetic") : "";
                                // Unlike the field's "N" default, a word without is_collect sets
                                // isCollect to "".
                                record.isCollect = modelRecordItem.has("is_collect") ? modelRecordItem.getString("is_collect") : "";
                                record.phoneticAudioUrlM3u8 = modelRecordItem.has("audio_url_m3u8") ? modelRecordItem.getString("audio_url_m3u8") : "";
                            }
                        }
                    } catch (JSONException e) {
                        // The error is only printed and the constructor still returns, keeping
                        // whatever fields this section had set before the failure.
                        e.printStackTrace();
                    }
                }

                // 例句
                if (model.data.has("lesson_word_sentence_speech")) {
                    try {
                        // Sentences are matched to slots by position, so the server's order
                        // decides which one becomes slot 1 and which slot 2.
                        JSONArray modelRecordArr = (JSONArray) model.data.get("lesson_word_sentence_speech");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            for (int i = 0; i < modelRecordArr.length(); i++) {
                                modelRecordItem = (JSONObject) modelRecordArr.get(i);
                                // Only positions 0 and 1 are stored; a third sentence is ignored,
                                // and a one-item array leaves every slot-2 field empty.
                                switch (i) {
                                    case 0:
                                        record.speechCode1 = modelRecordItem.has("speech_code") ? modelRecordItem.getString("speech_code") : "";
                                        record.speechName1 = modelRecordItem.has("speech_name") ? modelRecordItem.getString("speech_name") : "";
                                        record.sentenceName1 = modelRecordItem.has("name") ? modelRecordItem.getString("name") : "";
                                        record.sentenceDescription1 = modelRecordItem.has("description") ? modelRecordItem.getString("description") : "";
                                        record.audioUrlM3u8_1 = modelRecordItem.has("audio_url_m3u8") ? modelRecordItem.getString("audio_url_m3u8") : "";
                                        break;
                                    case 1:
                                        record.speechCode2 = modelRecordItem.has("speech_code") ? modelRecordItem.getString("speech_code") : "";
                                        record.speechName2 = modelRecordItem.has("speech_name") ? modelRecordItem.getString("speech_name") : "";
                                        record.sentenceName2 = modelRecordItem.has("name") ? modelRecordItem.getString("name") : "";
                                        record.sentenceDescription2 = modelRecordItem.has("description") ? modelRecordItem.getString("description") : "";
                                        record.audioUrlM3u8_2 = modelRecordItem.has("audio_url_m3u8") ? modelRecordItem.getString("audio_url_m3u8") : "";
                                        break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 句子
                if (model.data.has("lesson_sentence")) {
                    try {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("lesson_sentence");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            for (int i = 0; i < modelRecordArr.length(); i++) {
                                modelRecordItem = (JSONObject) modelRecordArr.get(i);
                                // Only the first lesson sentence is kept. Here a missing
                                // is_collect keeps "N", matching the field default.
                                switch (i) {
                                    case 0:
                                        record.lesson_sentence_name = modelRecordItem.has("name") ? modelRecordItem.getString("name") : "";
                                        record.lesson_sentence_description = modelRecordItem.has("description") ? modelRecordItem.getString("description") : "";
                                        record.lesson_sentence_explanation = modelRecordItem.has("explanation") ? modelRecordItem.getString("explanation") : "";
                                        record.lesson_sentence_lsid = modelRecordItem.has("lsid") ? modelRecordItem.getString("lsid") : "";
                                        record.lesson_sentence_is_collect = modelRecordItem.has("is_collect") ? modelRecordItem.getString("is_collect") : "N";
                                        break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
