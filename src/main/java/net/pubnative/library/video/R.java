package net.pubnative.library.video;

public final class R {
    public static final class drawable {
        public static final int play = 2130839531;
        public static final int pubnative_btn_learn_more = 2130839538;
        public static final int pubnative_btn_mute = 2130839539;
        public static final int pubnative_btn_unmute = 2130839540;
        public static final int pubnative_circular_progress = 2130839542;
        public static final int pubnative_rounded_shape = 2130839555;
        public static final int pubnative_rounded_shape_gray = 2130839556;

        public drawable() {
        }
    }

    public static final class id {
        public static final int banner = 2131690105;
        public static final int count_down = 2131690102;
        public static final int ic_context_icon = 2131689728;
        public static final int loader = 2131690108;
        public static final int loader_progress = 2131690109;
        public static final int loader_text = 2131690110;
        public static final int mute = 2131690103;
        public static final int open = 2131690107;
        public static final int play = 2131690106;
        public static final int player = 2131690077;
        public static final int skip = 2131690104;
        public static final int surface = 2131690101;
        public static final int tv_context_text = 2131689729;
        public static final int view_progress_bar = 2131690111;
        public static final int view_progress_text = 2131690112;

        public id() {
        }
    }

    public static final class layout {
        public static final int content_info_layout = 2130968656;
        public static final int pubnative_player = 2130968785;
        public static final int pubnative_player_count_down = 2130968786;
        public static final int pubnative_video = 2130968787;

        public layout() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131230779;
        public static final int app_name = 2131230785;

        public string() {
        }
    }
}
