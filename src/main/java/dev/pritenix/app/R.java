package dev.pritenix.app;

public final class R {

    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f050006;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f030004;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0a0001;
        public static int nav_today = 0x7f0a0054;
        public static int nav_history = 0x7f0a0052;
        public static int nav_charts = 0x7f0a0051;
        public static int nav_settings = 0x7f0a0053;
        public static int mode_rate_the_day = 0x7f0a004f;
        public static int mode_note_only = 0x7f0a004e;
        public static int energy = 0x7f0a0012;
        public static int mood = 0x7f0a0050;
        public static int outlook = 0x7f0a0059;
        public static int notes = 0x7f0a0057;
        public static int save = 0x7f0a0060;
        public static int saved = 0x7f0a0061;
        public static int clear = 0x7f0a000a;
        public static int clear_entry_title = 0x7f0a000c;
        public static int clear_entry_message = 0x7f0a000b;
        public static int cancel = 0x7f0a0009;
        public static int ok = 0x7f0a0058;
        public static int settings_reminder_section = 0x7f0a006b;
        public static int settings_reminder_enabled = 0x7f0a0069;
        public static int settings_reminder_time = 0x7f0a006c;
        public static int settings_request_permission = 0x7f0a006d;
        public static int settings_reminder_permission_needed = 0x7f0a006a;
        public static int settings_backup_section = 0x7f0a0068;
        public static int settings_backup_folder = 0x7f0a0064;
        public static int settings_backup_none = 0x7f0a0066;
        public static int settings_backup_pick = 0x7f0a0067;
        public static int settings_backup_export_now = 0x7f0a0063;
        public static int settings_backup_import = 0x7f0a0065;
        public static int reminder_channel_name = 0x7f0a005d;
        public static int reminder_channel_description = 0x7f0a005c;
        public static int reminder_notification_title = 0x7f0a005f;
        public static int reminder_notification_text = 0x7f0a005e;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Trkr = 0x7f0b000a;
    }
}
