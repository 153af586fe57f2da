package com.solderel.companion;

public final class R {

    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;
        public static int status_ready = 0x7f0c002f;
        public static int status_needs_access = 0x7f0c002e;
        public static int grant_access = 0x7f0c0027;
        public static int log_hint = 0x7f0c0029;
        public static int clear_log = 0x7f0c0024;
        public static int refresh = 0x7f0c002a;
        public static int log_empty = 0x7f0c0028;
        public static int copy_log = 0x7f0c0026;
        public static int copied = 0x7f0c0025;
        public static int share_log = 0x7f0c002c;

        private string() {
        }
    }
}
