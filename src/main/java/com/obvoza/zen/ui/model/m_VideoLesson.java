/*
 * Turns a REST response into a flat PageVideoLesson record for a video lesson page. The
 * constructor checks the response's data object key by key, and each value is a JSON array. Most
 * keys use only the first element, the video link uses the last element, and the essay, word and
 * sentence arrays are kept whole. Each key has its own try block, so a JSONException is printed
 * and that key is skipped while the others are still parsed. Missing or empty keys leave the
 * defaults of PageVideoLesson.
 */
package com.obvoza.zen.ui.model;

import com.obvoza.restapisdk.RestApiModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class m_VideoLesson {
    public PageVideoLesson record;

    /**
     * If obj is not a RestApiModel, or its data is null, the record keeps every default and no
     * exception is thrown.
     */
    public m_VideoLesson(Object obj) {
        this.record = new PageVideoLesson();

        if (obj instanceof RestApiModel) {
            RestApiModel restApiModel = (RestApiModel) obj;
            if (restApiModel.data != null) {

                // 教材名稱及簡介
                if (restApiModel.data.has("lesson")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("lesson");
                        if (ja.length() > 0) {
                            JSONObject je = (JSONObject) ja.get(0);
                            this.record.title = je.has("name") ? je.getString("name") : "";
                            // Name and description come only from the first lesson element, and
                            // the description is stored in oneForAll.
                            this.record.oneForAll = je.has("description") ? je.getString("description") : "";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 教材程度
                if (restApiModel.data.has("english_level")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("english_level");
                        if (ja.length() > 0) {
                            JSONObject je = (JSONObject) ja.get(0);
                            this.record.englishLevelName = je.has("name") ? je.getString("name") : "";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 教材模式
                if (restApiModel.data.has("lesson_mode")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("lesson_mode");
                        // Names are taken by position from the first three elements, and extra
                        // elements are ignored. A one-element array leaves lessonModeName2 and
                        // lessonModeName3 as "".
                        if (ja.length() > 0) {
                            JSONObject je = (JSONObject) ja.get(0);
                            this.record.lessonModeName1 = je.has("name") ? je.getString("name") : "";
                        }

                        if (ja.length() > 1) {
                            JSONObject je = (JSONObject) ja.get(1);
                            this.record.lessonModeName2 = je.has("name") ? je.getString("name") : "";
                        }

                        if (ja.length() > 2) {
                            JSONObject je = (JSONObject) ja.get(2);
                            this.record.lessonModeName3 = je.has("name") ? je.getString("name") : "";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 教材影片連結
                if (restApiModel.data.has("lesson_video_rt")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("lesson_video_rt");
                        if (ja.length() > 0) {
                            // The key read inside lesson_video_rt is audio_url_m3u8. Each element
                            // overwrites lessonM3u8, so the last element decides it, and a last
                            // element without that key leaves "".
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject je = (JSONObject) ja.get(i);
                                this.record.lessonM3u8 = je.has("audio_url_m3u8") ? je.getString("audio_url_m3u8") : "";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Essay
                if (restApiModel.data.has("lesson_essay")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("lesson_essay");
                        if (ja.length() > 0) {
                            // The array reference is stored directly. The loop then builds a list
                            // of times in the same index order, with -1 for entries that lack
                            // time_ch. The int cast needs an Integer value; another type raises
                            // ClassCastException, which is not caught here.
                            this.record.lessonEssay = ja;
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject je = (JSONObject) ja.get(i);
                                int time_ch = je.has("time_ch") ? (int) je.get("time_ch") : -1;
                                this.record.lessonEssayMoveTime.add(time_ch);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Word
                if (restApiModel.data.has("lesson_word")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("lesson_word");
                        if (ja.length() > 0) {
                            // Stored only when non-empty. An empty array from the server leaves
                            // the default empty array, which looks the same to readers.
                            this.record.lessonWord = ja;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Sentence
                if (restApiModel.data.has("lesson_sentence")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("lesson_sentence");
                        if (ja.length() > 0) {
                            this.record.lessonSentence = ja;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 教材收藏
                if (restApiModel.data.has("history_user_collect_lesson")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("history_user_collect_lesson");
                        if (ja.length() > 0) {
                            JSONObject je = (JSONObject) ja.get(0);
                            if (je.has("switch")) {
                                String switch_flg = je.getString("switch");
                                // Only exactly "Y" marks the lesson as collected. Other values
                                // leave isCollect false.
                                if (switch_flg.equals("Y")) {
                                    this.record.isCollect = true;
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


    /**
     * Default empty strings and arrays let the page read every field without null checks, even
     * when the response had no data. Unlike PageTeacherExplain, this class does not implement
     * Serializable.
     */
    public static class PageVideoLesson {
        public String title = "";
        public String oneForAll = "";
        public String englishLevelName = "";
        public String lessonModeName1 = "";
        public String lessonModeName2 = "";
        public String lessonModeName3 = "";
        public String lessonM3u8 = "";
        public JSONArray lessonEssay = new JSONArray();
        /**
         * Each value matches lessonEssay by index, and -1 marks an entry without time_ch.
         */
        public ArrayList<Integer> lessonEssayMoveTime = new ArrayList<>();
        public JSONArray lessonWord = new JSONArray();
        public JSONArray lessonSentence = new JSONArray();
        public boolean isCollect = false;

    }


}
