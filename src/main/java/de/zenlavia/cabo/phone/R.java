package de.zenlavia.cabo.phone;

public final class R {
    private R() {}

    public static final class color {
        public static int felt = 0x7f020004;
        public static int gold = 0x7f020005;
        public static int gold_light = 0x7f020006;
        public static int ink = 0x7f020007;

        private color() {}
    }

    public static final class drawable {
        public static int moon = 0x7f040006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_art = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class style {
        public static int Theme_CaboPhone = 0x7f0b0008;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0000;

        private xml() {}
    }
}
