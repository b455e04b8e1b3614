package io.talbevo.teacher;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int masar_app_icon = 2130968582;
        public static int masar_icon_monochrome = 2130968583;
        public static int tab_chat = 2130968597;
        public static int tab_private_classes = 2130968598;
        public static int tab_settings = 2130968599;
        public static int tab_smart_tests = 2130968600;
        public static int welcome_hero = 2130968601;
    }

    public static final class font {
        private font() {}

        public static int ibm_plex_sans_arabic_bold = 2131034112;
        public static int ibm_plex_sans_arabic_medium = 2131034113;
        public static int ibm_plex_sans_arabic_regular = 2131034114;
        public static int ibm_plex_sans_arabic_semibold = 2131034115;
        public static int monoton_regular = 2131034116;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361795;
    }

    public static final class style {
        private style() {}

        public static int Theme_MASAR = 2131427337;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int update_file_paths = 2131558402;
    }
}
