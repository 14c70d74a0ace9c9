package prod.app_jkscus1.com;

public final class R {
    private R() {}

    public static final class drawable {
        public static int anim = 0x7f08007a;
        public static int back = 0x7f08007d;
        public static int load = 0x7f0800cf;

        private drawable() {}
    }

    public static final class id {
        public static int main = 0x7f0900ff;
        public static int mainView = 0x7f090100;
        public static int progressBar = 0x7f090171;

        private id() {}
    }

    public static final class layout {
        public static int activity_layout = 0x7f0c001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {}
    }

    public static final class string {
        public static int analytics_adjust_app_token = 0x7f11001c;
        public static int analytics_adjust_environment = 0x7f11001d;
        public static int analytics_appsflyer_dev_key = 0x7f11001e;
        public static int app_name = 0x7f110022;
        public static int default_web_client_id = 0x7f110062;
        public static int facebook_app_id = 0x7f11006c;
        public static int facebook_client_token = 0x7f11006d;
        public static int fb_login_protocol_scheme = 0x7f110071;
        public static int gcm_defaultSenderId = 0x7f11007b;
        public static int google_api_key = 0x7f110080;
        public static int google_app_id = 0x7f110081;
        public static int google_crash_reporting_api_key = 0x7f110082;
        public static int google_storage_bucket = 0x7f110083;
        public static int project_id = 0x7f1100f8;

        private string() {}
    }

    public static final class style {
        public static int BaseUnityTheme = 0x7f12011f;
        public static int LaunchTheme = 0x7f120125;

        private style() {}
    }

    public static final class xml {
        public static int share_file_paths = 0x7f140004;

        private xml() {}
    }

}
