package ru.melveza.standalone;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int alga_push_channel = 0x7f0a0000;
        public static int gcm_defaultSenderId = 0x7f0a0014;
        public static int google_api_key = 0x7f0a0015;
        public static int google_app_id = 0x7f0a0016;
        public static int project_id = 0x7f0a0017;

        private string() {}
    }

    public static final class drawable {
        public static int alga_launcher_background = 0x7f040000;
        public static int alga_launcher_foreground = 0x7f040001;
        public static int alga_notification = 0x7f040002;

        private drawable() {}
    }

    public static final class xml {
        public static int update_paths = 0x7f0d0000;

        private xml() {}
    }
}
