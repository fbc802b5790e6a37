package com.milavan.silicium;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int cdv_background_color = 2131034155;
        public static int cdv_splashscreen_background = 2131034156;
    }
    public static final class drawable {
        private drawable() {}

        public static int ic_cdv_splashscreen = 2131165300;
        public static int silicium_ic_notif = 2131165315;
        public static int silicium_ic_pause = 2131165316;
        public static int silicium_ic_play = 2131165317;
        public static int silicium_ic_play_dim = 2131165318;
        public static int silicium_ic_stop = 2131165319;
        public static int silicium_ic_stop_dim = 2131165320;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_monochrome = 2131492867;
    }
    public static final class string {
        private string() {}

        public static int activity_name = 2131623963;
        public static int app_name = 2131623965;
        public static int launcher_name = 2131623991;
    }
    public static final class style {
        private style() {}

        public static int Theme_App_SplashScreen = 2131689723;
        public static int Theme_Cordova_App_DayNight = 2131689746;
    }
    public static final class xml {
        private xml() {}

        public static int cdv_core_file_provider_paths = 2131820544;
        public static int config = 2131820546;
        public static int silicium_report_paths = 2131820547;
    }
}
