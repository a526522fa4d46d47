package com.zalvovan.channelconnect;

public final class R {
    public static final class attr {
        /**
         * adView에 적용할 광고 사이즈를 나타내는 XML 키.
         */
        public static final int adSize = 2130837538;
        /**
         * adView에 적용할 여러 광고 사이즈를 나타내는 XML 키.
         */
        public static final int adSizes = 2130837539;
        /**
         * adView에 적용할 adUnitID를 나타내는 XML 키.
         */
        public static final int adUnitId = 2130837540;
        /**
         * 버튼 크기 코드에 대한 XML 키입니다.
         */
        public static final int buttonSize = 2130837570;
        public static final int circleCrop = 2130837583;
        /**
         * 버튼 표시 색상에 대한 XML 키입니다.
         */
        public static final int colorScheme = 2130837598;
        public static final int imageAspectRatio = 2130837669;
        public static final int imageAspectRatioAdjust = 2130837670;
        /**
         * 버튼과 함께 요청할 범위 URI에 대한 XML 키입니다.
         */
        public static final int scopeUris = 2130837719;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2130968635;
        public static final int common_google_signin_btn_text_dark_default = 2130968636;
        public static final int common_google_signin_btn_text_dark_disabled = 2130968637;
        public static final int common_google_signin_btn_text_dark_focused = 2130968638;
        public static final int common_google_signin_btn_text_dark_pressed = 2130968639;
        public static final int common_google_signin_btn_text_light = 2130968640;
        public static final int common_google_signin_btn_text_light_default = 2130968641;
        public static final int common_google_signin_btn_text_light_disabled = 2130968642;
        public static final int common_google_signin_btn_text_light_focused = 2130968643;
        public static final int common_google_signin_btn_text_light_pressed = 2130968644;
    }

