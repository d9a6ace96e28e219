package pro.emptyprojects.globetrip;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 2131034145;
        public static int icon_bg = 2131034175;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_fg = 2131165292;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class style {
        private style() {}

        public static int Theme_Globetrip = 2131624202;
    }
}
