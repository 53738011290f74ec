package com.norsadex.minigrocery;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int menu_backup = 2131165298;

        public static int menu_cart = 2131165299;

        public static int menu_chevron = 2131165300;

        public static int menu_history = 2131165301;

        public static int menu_inventory = 2131165302;

        public static int menu_printer = 2131165303;

        public static int pos_launcher_foreground = 2131165317;

        public static int zyou_software_logo = 2131165321;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }
}