    public static final class dimen {
        public static final int nm_channel_connect_controller_height = 2131034238;
        public static final int nm_channel_connect_dimmed_gnb_button_height = 2131034239;
        public static final int nm_channel_connect_dimmed_gnb_button_width = 2131034240;
        public static final int nm_channel_connect_dimmed_gnb_height = 2131034241;
        public static final int nm_channel_connect_gnb_button_height = 2131034242;
        public static final int nm_channel_connect_gnb_button_width = 2131034243;
        public static final int nm_channel_connect_gnb_height = 2131034244;
        public static final int nm_channel_connect_progressbar_height = 2131034245;
        public static final int uiview_gnb_height = 2131034385;
        public static final int uiview_gnb_left_button_width = 2131034386;
        public static final int uiview_gnb_right_button_width = 2131034387;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131099754;
        public static final int common_google_signin_btn_icon_dark = 2131099755;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099756;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099757;
        public static final int common_google_signin_btn_icon_light = 2131099760;
        public static final int common_google_signin_btn_icon_light_focused = 2131099761;
        public static final int common_google_signin_btn_icon_light_normal = 2131099762;
        public static final int common_google_signin_btn_text_dark = 2131099764;
        public static final int common_google_signin_btn_text_dark_focused = 2131099765;
        public static final int common_google_signin_btn_text_dark_normal = 2131099766;
        public static final int common_google_signin_btn_text_light = 2131099769;
        public static final int common_google_signin_btn_text_light_focused = 2131099770;
        public static final int common_google_signin_btn_text_light_normal = 2131099771;
        public static final int ic_plusone_medium_off_client = 2131099776;
        public static final int ic_plusone_small_off_client = 2131099777;
        public static final int ic_plusone_standard_off_client = 2131099778;
        public static final int ic_plusone_tall_off_client = 2131099779;
        public static final int nm_channel_connect_back_button = 2131099802;
        public static final int nm_channel_connect_back_button_disabled = 2131099803;
        public static final int nm_channel_connect_back_button_drawable = 2131099804;
        public static final int nm_channel_connect_back_button_enabled = 2131099805;
        public static final int nm_channel_connect_browser_button_disabled = 2131099806;
        public static final int nm_channel_connect_browser_button_drawable = 2131099807;
        public static final int nm_channel_connect_browser_button_enabled = 2131099808;
        public static final int nm_channel_connect_checkbox = 2131099809;
        public static final int nm_channel_connect_checkbox_checked = 2131099810;
        public static final int nm_channel_connect_checkbox_drawable = 2131099811;
        public static final int nm_channel_connect_close_button = 2131099812;
        public static final int nm_channel_connect_dimmed_back_button = 2131099813;
        public static final int nm_channel_connect_do_not_show_today = 2131099814;
        public static final int nm_channel_connect_forward_button_disabled = 2131099815;
        public static final int nm_channel_connect_forward_button_drawable = 2131099816;
        public static final int nm_channel_connect_forward_button_enabled = 2131099817;
        public static final int nm_channel_connect_progressbar = 2131099818;
        public static final int nm_channel_connect_refresh_button_disabled = 2131099819;
        public static final int nm_channel_connect_refresh_button_drawable = 2131099820;
        public static final int nm_channel_connect_refresh_button_enabled = 2131099821;
        public static final int nm_channel_connect_round_rect = 2131099822;
        public static final int nm_channel_connect_share_button_disabled = 2131099823;
        public static final int nm_channel_connect_share_button_drawable = 2131099824;
        public static final int nm_channel_connect_share_button_enabled = 2131099825;
        public static final int nm_channel_connect_stop_button_disabled = 2131099826;
        public static final int nm_channel_connect_stop_button_drawable = 2131099827;
        public static final int nm_channel_connect_stop_button_enabled = 2131099828;
        public static final int nm_dialog_background = 2131099912;
        public static final int nm_dialog_left_button = 2131099913;
        public static final int nm_dialog_right_button = 2131099914;
        public static final int nm_network_error_character = 2131100003;
        public static final int nm_progress = 2131100031;
        public static final int nm_promotion_checkbox = 2131100032;
        public static final int nm_promotion_checkbox_checked = 2131100033;
        public static final int nm_promotion_checkbox_drawable = 2131100034;
        public static final int nm_promotion_close_button = 2131100035;
        public static final int nm_promotion_close_button_drawable = 2131100036;
        public static final int nm_promotion_close_button_pressed = 2131100037;
        public static final int nm_promotion_progressbar = 2131100038;
        public static final int nm_promotion_progressbar_1 = 2131100039;
        public static final int nm_promotion_progressbar_2 = 2131100040;
        public static final int nm_promotion_progressbar_3 = 2131100041;
        public static final int nm_promotion_progressbar_4 = 2131100042;
        public static final int nm_promotion_title_background = 2131100043;
    }

