package com.talnotix.magicsdr;

public final class R {
    private R() {}

    public static final class array {
        public static int bundled_libs = 0x7f010000;
        public static int load_local_libs = 0x7f010001;
        public static int qt_libs = 0x7f010002;

        private array() {}
    }

    public static final class drawable {
        public static int ic_cancel = 0x7f05001b;
        public static int ic_close = 0x7f05001c;
        public static int ic_pause = 0x7f05001d;
        public static int ic_play = 0x7f05001e;
        public static int icon = 0x7f05001f;
        public static int notif_icon = 0x7f050020;

        private drawable() {}
    }

    public static final class string {
        public static int bundle_local_qt_libs = 0x7f0a0001;
        public static int fatal_error_msg = 0x7f0a001b;
        public static int static_init_classes = 0x7f0a001c;
        public static int system_libs_prefix = 0x7f0a001e;
        public static int use_local_qt_libs = 0x7f0a001f;

        private string() {}
    }

    public static final class xml {
        public static int filepaths = 0x7f0d0001;
        public static int qtprovider_paths = 0x7f0d0002;
        public static int usb_device_filter = 0x7f0d0003;

        private xml() {}
    }
}
