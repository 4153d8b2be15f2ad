package com.lanranix.mivevia;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131034173;
        public static int colorPrimary = 2131034174;
        public static int colorPrimaryDark = 2131034175;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131623965;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689479;

        private style() {
        }
    }
}
