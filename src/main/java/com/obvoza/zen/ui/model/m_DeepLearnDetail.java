/*
 * Parses a RestApiModel's JSON data into one PageTeacherExplain record for a product page. The
 * record holds the product itself, teacher photos, up to four related products, whether the user
 * bought it, and an Android product number. Sections run in a fixed order inside a single try, so
 * a JSONException in any of them ends parsing there. Sections before the failure keep their
 * values, and all later ones stay at defaults. Each section runs only when its key is present, and
 * all work is done in the constructor.
 */
package com.obvoza.zen.ui.model;

import com.obvoza.restapisdk.RestApiModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class m_DeepLearnDetail {

    /**
     * Always present, so callers can read fields without a null check even after a failed parse.
     */
    public PageTeacherExplain record = new PageTeacherExplain();

    /**
     * String fields start empty and isBuy starts false; each is overwritten only when its key is
     * found. The numbered linkProduct fields are four fixed slots for related products, filled by
     * array position.
     */
    public static class PageTeacherExplain {
        public String ptid = "";
        public String audio_url_m3u8 = "";
        public String ptmid = "";
        public String imageUrl = "";
        public String image = "";
        public String name = "";
        public String productModeName = "";
        public String description = "";
        public String lessons = "";
        public String minutes = "";
        public String price = "";
        public String rightsDescription = "";
        public String linkProductPtid1 = "";
        public String linkProduct1 = "";
        public String linkProductImage1 = "";
        public String linkProductPtid2 = "";
        public String linkProduct2 = "";
        public String linkProductImage2 = "";
        public String linkProductPtid3 = "";
        public String linkProduct3 = "";
        public String linkProductImage3 = "";
        public String linkProductPtid4 = "";
        public String linkProduct4 = "";
        public String linkProductImage4 = "";
        public String teacherImageStraight = "";
        public String teacherImageHorizontal = "";
        public boolean isBuy = false;
        public String product_number = "";
    }

    /**
     * A non-RestApiModel argument, null, or a model with null data leaves every field at its
     * default.
     */
    public m_DeepLearnDetail(Object modelObj) {

        if (modelObj instanceof RestApiModel) {
            RestApiModel model = (RestApiModel) modelObj;
            if (model.data != null) {

                // One try covers every section, so the order below matters: if, say, the teacher
                // section throws, related products, purchase state and product number are never
                // read.
                try {
                    //--- 產品內容 ---//
                    if (model.data.has("product")) {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("product");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            // Only the first product is used; any further items in the array are
                            // ignored.
                            modelRecordItem = (JSONObject) modelRecordArr.get(0);
                            record.ptid = modelRecordItem.has("ptid") ? modelRecordItem.getString("ptid") : "";
                            record.imageUrl = modelRecordItem.has("image_url") ? modelRecordItem.getString("image_url") : "";
                            record.image = modelRecordItem.has("image") ? modelRecordItem.getString("image") : "";
                            record.name = modelRecordItem.has("name") ? modelRecordItem.getString("name") : "";
                            record.productModeName = modelRecordItem.has("product_mode_name") ? modelRecordItem.getString("product_mode_name") : "";
                            record.description = modelRecordItem.has("description") ? modelRecordItem.getString("description") : "";
                            record.lessons = modelRecordItem.has("lessons") ? modelRecordItem.getString("lessons") : "";
                            record.minutes = modelRecordItem.has("minutes") ? modelRecordItem.getString("minutes") : "";
                            record.price = modelRecordItem.has("price") ? modelRecordItem.getString("price") : "";
                            record.rightsDescription = modelRecordItem.has("rights_description") ? modelRecordItem.getString("rights_description") : "";
                            record.audio_url_m3u8 = modelRecordItem.has("audio_url_m3u8") ? modelRecordItem.getString("audio_url_m3u8") : "";
                        }
                    }


                    //--- 老師照片 ---//
                    if (model.data.has("teacher")) {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("teacher");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            // Only the first teacher is used, and its image list is optional;
                            // without it both teacher image fields stay empty.
                            modelRecordItem = (JSONObject) modelRecordArr.get(0);

                            JSONArray teacherPhotoArr = modelRecordItem.has("teacher_image_list") ?
                                    (JSONArray) modelRecordItem.get("teacher_image_list") : null;
                            if (teacherPhotoArr != null && teacherPhotoArr.length() > 0) {
                                for (int j = 0; j < teacherPhotoArr.length(); j++) {
                                    // The variable is reused for each image entry, since the
                                    // teacher object is not needed past this point.
                                    modelRecordItem = (JSONObject) teacherPhotoArr.get(j);

                                    if (modelRecordItem.has("type")) {
                                        // Each image is tested against both types, and a later
                                        // match replaces an earlier one: with two straight images,
                                        // teacherImageStraight ends as the second URL. Entries of
                                        // other types, or without image_url, change nothing.
                                        if (modelRecordItem.getString("type").equals("straight") &&
                                                modelRecordItem.has("image_url")) {
                                            record.teacherImageStraight = modelRecordItem.getString("image_url");
                                        }
                                    }

                                    if (modelRecordItem.has("type")) {
                                        if (modelRecordItem.getString("type").equals("horizontal") &&
                                                modelRecordItem.has("image_url")) {
                                            record.teacherImageHorizontal = modelRecordItem.getString("image_url");
                                        }
                                    }
                                }
                            }
                        }
                    }


                    //--- 相關產品 ---//
                    if (model.data.has("product_link_rt")) {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("product_link_rt");
                        int modelRecordLen = modelRecordArr.length();
                        if (modelRecordLen > 0) {
                            JSONObject modelRecordItem;
                            for (int i = 0; i < modelRecordArr.length(); i++) {
                                modelRecordItem = (JSONObject) modelRecordArr.get(i);
                                // Position decides the slot: index 0 fills slot 1, up through
                                // index 3 for slot 4, and a fifth item or beyond is ignored. ptmid
                                // is taken only from the first related product.
                                switch (i) {
                                    case 0:
                                        record.ptmid = modelRecordItem.has("ptmid") ? modelRecordItem.getString("ptmid") : "";
                                        record.linkProductPtid1 = modelRecordItem.has("ptid") ? modelRecordItem.getString("ptid") : "";
                                        record.linkProduct1 = modelRecordItem.has("name") ? modelRecordItem.getString("name") : "";
                                        record.linkProductImage1 = modelRecordItem.has("image_url") ? modelRecordItem.getString("image_url") : "";
                                        break;
                                    case 1:
                                        record.linkProductPtid2 = modelRecordItem.has("ptid") ? modelRecordItem.getString("ptid") : "";
                                        record.linkProduct2 = modelRecordItem.has("name") ? modelRecordItem.getString("name") : "";
                                        record.linkProductImage2 = modelRecordItem.has("image_url") ? modelRecordItem.getString("image_url") : "";
                                        break;
                                    case 2:
                                        record.linkProductPtid3 = modelRecordItem.has("ptid") ? modelRecordItem.getString("ptid") : "";
                                        record.linkProduct3 = modelRecordItem.has("name") ? modelRecordItem.getString("name") : "";
                                        record.linkProductImage3 = modelRecordItem.has("image_url") ? modelRecordItem.getString("image_url") : "";
                                        break;
                                    case 3:
                                        record.linkProductPtid4 = modelRecordItem.has("ptid") ? modelRecordItem.getString("ptid") : "";
                                        record.linkProduct4 = modelRecordItem.has("name") ? modelRecordItem.getString("name") : "";
                                        record.linkProductImage4 = modelRecordItem.has("image_url") ? modelRecordItem.getString("image_url") : "";
                                        break;
                                }
                            }
                        }
                    }

                    //--- 是否已購買該產品 ---//
                    if (model.data.has("history_user_product")) {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("history_user_product");
                        if (modelRecordArr.length() > 0) {
                            JSONObject modelRecordItem = (JSONObject) modelRecordArr.get(0);
                            if (modelRecordItem.has("switch")) {
                                if (modelRecordItem.getString("switch").equals("Y")) {
                                    record.isBuy = true;
                                }
                            }
                        }
                    }

                    // Of the entries whose device is "android", the last one sets product_number.
                    // That key is read without a has check, so an entry lacking it throws into the
                    // catch below. Because this is the last section, all earlier fields are kept.
                    if (model.data.has("product_number_rt")) {
                        JSONArray modelRecordArr = (JSONArray) model.data.get("product_number_rt");
                        if (modelRecordArr.length() > 0) {
                            for (int i = 0; i < modelRecordArr.length(); i++) {
                                JSONObject modelRecordItem = (JSONObject) modelRecordArr.get(i);
                                if (modelRecordItem.has("device")) {
                                    if (modelRecordItem.getString("device").equals("android")) {
                                        record.product_number = modelRecordItem.getString("product_number");
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // The error is printed and the constructor returns normally with a partly
                    // filled record.
                    e.printStackTrace();
                }
            }
        }
    }
}
