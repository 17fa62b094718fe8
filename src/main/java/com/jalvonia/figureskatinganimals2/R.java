package com.jalvonia.figureskatinganimals2;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static int ad_height = 2131165267;
        public static int margin = 2131165416;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int icon = 2131231091;

        private drawable() {
        }
    }

    public static final class integer {
        public static int google_play_services_version = 2131427336;

        private integer() {
        }
    }

    public static final class string {
        public static int app_name = 2131820629;
        public static int close = 2131820644;
        public static int finish_dialog_button_no = 2131820740;
        public static int finish_dialog_button_yes = 2131820741;
        public static int finish_dialog_msg = 2131820742;
        public static int finish_dialog_title = 2131820743;

        private string() {
        }
    }

    public static final class xml {
        public static int filepaths = 2132017153;
        public static int network_security_config = 2132017155;

        private xml() {
        }
    }
}
