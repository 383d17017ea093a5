package com.example.xdownloader;

/** Application resource IDs. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        /** Launcher icon background. */
        public static int ic_launcher_background = 2131034203;

        /** Launcher icon foreground. */
        public static int ic_launcher_foreground = 2131034204;
    }

    public static final class mipmap {
        private mipmap() {}

        /** Application launcher icon. */
        public static int ic_launcher = 2131361792;

        /** Rounded application launcher icon. */
        public static int ic_launcher_round = 2131361793;
    }

    public static final class string {
        private string() {}

        /** Application name. */
        public static int app_name = 2131492867;

        /** Navigation item title for About. */
        public static int nav_about = 2131493001;

        /** Navigation item title for Download. */
        public static int nav_download = 2131493002;

        /** Navigation item title for History. */
        public static int nav_history = 2131493003;

        /** Title for the About screen. */
        public static int title_about = 2131493017;

        /** Title for the History screen. */
        public static int title_history = 2131493018;

        /** Title for the Home screen. */
        public static int title_home = 2131493019;
    }

    public static final class style {
        private style() {}

        /** Application theme. */
        public static int Theme_XDownloader = 2131558446;
    }

    public static final class xml {
        private xml() {}

        /** Backup rules resource. */
        public static int backup_rules = 2131689472;

        /** Data extraction rules resource. */
        public static int data_extraction_rules = 2131689473;

        /** File paths configuration resource. */
        public static int file_paths = 2131689474;
    }
}
