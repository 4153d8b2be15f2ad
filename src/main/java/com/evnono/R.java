package com.evnono;

public final class R {
    private R() {}

    public static final class drawable {
        public static int node_modules_reactnativepaper_src_assets_backchevron = 0x7f070074;
        public static int rn_edit_text_material = 0x7f070086;
        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f090005;
        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class raw {
        public static int keep = 0x7f0d0001;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001d;
        public static int gcm_defaultSenderId = 0x7f0e005d;
        public static int google_api_key = 0x7f0e005e;
        public static int google_app_id = 0x7f0e005f;
        public static int google_crash_reporting_api_key = 0x7f0e0060;
        public static int google_storage_bucket = 0x7f0e0061;
        public static int project_id = 0x7f0e006a;
        public static int react_native_dev_server_ip = 0x7f0e006c;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0007;
        private style() {}
    }
}
