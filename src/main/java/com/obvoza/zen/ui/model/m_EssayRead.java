/*
 * Builds a PageEssayRead record for an essay lesson from a RestApiModel's JSON data. It reads the
 * title, image, level, audio, essay lines with their times, mode names, teacher photos, trial
 * length, collect and purchase state, and a link. Each section runs only when its key exists and
 * has its own try, so a failure leaves that section partly filled while the rest still parse.
 * Sections write separate fields, so their order changes no result. All parsing happens in the
 * constructor; callers then read record.
 */
package com.obvoza.zen.ui.model;

import com.obvoza.restapisdk.RestApiModel;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class m_EssayRead {
    /**
     * Created at declaration, so record is never null, whatever the constructor receives.
     */
    public PageEssayRead record = new PageEssayRead();

    /**
     * Defaults stand for keys the response lacks: empty strings, an empty essay array and time
     * list, isCollect false, isPurchaseProduct "N" and trailTime 0.
     */
    public static class PageEssayRead implements Serializable {
        public String title = "";
        public String lessonImage = "";
        public String teacherImageStraight = "";
        public String teacherImageHorizontal = "";
        public String englishLevelName = "";
        public String lessonModeName1 = "";
        public String lessonModeName2 = "";
        public String lessonModeName3 = "";
        public String lessonM3u8 = "";
        /**
         * When lesson_essay has items, this is replaced by the very JSONArray held in the response
         * data, not a copy, so changes through either reference show in both.
         */
        public JSONArray lessonEssay = new JSONArray();
        /**
         * Index-aligned with lessonEssay: entry i holds the time of essay line i, or -1 when that
         * line has no time key.
         */
        public ArrayList<Integer> lessonEssayMoveTime = new ArrayList<>();
        public boolean isCollect = false;
        /**
         * Holds the raw switch string from the purchase section, so it carries whatever value the
         * server sends, not only "Y" or "N".
         */
        public String isPurchaseProduct = "N";
        public int trailTime = 0;
        public String hyperlinkName = "";
        public String hyperlink = "";
    }

    /**
     * A non-RestApiModel argument, null, or a model with null data leaves every field at its
     * default.
     */
    public m_EssayRead(Object modelObj) {
        if (modelObj instanceof RestApiModel) {
            RestApiModel model = (RestApiModel) modelObj;
            if (model.data != null) {

                //--- 標題 ---//
                if (model.data.has("lesson")) {
                    try {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("lesson");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            // The loop bound of 1 reads only the first lesson; the length check
                            // above guarantees that element exists.
                            for (int i = 0; i < 1; i++) {
                                modelRecordItem = (JSONObject) modelRecordArr.get(i);

                                record.title = modelRecordItem.has("name") ? modelRecordItem.getString("name") : "";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                //--- 是否已收藏 ---//
                if (model.data.has("history_user_collect_lesson")) {
                    try {
                        // Only the first entry decides the collect state.
                        JSONArray modelRecordArr = (JSONArray) model.data.get("history_user_collect_lesson");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            modelRecordItem = (JSONObject) modelRecordArr.get(0);

                            if (modelRecordItem.has("switch")) {
                                // Only "Y" and "N" change isCollect; any other switch value leaves
                                // it at its default false.
                                switch (modelRecordItem.getString("switch")) {
                                    case "Y":
                                        record.isCollect = true;
                                        break;
                                    case "N":
                                        record.isCollect = false;
                                        break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                //--- 音檔 ---//
                if (model.data.has("lesson_audio_rt")) {
                    try {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("lesson_audio_rt");
                        int modelRecordLen = modelRecordArr.length();

                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            // Each item overwrites lessonM3u8, so the last audio entry's URL is
                            // kept; with items A then B, lessonM3u8 ends as B's URL.
                            for (int i = 0; i < modelRecordArr.length(); i++) {
                                modelRecordItem = (JSONObject) modelRecordArr.get(i);
                                record.lessonM3u8 = modelRecordItem.has("audio_url_m3u8") ? modelRecordItem.getString("audio_url_m3u8") : "";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                //--- 照片 ---//
                if (model.data.has("lesson_image_list_rt")) {
                    try {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("lesson_image_list_rt");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            // Only the first image is used.
                            for (int i = 0; i < 1; i++) {
                                modelRecordItem = (JSONObject) modelRecordArr.get(i);

                                record.lessonImage = modelRecordItem.has("image_url") ? modelRecordItem.getString("image_url") : "";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                //--- 等級 ---//
                if (model.data.has("english_level")) {
                    try {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("english_level");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            // Only the first level name is read.
                            for (int i = 0; i < 1; i++) {
                                modelRecordItem = (JSONObject) modelRecordArr.get(i);

                                record.englishLevelName = modelRecordItem.has("name") ? modelRecordItem.getString("name") : "";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //--- 文章 ---//
                if (model.data.has("lesson_essay")) {
                    try {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("lesson_essay");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            record.lessonEssay = modelRecordArr;

                            // Times are appended, so the list grows by one per line. If an element
                            // throws midway, lessonEssay is already assigned but the time list is
                            // shorter, and later lines have no time entry.
                            for (int i = 0; i < modelRecordArr.length(); i++) {
                                modelRecordItem = (JSONObject) modelRecordArr.get(i);

                                record.lessonEssayMoveTime.add(modelRecordItem.has("time") ?
                                        (int) modelRecordItem.get("time") : -1);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //--- 課程模式名稱 ---//
                if (model.data.has("lesson_mode")) {
                    try {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("lesson_mode");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            modelRecordItem = (JSONObject) modelRecordArr.get(0);

                            record.lessonModeName1 = modelRecordItem.has("name") ? modelRecordItem.getString("name") : "";
                        }

                        // Up to three mode names fill by position, each under its own guard. A
                        // two-item array sets names 1 and 2 and leaves name 3 empty, and a fourth
                        // item is ignored.
                        if (modelRecordLen > 1) {
                            JSONObject modelRecordItem;
                            modelRecordItem = (JSONObject) modelRecordArr.get(1);

                            record.lessonModeName2 = modelRecordItem.has("name") ? modelRecordItem.getString("name") : "";
                        }

                        if (modelRecordLen > 2) {
                            JSONObject modelRecordItem;
                            modelRecordItem = (JSONObject) modelRecordArr.get(2);

                            record.lessonModeName3 = modelRecordItem.has("name") ? modelRecordItem.getString("name") : "";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //--- 老師照片 ---//
                if (model.data.has("user_image_list_rt")) {
                    try {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("user_image_list_rt");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            for (int i = 0; i < modelRecordArr.length(); i++) {
                                modelRecordItem = (JSONObject) modelRecordArr.get(i);
                                // Anything other than exactly "straight", a missing type included,
                                // goes to the horizontal field. With types "straight" and
                                // "square", the second URL lands in teacherImageHorizontal. If
                                // several entries go to the same field, the last one wins.
                                String type = modelRecordItem.has("type") ? modelRecordItem.getString("type") : "";
                                if (type.equals("straight")) {
                                    record.teacherImageStraight = modelRecordItem.has("image_url") ? modelRecordItem.getString("image_url") : "";
                                } else {
                                    record.teacherImageHorizontal = modelRecordItem.has("image_url") ? modelRecordItem.getString("image_url") : "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //--- 試聽時長 ---//
                if (model.data.has("audio_type")) {
                    try {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("audio_type");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            modelRecordItem = (JSONObject) modelRecordArr.get(0);

                            // Only the first entry is read, and trailTime stays 0 when it has no
                            // second key.
                            if (modelRecordItem.has("second")) {
                                record.trailTime = (int) modelRecordItem.get("second");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                //--- 是否有購買產品 ---//
                if (model.data.has("history_user_product")) {
                    try {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("history_user_product");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            modelRecordItem = (JSONObject) modelRecordArr.get(0);

                            if (modelRecordItem.has("switch")) {
                                // Copied as given: a switch of "Y" is stored as "Y", and an absent
                                // switch keeps "N".
                                record.isPurchaseProduct = modelRecordItem.getString("switch");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                if (model.data.has("lesson_link")) {
                    try {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("lesson_link");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            // Only the first link is read; name and hyperlink are each optional,
                            // so either can stay empty while the other is set.
                            modelRecordItem = (JSONObject) modelRecordArr.get(0);
                            if (modelRecordItem.has("name")) {
                                record.hyperlinkName = modelRecordItem.getString("name");
                            }
                            if (modelRecordItem.has("hyperlink")) {
                                record.hyperlink = modelRecordItem.getString("hyperlink");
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
