package com.pelnotix.staff;

/**
 * Resource ids of the application package.
 */
public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f030014;
        public static int aq_accent = 0x7f030002;
        public static int aq_teal = 0x7f030004;
        public static int aq_ink = 0x7f030003;
        public static int aq_window_bg = 0x7f030006;
        public static int aq_white = 0x7f030005;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_bg = 0x7f050022;
        public static int ic_launcher_foreground = 0x7f050023;
        public static int splash_mark = 0x7f050034;
        public static int splash_icon = 0x7f050033;
        public static int ic_notification = 0x7f050024;
        public static int splash = 0x7f050032;
        private drawable() {}
    }

    public static final class font {
        public static int inter_regular = 0x7f060002;
        public static int inter_medium = 0x7f060001;
        public static int inter_semibold = 0x7f060003;
        public static int inter_bold = 0x7f060000;
        private font() {}
    }

    public static final class bool {
        public static int aq_light_system_bars = 0x7f020000;
        private bool() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
        private mipmap() {}
    }

    public static final class raw {
        public static int receive = 0x7f0b0001;
        public static int record_start = 0x7f0b0002;
        public static int record_stop = 0x7f0b0003;
        public static int ring_call = 0x7f0b0004;
        public static int sent = 0x7f0b0005;
        public static int tone_chime = 0x7f0b0006;
        public static int tone_ding = 0x7f0b0007;
        public static int tone_drop = 0x7f0b0008;
        public static int tone_pop = 0x7f0b0009;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;
        public static int channel_messages = 0x7f0c000b;
        public static int channel_updates = 0x7f0c000d;
        public static int channel_messages_desc = 0x7f0c000c;
        public static int channel_updates_desc = 0x7f0c000e;
        public static int notif_reply = 0x7f0c006a;
        public static int notif_reply_hint = 0x7f0c006b;
        public static int notif_mark_read = 0x7f0c0069;
        public static int channel_broadcasts = 0x7f0c0009;
        public static int channel_broadcasts_desc = 0x7f0c000a;
        public static int google_api_key = 0x7f0c0028;
        public static int google_app_id = 0x7f0c0029;
        public static int google_crash_reporting_api_key = 0x7f0c002a;
        public static int google_storage_bucket = 0x7f0c002b;
        public static int gcm_defaultSenderId = 0x7f0c0027;
        public static int project_id = 0x7f0c006c;
        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0f0000;
        private xml() {}
    }

    public static final class style {
        public static int Theme_Pelnotix = 0x7f0d000a;
        private style() {}
    }
}
