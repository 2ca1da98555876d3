package com.norverio.companion;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int expo_widgets_names = 2130903045;
    }

    public static final class color {
        private color() {}

        public static int colorPrimary             = 2131099702;
        public static int iconBackground           = 2131099814;
        public static int splashscreen_background  = 2131100657;
    }

    public static final class drawable {
        private drawable() {}

        public static int _node_modules_pnpm_reactnavigationelements2945_reactnavigationnative751_reactnative0881_b_6dc24ec6f83bf41f49ec882a06a33e02_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230762;
        public static int _node_modules_pnpm_reactnavigationelements2945_reactnavigationnative751_reactnative0881_b_6dc24ec6f83bf41f49ec882a06a33e02_node_modules_reactnavigation_elements_lib_module_assets_backiconmask     = 2131230763;
        public static int _node_modules_pnpm_reactnavigationelements2945_reactnavigationnative751_reactnative0881_b_6dc24ec6f83bf41f49ec882a06a33e02_node_modules_reactnavigation_elements_lib_module_assets_clearicon     = 2131230764;
        public static int _node_modules_pnpm_reactnavigationelements2945_reactnavigationnative751_reactnative0881_b_6dc24ec6f83bf41f49ec882a06a33e02_node_modules_reactnavigation_elements_lib_module_assets_closeicon     = 2131230765;
        public static int _node_modules_pnpm_reactnavigationelements2945_reactnavigationnative751_reactnative0881_b_6dc24ec6f83bf41f49ec882a06a33e02_node_modules_reactnavigation_elements_lib_module_assets_searchicon    = 2131230766;

        public static int ic_launcher_background   = 2131231011;
        public static int rn_edit_text_material    = 2131231182;
        public static int splashscreen_logo        = 2131231184;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131427402;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher            = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_monochrome = 2131755010;
        public static int ic_launcher_round      = 2131755011;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 2131886084;
    }

    public static final class string {
        private string() {}

        public static int ExpoLocalization_supportsRTL = 2131951617;
        public static int app_name                           = 2131951649;
        public static int expo_runtime_version               = 2131951807;
        public static int expo_splash_screen_resize_mode     = 2131951808;
        public static int gcm_defaultSenderId                = 2131951825;
        public static int google_api_key                     = 2131951832;
        public static int google_app_id                      = 2131951833;
        public static int google_crash_reporting_api_key     = 2131951834;
        public static int google_storage_bucket              = 2131951835;
        public static int needs_you_widget_description       = 2131952050;
        public static int needs_you_widget_display_name      = 2131952051;
        public static int project_id                         = 2131952063;
        public static int react_native_dev_server_ip         = 2131952067;
        public static int share_into_scheme                  = 2131952075;
    }

    public static final class style {
        private style() {}

        public static int AppTheme          = 2132017165;
        public static int Theme_App_SplashScreen = 2132017834;
    }

    public static final class xml {
        private xml() {}

        public static int locales_config                       = 2132148229;
        public static int needs_you_widget_info                = 2132148234;
        public static int network_security_config              = 2132148235;
        public static int pairing_store_backup_rules           = 2132148236;
        public static int pairing_store_data_extraction_rules  = 2132148237;
    }
}
