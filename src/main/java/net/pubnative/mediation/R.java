package net.pubnative.mediation;

public final class R {
    public static final class color {
        public static final int pubnative_banner_btn_green = 2131558534;
        public static final int pubnative_banner_sponsored_purple = 2131558535;
        public static final int pubnative_black = 2131558536;
        public static final int pubnative_btn_green = 2131558537;
        public static final int pubnative_description = 2131558538;
        public static final int pubnative_infeed_black = 2131558539;
        public static final int pubnative_infeed_btn_green = 2131558540;
        public static final int pubnative_infeed_description = 2131558541;
        public static final int pubnative_infeed_sponsored_background_color = 2131558542;
        public static final int pubnative_infeed_sponsored_text_color = 2131558543;
        public static final int pubnative_infeed_title_color = 2131558544;
        public static final int pubnative_infeed_white = 2131558545;
        public static final int pubnative_interstitial_background = 2131558546;
        public static final int pubnative_interstitial_black = 2131558547;
        public static final int pubnative_interstitial_btn_green = 2131558548;
        public static final int pubnative_interstitial_dark_gray_semitransparent = 2131558549;
        public static final int pubnative_interstitial_shadow_dark = 2131558550;
        public static final int pubnative_interstitial_shadow_normal = 2131558551;
        public static final int pubnative_interstitial_white = 2131558552;
        public static final int pubnative_semitransparent_black = 2131558553;
        public static final int pubnative_shadow_normal = 2131558554;
        public static final int pubnative_title_color = 2131558555;
        public static final int pubnative_white = 2131558556;

        public color() {
        }
    }

    public static final class drawable {
        public static final int play = 2130839531;
        public static final int pubnative_btn_learn_more = 2130839538;
        public static final int pubnative_btn_mute = 2130839539;
        public static final int pubnative_btn_unmute = 2130839540;
        public static final int pubnative_button_cta_default = 2130839541;
        public static final int pubnative_circular_progress = 2130839542;
        public static final int pubnative_cta_button = 2130839543;
        public static final int pubnative_feed_banner_grey_box = 2130839544;
        public static final int pubnative_ic_star_black = 2130839545;
        public static final int pubnative_ic_star_black_holo = 2130839546;
        public static final int pubnative_ic_star_half_black = 2130839547;
        public static final int pubnative_install_button = 2130839548;
        public static final int pubnative_interstitial_dark_grey_box = 2130839549;
        public static final int pubnative_interstitial_logo_bw = 2130839550;
        public static final int pubnative_interstitial_play_store_icon_small = 2130839551;
        public static final int pubnative_logo_bw = 2130839552;
        public static final int pubnative_play_store_icon_small = 2130839553;
        public static final int pubnative_ratingbar_small_material = 2130839554;
        public static final int pubnative_rounded_shape = 2130839555;
        public static final int pubnative_rounded_shape_gray = 2130839556;

        public drawable() {
        }
    }

    public static final class id {
        public static final int banner = 2131690105;
        public static final int btn_cta = 2131690098;
        public static final int count_down = 2131690102;
        public static final int footer = 2131690073;
        public static final int ic_context_icon = 2131689728;
        public static final int ic_icon = 2131690094;
        public static final int ic_standard_banner = 2131690090;
        public static final int iv_banner = 2131690089;
        public static final int loader = 2131690108;
        public static final int loader_progress = 2131690109;
        public static final int loader_text = 2131690110;
        public static final int mute = 2131690103;
        public static final int open = 2131690107;
        public static final int play = 2131690106;
        public static final int player = 2131690077;
        public static final int pn_interstitial_icon = 2131690083;
        public static final int progressBar = 2131689628;
        public static final int pubnative_Feed_banner_loader = 2131690076;
        public static final int pubnative_banner_button = 2131690064;
        public static final int pubnative_banner_description = 2131690066;
        public static final int pubnative_banner_image = 2131690062;
        public static final int pubnative_banner_root_view = 2131690060;
        public static final int pubnative_banner_title = 2131690065;
        public static final int pubnative_banner_view = 2131690061;
        public static final int pubnative_company_logo = 2131690099;
        public static final int pubnative_data = 2131690093;
        public static final int pubnative_feed_banner = 2131690067;
        public static final int pubnative_feed_banner_bannerImage = 2131690072;
        public static final int pubnative_feed_banner_button = 2131690075;
        public static final int pubnative_feed_banner_container = 2131690068;
        public static final int pubnative_feed_banner_description = 2131690074;
        public static final int pubnative_feed_banner_iconImage = 2131690069;
        public static final int pubnative_feed_banner_title = 2131690070;
        public static final int pubnative_infeed_rating = 2131690071;
        public static final int pubnative_interstitial_banner = 2131690086;
        public static final int pubnative_interstitial_company_logo = 2131690079;
        public static final int pubnative_interstitial_container = 2131690078;
        public static final int pubnative_interstitial_cta = 2131690080;
        public static final int pubnative_interstitial_data = 2131690082;
        public static final int pubnative_interstitial_description = 2131690081;
        public static final int pubnative_interstitial_rating = 2131690085;
        public static final int pubnative_interstitial_title = 2131690084;
        public static final int pubnative_text_container = 2131690063;
        public static final int rb_rating = 2131690096;
        public static final int rl_center_container = 2131690100;
        public static final int rl_footer_container = 2131690088;
        public static final int rl_header_container = 2131690087;
        public static final int rl_webview_container = 2131690091;
        public static final int skip = 2131690104;
        public static final int surface = 2131690101;
        public static final int tv_context_text = 2131689729;
        public static final int tv_description = 2131690097;
        public static final int tv_title = 2131690095;
        public static final int view_progress_bar = 2131690111;
        public static final int view_progress_text = 2131690112;
        public static final int wv_standard_banner = 2131690092;

        public id() {
        }
    }

    public static final class layout {
        public static final int content_info_layout = 2130968656;
        public static final int pubnative_banner = 2130968776;
        public static final int pubnative_banner_phone = 2130968777;
        public static final int pubnative_banner_tablet = 2130968778;
        public static final int pubnative_feed_banner = 2130968779;
        public static final int pubnative_feed_video = 2130968780;
        public static final int pubnative_interstitial = 2130968781;
        public static final int pubnative_layout_large = 2130968782;
        public static final int pubnative_layout_medium = 2130968783;
        public static final int pubnative_layout_small = 2130968784;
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

    public static final class style {
        public static final int pubnative_DownloadButtonStyle = 2131362218;
        public static final int pubnative_ShadedTextStyle = 2131362219;
        public static final int pubnative_infeed_description_background = 2131362220;
        public static final int pubnative_interstitial_DailyInfoBox = 2131362221;
        public static final int pubnative_interstitial_DarkShadedTextStyle = 2131362222;
        public static final int pubnative_interstitial_DownloadButtonStyle = 2131362223;
        public static final int pubnative_interstitial_ShadedTextStyle = 2131362224;
        public static final int ratingBarStyle = 2131362225;

        public style() {
        }
    }
}
