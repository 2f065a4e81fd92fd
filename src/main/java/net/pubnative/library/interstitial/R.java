package net.pubnative.library.interstitial;

public final class R {
    public static final class color {
        public static final int pubnative_interstitial_background = 2131558546;
        public static final int pubnative_interstitial_black = 2131558547;
        public static final int pubnative_interstitial_btn_green = 2131558548;
        public static final int pubnative_interstitial_dark_gray_semitransparent = 2131558549;
        public static final int pubnative_interstitial_shadow_dark = 2131558550;
        public static final int pubnative_interstitial_shadow_normal = 2131558551;
        public static final int pubnative_interstitial_white = 2131558552;

        public color() {
        }
    }

    public static final class drawable {
        public static final int pubnative_ic_star_black = 2130839545;
        public static final int pubnative_ic_star_black_holo = 2130839546;
        public static final int pubnative_ic_star_half_black = 2130839547;
        public static final int pubnative_interstitial_dark_grey_box = 2130839549;
        public static final int pubnative_interstitial_logo_bw = 2130839550;
        public static final int pubnative_interstitial_play_store_icon_small = 2130839551;
        public static final int pubnative_ratingbar_small_material = 2130839554;

        public drawable() {
        }
    }

    public static final class id {
        public static final int ic_context_icon = 2131689728;
        public static final int pn_interstitial_icon = 2131690083;
        public static final int pubnative_interstitial_banner = 2131690086;
        public static final int pubnative_interstitial_company_logo = 2131690079;
        public static final int pubnative_interstitial_container = 2131690078;
        public static final int pubnative_interstitial_cta = 2131690080;
        public static final int pubnative_interstitial_data = 2131690082;
        public static final int pubnative_interstitial_description = 2131690081;
        public static final int pubnative_interstitial_rating = 2131690085;
        public static final int pubnative_interstitial_title = 2131690084;
        public static final int tv_context_text = 2131689729;

        public id() {
        }
    }

    public static final class layout {
        public static final int content_info_layout = 2130968656;
        public static final int pubnative_interstitial = 2130968781;

        public layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131230785;

        public string() {
        }
    }

    public static final class style {
        public static final int pubnative_interstitial_DailyInfoBox = 2131362221;
        public static final int pubnative_interstitial_DarkShadedTextStyle = 2131362222;
        public static final int pubnative_interstitial_DownloadButtonStyle = 2131362223;
        public static final int pubnative_interstitial_ShadedTextStyle = 2131362224;
        public static final int ratingBarStyle = 2131362225;

        public style() {
        }
    }
}
