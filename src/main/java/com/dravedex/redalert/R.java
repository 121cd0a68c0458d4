package com.dravedex.redalert;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int background = 0x7f010002;
        public static int surface = 0x7f010003;
        public static int surface_border = 0x7f010004;
        public static int text_primary = 0x7f010006;
        public static int text_secondary = 0x7f010007;
        public static int text_ok = 0x7f010005;
        public static int text_warning = 0x7f010008;
        public static int accent = 0x7f010000;
        public static int accent_pressed = 0x7f010001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f020002;
        public static int card_background = 0x7f020001;
        public static int button_secondary = 0x7f020000;
    }

    public static final class id {
        private id() {}
        public static int warning = 0x7f030011;
        public static int allied_status = 0x7f030001;
        public static int soviet_status = 0x7f03000f;
        public static int data_path = 0x7f030005;
        public static int storage_note = 0x7f030010;
        public static int play = 0x7f03000a;
        public static int busy_label = 0x7f030002;
        public static int progress = 0x7f03000b;
        public static int progress_container = 0x7f03000c;
        public static int progress_text = 0x7f03000d;
        public static int grant_access = 0x7f030006;
        public static int import_allied = 0x7f030008;
        public static int import_soviet = 0x7f030009;
        public static int rescan = 0x7f03000e;
        public static int copy_path = 0x7f030004;
        public static int clear = 0x7f030003;
        public static int help = 0x7f030007;
        public static int about = 0x7f030000;
    }

    public static final class layout {
        private layout() {}
        public static int activity_setup = 0x7f040000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f050003;
        public static int app_subtitle = 0x7f050004;
        public static int ready = 0x7f050015;
        public static int play_needs_data = 0x7f050014;
        public static int legal_notice = 0x7f050011;
        public static int data_heading = 0x7f05000a;
        public static int data_explainer = 0x7f050007;
        public static int allied_data = 0x7f050002;
        public static int soviet_data = 0x7f050018;
        public static int data_folder = 0x7f050008;
        public static int data_folder_note = 0x7f050009;
        public static int storage_private_note = 0x7f050019;
        public static int play = 0x7f050013;
        public static int import_allied = 0x7f05000d;
        public static int import_soviet = 0x7f050010;
        public static int rescan = 0x7f050016;
        public static int copy_path = 0x7f050006;
        public static int grant_access = 0x7f05000b;
        public static int clear_data = 0x7f050005;
        public static int help = 0x7f05000c;
        public static int about = 0x7f050000;
        public static int not_imported = 0x7f050012;
        public static int setup_title = 0x7f050017;
        public static int import_help_title = 0x7f05000f;
        public static int import_help_body = 0x7f05000e;
        public static int about_body = 0x7f050001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f060000;
    }
}
