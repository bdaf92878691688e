package com.syrilia.chat;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165328;
        public static int ic_notification = 2131165336;
        public static int ic_vip = 2131165339;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_SyriLia = 2131755638;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }
}
