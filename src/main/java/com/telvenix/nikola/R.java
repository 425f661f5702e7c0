package com.telvenix.nikola;

/**
 * Application resource identifiers.
 */
public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }

    public static final class drawable {
        public static int nikola_icon = 0x7f040006;

        private drawable() {
        }
    }
}
