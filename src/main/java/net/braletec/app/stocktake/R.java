package net.braletec.app.stocktake;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034177;
        public static int purple_200 = 2131034200;
        public static int purple_500 = 2131034201;
        public static int purple_700 = 2131034202;
        public static int teal_200 = 2131034215;
        public static int teal_700 = 2131034216;
        public static int white = 2131034221;

        private color() {
        }
    }

    public static final class drawable {
        public static int content_copy_24px = 2131165291;
        public static int download_24px = 2131165292;
        public static int export_notes_24px = 2131165293;
        public static int ic_launcher_background = 2131165302;
        public static int ic_launcher_foreground = 2131165303;
        public static int ic_action_collapse = 2131165304;
        public static int ic_action_expand = 2131165305;
        public static int ic_action_undo = 2131165306;
        public static int ic_arrow_back = 2131165307;
        public static int ic_arrow_forward = 2131165308;
        public static int ic_copy = 2131165309;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int click = 2131558400;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_StockTake = 2131689741;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {
        }
    }

    private R() {
    }
}