    public static final class id {
        public static final int adjust_height = 2131165211;
        public static final int adjust_width = 2131165212;
        public static final int auto = 2131165218;
        public static final int button = 2131165224;
        public static final int center = 2131165230;
        public static final int dark = 2131165248;
        public static final int dialog_left_button = 2131165252;
        public static final int dialog_message_text = 2131165253;
        public static final int dialog_right_button = 2131165254;
        public static final int icon_only = 2131165268;
        public static final int light = 2131165277;
        public static final int nm_channel_connect_backpressed = 2131165298;
        public static final int nm_channel_connect_browser = 2131165299;
        public static final int nm_channel_connect_checkbox = 2131165300;
        public static final int nm_channel_connect_close = 2131165301;
        public static final int nm_channel_connect_controller = 2131165302;
        public static final int nm_channel_connect_dimmed_stroke_view = 2131165303;
        public static final int nm_channel_connect_error_layout = 2131165304;
        public static final int nm_channel_connect_floating_back = 2131165305;
        public static final int nm_channel_connect_forward = 2131165306;
        public static final int nm_channel_connect_frame = 2131165307;
        public static final int nm_channel_connect_not_show_today = 2131165308;
        public static final int nm_channel_connect_progressbar = 2131165309;
        public static final int nm_channel_connect_refresh = 2131165310;
        public static final int nm_channel_connect_safe_area = 2131165311;
        public static final int nm_channel_connect_share = 2131165312;
        public static final int nm_channel_connect_stop = 2131165313;
        public static final int nm_channel_connect_textview = 2131165314;
        public static final int nm_channel_connect_title = 2131165315;
        public static final int nm_channel_connect_title_stroke_view = 2131165316;
        public static final int nm_channel_connect_titlebar = 2131165317;
        public static final int nm_channel_connect_webview = 2131165318;
        public static final int nm_push_content = 2131165520;
        public static final int nm_push_content_image = 2131165521;
        public static final int nm_push_content_layout = 2131165522;
        public static final int nm_push_custom_notification = 2131165523;
        public static final int nm_push_icon_image = 2131165524;
        public static final int nm_push_time = 2131165525;
        public static final int nm_push_title = 2131165526;
        public static final int none = 2131165610;
        public static final int normal = 2131165611;
        public static final int progressBar = 2131165623;
        public static final int radio = 2131165630;
        public static final int standard = 2131165660;
        public static final int text = 2131165667;
        public static final int text2 = 2131165668;
        public static final int wide = 2131165684;
        public static final int wrap_content = 2131165687;
    }

    public static final class integer {
        /**
         * Google Play services 버전입니다.
         */
        public static final int google_play_services_version = 2131230724;
    }

    public static final class layout {
        public static final int nm_channel_connect_dimmed_view = 2131296296;
        public static final int nm_channel_connect_view = 2131296297;
        public static final int nm_confirm_dialog_no_titlebar = 2131296300;
        public static final int nm_network_error = 2131296316;
        public static final int nm_push_custom_notification_folded_view = 2131296321;
        public static final int nm_push_custom_notification_unfolded_image_view = 2131296322;
        public static final int nm_push_custom_notification_unfolded_text_view = 2131296323;
    }

    public static final class string {
        public static final int auth_channel_1 = 2131492902;
        public static final int auth_channel_12 = 2131492903;
        public static final int auth_channel_20 = 2131492904;
        public static final int auth_channel_5 = 2131492905;
        public static final int auth_error_1 = 2131492906;
        public static final int auth_error_2 = 2131492907;
        public static final int auth_error_3 = 2131492908;
        public static final int auth_msg_5 = 2131492909;
        public static final int auth_msg_8 = 2131492910;
        public static final int auth_msg_9 = 2131492911;
        public static final int common_google_play_services_enable_button = 2131492971;
        public static final int common_google_play_services_enable_text = 2131492972;
        public static final int common_google_play_services_enable_title = 2131492973;
        public static final int common_google_play_services_install_button = 2131492974;
        public static final int common_google_play_services_install_title = 2131492976;
        public static final int common_google_play_services_notification_ticker = 2131492978;
        public static final int common_google_play_services_unknown_issue = 2131492979;
        public static final int common_google_play_services_unsupported_text = 2131492980;
        public static final int common_google_play_services_update_button = 2131492981;
        public static final int common_google_play_services_update_text = 2131492982;
        public static final int common_google_play_services_update_title = 2131492983;
        public static final int common_google_play_services_updating_text = 2131492984;
        public static final int common_google_play_services_wear_update_text = 2131492985;
        public static final int common_open_on_phone = 2131492986;
        public static final int common_signin_button_text = 2131492987;
        public static final int common_signin_button_text_long = 2131492988;
        public static final int nm_channel_connect_confirm = 2131493035;
        public static final int nm_channel_connect_not_show_today = 2131493036;
        public static final int nm_channel_connect_unexpected_error = 2131493037;
        public static final int nm_failed_to_purchase = 2131493063;
        public static final int nm_promotion_not_show_today = 2131493086;
        public static final int nm_promotion_unexpected_error = 2131493087;
        public static final int nm_uiview_download_game_cancle = 2131493118;
        public static final int nm_uiview_download_game_confirm = 2131493119;
        public static final int nm_uiview_download_game_desc = 2131493120;
        public static final int nm_uiview_network_error = 2131493121;
        public static final int nm_uiview_ok = 2131493122;
        public static final int nm_uiview_start_game_cancle = 2131493123;
        public static final int nm_uiview_start_game_confirm = 2131493124;
        public static final int nm_uiview_start_game_desc = 2131493125;
        public static final int push_close = 2131493139;
        public static final int push_run = 2131493140;
    }

