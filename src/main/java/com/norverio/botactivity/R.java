package com.norverio.botactivity;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int bot_activity_channel_description = 2131951651;
        public static int bot_activity_channel_name        = 2131951652;
    }
}
