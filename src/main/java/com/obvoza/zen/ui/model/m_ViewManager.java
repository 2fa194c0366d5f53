/*
 * Groups three Serializable value holders used to pass view and alert settings as plain objects.
 * m_ViewData carries a parent name, sbid, an animation string and a JSON payload, and may also
 * hold an Activity that is set only afterwards. The two alert classes hold fixed title, message,
 * button label and event strings. Those strings are set once in the constructor and have no
 * setters.
 */
package com.obvoza.zen.ui.model;

import android.app.Activity;

import java.io.Serializable;

import org.json.JSONObject;

public class m_ViewManager {

    public static class m_ViewData implements Serializable {
        private String parentName;
        private String sbid;
        private String animation;
        private JSONObject data;
        /**
         * Starts as null and is never set by the constructor. It stays null until setActivity is
         * called, so callers of getActivity must handle null.
         */
        private Activity activity = null;

        /**
         * Stores the given values as they are, with no null checks. Any of them may be null if the
         * caller passes null.
         */
        public m_ViewData(String parentName, String sbid, String animation, JSONObject data) {
            this.parentName = parentName;
            this.sbid = sbid;
            this.animation = animation;
            this.data = data;
        }

        public String getAnimation() {
            return animation;
        }

        /**
         * Returns the stored reference itself, so changes made to the returned JSONObject show
         * through this holder.
         */
        public JSONObject getData() {
            return data;
        }

        public String getParentName() {
            return parentName;
        }

        public String getSbid() {
            return sbid;
        }

        public Activity getActivity() {
            return activity;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public void setAnimation(String animation) {
            this.animation = animation;
        }

        public void setData(JSONObject data) {
            this.data = data;
        }

        public void setParentName(String parentName) {
            this.parentName = parentName;
        }

        public void setSbid(String sbid) {
            this.sbid = sbid;
        }
    }

    /**
     * Each side has a button label and an event string. There are no setters, so the values are
     * fixed once constructed.
     */
    public static class m_ConfirmAlertData implements Serializable {
        private String title;
        private String msg;
        private String leftBtnName;
        private String rightBtnName;
        private String leftEvent;
        private String rightEvent;

        public m_ConfirmAlertData(String title, String msg, String leftBtnName, String rightBtnName, String leftEvent, String rightEvent) {
            this.title = title;
            this.msg = msg;
            this.leftBtnName = leftBtnName;
            this.rightBtnName = rightBtnName;
            this.leftEvent = leftEvent;
            this.rightEvent = rightEvent;
        }

        public String getLeftBtnName() {
            return leftBtnName;
        }

        public String getLeftEvent() {
            return leftEvent;
        }

        public String getMsg() {
            return msg;
        }

        public String getRightBtnName() {
            return rightBtnName;
        }

        public String getRightEvent() {
            return rightEvent;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Single-button variant: one label and one event string, fixed at construction.
     */
    public static class m_SingleAlertData implements Serializable {
        private String title;
        private String msg;
        private String btnName;
        private String event;

        public m_SingleAlertData(String title, String msg, String btnName, String event) {
            this.title = title;
            this.msg = msg;
            this.btnName = btnName;
            this.event = event;
        }

        public String getBtnName() {
            return btnName;
        }

        public String getEvent() {
            return event;
        }

        public String getMsg() {
            return msg;
        }

        public String getTitle() {
            return title;
        }
    }
}