    public static final class style {
        /**
         * In-App Purchase 기본 스타일
         */
        public static final int Theme_IAPTheme = 2131558697;
    }

    public static final class styleable {
        /**
         * This symbol is the offset where the {@link R.attr#adSize} attribute's value can be found in the {@link #AdsAttrs} array.
         *
         * @see #AdsAttrs
         */
        public static final int AdsAttrs_adSize = 0;
        /**
         * This symbol is the offset where the {@link R.attr#adSizes} attribute's value can be found in the {@link #AdsAttrs} array.
         *
         * @see #AdsAttrs
         */
        public static final int AdsAttrs_adSizes = 1;
        /**
         * This symbol is the offset where the {@link R.attr#adUnitId} attribute's value can be found in the {@link #AdsAttrs} array.
         *
         * @see #AdsAttrs
         */
        public static final int AdsAttrs_adUnitId = 2;
        /**
         * adView에서 사용할 수 있는 속성입니다.
         */
        public static final int[] AdsAttrs = {
                0x7f020022, 0x7f020023, 0x7f020024
        };
        /**
         * 사각형이 아닌 원형으로 이미지 자르기
         *
         * @see #LoadingImageView
         */
        public static final int LoadingImageView_circleCrop = 0;
        /**
         * 이미지의 가로:세로 비율
         *
         * @see #LoadingImageView
         */
        public static final int LoadingImageView_imageAspectRatio = 1;
        /**
         * 가로:세로 비율을 유지하기 위해 조정할 방향
         *
         * @see #LoadingImageView
         */
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        /**
         * Attributes that can be used with a LoadingImageView
         * <p>
         * Includes the following attributes:
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #LoadingImageView_circleCrop circleCrop}</code></td><td>사각형이 아닌 원형으로 이미지 자르기</td></tr>
         * <tr><td><code>{@link #LoadingImageView_imageAspectRatio imageAspectRatio}</code></td><td>이미지의 가로:세로 비율</td></tr>
         * <tr><td><code>{@link #LoadingImageView_imageAspectRatioAdjust imageAspectRatioAdjust}</code></td><td>비율 유지를 위한 조정 방향</td></tr>
         * </table>
         */
        public static final int[] LoadingImageView = {
                0x7f02004f, 0x7f0200a5, 0x7f0200a6
        };
        /**
         * 버튼 크기 값
         *
         * @see #SignInButton
         */
        public static final int SignInButton_buttonSize = 0;
        /**
         * 버튼 색상 값
         *
         * @see #SignInButton
         */
        public static final int SignInButton_colorScheme = 1;
        /**
         * This symbol is the offset where the {@link R.attr#scopeUris} attribute's value can be found in the {@link #SignInButton} array.
         *
         * @see #SignInButton
         */
        public static final int SignInButton_scopeUris = 2;
        /**
         * SignInButton의 속성입니다.
         * <p>
         * Includes the following attributes:
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #SignInButton_buttonSize buttonSize}</code></td><td> 버튼의 크기</td></tr>
         * <tr><td><code>{@link #SignInButton_colorScheme colorScheme}</code></td><td> 버튼의 색상 유형</td></tr>
         * <tr><td><code>{@link #SignInButton_scopeUris scopeUris}</code></td><td> 버튼과 함께 요청할 범위 URI</td></tr>
         * </table>
         */
        public static final int[] SignInButton = {
                0x7f020042, 0x7f02005e, 0x7f0200d7
        };
    }
}
