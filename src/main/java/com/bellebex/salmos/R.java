package com.bellebex.salmos;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int webview_salmos = 0x7f020000;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f030000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f010000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
        public static int updates_url = 0x7f040001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f050000;
    }
}
