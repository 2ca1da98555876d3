package com.norverio.background;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_maus_mark              = 2131231016;
    }

    public static final class string {
        private string() {}

        public static int mausbot_always_on_channel = 2131951962;
        public static int mausbot_always_on_channel_description = 2131951963;
        public static int mausbot_always_on_notification_text    = 2131951964;
        public static int mausbot_always_on_notification_title   = 2131951965;
    }
}
