package com.berwin.cocoadialog;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int cocoa_dialog_action_sheet_enter = 2130772004;
        public static final int cocoa_dialog_action_sheet_exit = 2130772005;

        private anim() {
        }
    }

    public static final class drawable {
        public static final int cocoa_dialog_bottom_left_radius = 2131230826;
        public static final int cocoa_dialog_bottom_radius = 2131230827;
        public static final int cocoa_dialog_bottom_right_radius = 2131230828;
        public static final int cocoa_dialog_corner_radius = 2131230829;
        public static final int cocoa_dialog_edit_text_background = 2131230830;
        public static final int cocoa_dialog_top_radius = 2131230831;

        private drawable() {
        }
    }

    public static final class id {
        public static final int buttonPanel = 2131361912;
        public static final int contentPanel = 2131361965;
        public static final int headPanel = 2131362106;
        public static final int message = 2131362326;
        public static final int panelBorder = 2131362394;
        public static final int title = 2131362583;

        private id() {
        }
    }

    public static final class layout {
        public static final int cocoa_dialog_action_sheet = 2131558432;
        public static final int cocoa_dialog_alert = 2131558433;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886111;

        private string() {
        }
    }

    public static final class style {
        public static final int Animation_CocoaDialog_ActionSheet = 2131951622;

        private style() {
        }
    }
}
