package pl.meldenor.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_advisor = 0x7f010000;
    }

    public static final class style {
        private style() {}
        public static int Theme_MeldeNor = 0x7f020000;
    }

    public static final class xml {
        private xml() {}
        public static int game_touch_service = 0x7f030000;
    }
}
