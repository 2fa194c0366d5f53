/*
 * Turns a REST response into a flat PageTeacherExplain record for a teacher-explanation page. The
 * constructor reads one key at a time from the response's data object, and each key is a JSON
 * array. Most keys use only the first element, but the audio and image lists use every element and
 * later ones overwrite earlier ones. Each key is parsed in its own try block, so a JSONException
 * in one key is printed and skipped while earlier fields keep their values and later keys are
 * still read. Any field whose key is absent or empty keeps the default set in PageTeacherExplain.
 */
package com.obvoza.zen.ui.model;

import com.obvoza.restapisdk.RestApiModel;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class m_TeacherExplain {
    /**
     * Always non-null after construction, because it is created before any parsing and keeps its
     * defaults when nothing matches.
     */
    public PageTeacherExplain record;

    /**
     * If obj is not a RestApiModel, or its data is null, no parsing happens and record holds only
     * default values; callers get an object either way.
     */
    public m_TeacherExplain(Object obj) {
        this.record = new PageTeacherExplain();

        if (obj instanceof RestApiModel) {
            RestApiModel restApiModel = (RestApiModel) obj;
            if (restApiModel.data != null) {

                // 教材名称
                if (restApiModel.data.has("lesson")) {
                    try {
                        // The explicit cast requires the value to be a JSONArray. Any other type
                        // raises ClassCastException, and that is not a JSONException, so this
                        // catch does not handle it. The same holds for the JSONObject casts below.
                        JSONArray ja = (JSONArray) restApiModel.data.get("lesson");
                        if (ja.length() > 0) {
                            JSONObject je = (JSONObject) ja.get(0);
                            this.record.title = je.has("name") ? je.getString("name") : "";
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
                                // Only the exact string "Y" sets the flag. "N", lowercase "y" or
                                // any other value leaves isCollect false, and nothing here ever
                                // sets it back to false.
                                if (switch_flg.equals("Y")) {
                                    this.record.isCollect = true;
                                }
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 教材音檔連結
                if (restApiModel.data.has("lesson_audio_rt")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("lesson_audio_rt");
                        if (ja.length() > 0) {
                            // Every element is visited, but each one overwrites lessonM3u8, so the
                            // last element decides the result. An element without audio_url_m3u8
                            // resets it to "". For example, [{audio_url_m3u8:"a"},{}] ends as "".
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject je = (JSONObject) ja.get(i);
                                this.record.lessonM3u8 = je.has("audio_url_m3u8") ? je.getString("audio_url_m3u8") : "";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 教材圖檔連結
                if (restApiModel.data.has("lesson_image_list_rt")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("lesson_image_list_rt");
                        if (ja.length() > 0) {
                            JSONObject je = (JSONObject) ja.get(0);
                            this.record.lessonImage = je.has("image_url") ? je.getString("image_url") : "";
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

                // Essay
                if (restApiModel.data.has("lesson_essay")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("lesson_essay");
                        if (ja.length() > 0) {
                            // The array reference itself is stored, not copied. If a later element
                            // throws, lessonEssay is already set while lessonEssayMoveTime holds
                            // only the entries read so far.
                            this.record.lessonEssay = ja;
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject je = (JSONObject) ja.get(i);
                                // A missing time_ch is recorded as -1, so the list stays
                                // index-aligned with lessonEssay. For example, entries with
                                // time_ch 0, none and 12 give [0, -1, 12]. The cast needs an
                                // Integer value; another type raises ClassCastException, which
                                // this catch does not handle.
                                int time_ch = je.has("time_ch") ? (int) je.get("time_ch") : -1;
                                this.record.lessonEssayMoveTime.add(time_ch);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 教材模式
                if (restApiModel.data.has("lesson_mode")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("lesson_mode");
                        if (ja.length() > 0) {
                            JSONObject je = (JSONObject) ja.get(0);
                            // Up to three mode names are taken by position, and any further
                            // elements are ignored. A two-element array leaves lessonModeName3 as
                            // "".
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

                // user_image_list_rt
                if (restApiModel.data.has("user_image_list_rt")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("user_image_list_rt");
                        if (ja.length() > 0) {
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject je = (JSONObject) ja.get(i);
                                String userImageUrlType = je.has("type") ? je.getString("type") : "";
                                // Any type other than "straight", including a missing type read as
                                // "", is stored as the horizontal image. If several entries share
                                // a slot, the last one wins.
                                if (userImageUrlType.equals("straight")) {
                                    this.record.teacherImageStraight = je.has("image_url") ? je.getString("image_url") : "";
                                } else {
                                    this.record.teacherImageHorizontal = je.has("image_url") ? je.getString("image_url") : "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // audio_type
                if (restApiModel.data.has("audio_type")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("audio_type");
                        if (ja.length() > 0) {
                            JSONObject je = (JSONObject) ja.get(0);
                            if (je.has("second")) {
                                // trailTime is set only when "second" exists, and otherwise stays
                                // 0. The cast needs an Integer value.
                                this.record.trailTime = (int) je.get("second");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 購買判斷
                if (restApiModel.data.has("history_user_product")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("history_user_product");
                        if (ja.length() > 0) {
                            JSONObject je = (JSONObject) ja.get(0);
                            if (je.has("switch")) {
                                // The raw switch string is stored without checking it, so any
                                // value the server sends replaces the default "N".
                                this.record.isPurchaseProduct = je.getString("switch");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 超連結
                if (restApiModel.data.has("lesson_link")) {
                    try {
                        JSONArray ja = (JSONArray) restApiModel.data.get("lesson_link");
                        if (ja.length() > 0) {
                            JSONObject je = (JSONObject) ja.get(0);
                            if (je.has("name")) {
                                // name and hyperlink are checked separately, so one can be set
                                // while the other stays "".
                                this.record.hyperlinkName = je.getString("name");
                            }
                            if (je.has("hyperlink")) {
                                this.record.hyperlink = je.getString("hyperlink");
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
     * Defaults give a usable record when the response lacks data: empty strings, empty
     * collections, false for isCollect, 0 for trailTime and "N" for isPurchaseProduct.
     */
    public static class PageTeacherExplain implements Serializable {
        public boolean isCollect = false;
        public String title = "";
        public String lessonImage = "";
        public String teacherImageStraight = "";
        public String teacherImageHorizontal = "";
        public String englishLevelName = "";
        public String lessonModeName1 = "";
        public String lessonModeName2 = "";
        public String lessonModeName3 = "";
        public String lessonM3u8 = "";
        public JSONArray lessonEssay = new JSONArray();
        /**
         * Each value lines up by index with an entry of lessonEssay and holds -1 where that entry
         * had no time_ch.
         */
        public ArrayList<Integer> lessonEssayMoveTime = new ArrayList<>();
        public String isPurchaseProduct = "N";
        public int trailTime = 0;
        public String hyperlinkName = "";
        public String hyperlink = "";

    }
}
