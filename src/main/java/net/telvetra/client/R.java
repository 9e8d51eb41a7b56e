package net.telvetra.client;

public final class R {
    private R() {
    }

    public static final class color {
        public static int splash_background = 0x7f06005d;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_cart_white = 0x7f080074;
        public static int ic_char_slot_lock = 0x7f080075;
        public static int ic_stat_notify = 0x7f080079;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;
        public static int map_session_channel = 0x7f0e0044;
        public static int map_session_channel_desc = 0x7f0e0045;
        public static int map_session_notification = 0x7f0e0046;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TelveTra = 0x7f0f010a;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;

        private xml() {
        }
    }
}
