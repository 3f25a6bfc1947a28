package com.localytics.android.dummy;

public final class R {
    public static final class attr {
        public static final int adSize = 2130772002;
        public static final int adSizes = 2130772003;
        public static final int adUnitId = 2130772004;
        public static final int buttonSize = 2130772301;
        public static final int circleCrop = 2130772268;
        public static final int colorScheme = 2130772302;
        public static final int imageAspectRatio = 2130772267;
        public static final int imageAspectRatioAdjust = 2130772266;
        public static final int scopeUris = 2130772303;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131624001;
        public static final int common_google_signin_btn_text_dark = 2131624327;
        public static final int common_google_signin_btn_text_dark_default = 2131624002;
        public static final int common_google_signin_btn_text_dark_disabled = 2131624003;
        public static final int common_google_signin_btn_text_dark_focused = 2131624004;
        public static final int common_google_signin_btn_text_dark_pressed = 2131624005;
        public static final int common_google_signin_btn_text_light = 2131624328;
        public static final int common_google_signin_btn_text_light_default = 2131624006;
        public static final int common_google_signin_btn_text_light_disabled = 2131624007;
        public static final int common_google_signin_btn_text_light_focused = 2131624008;
        public static final int common_google_signin_btn_text_light_pressed = 2131624009;
        public static final int common_plus_signin_btn_text_dark = 2131624329;
        public static final int common_plus_signin_btn_text_dark_default = 2131624010;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131624011;
        public static final int common_plus_signin_btn_text_dark_focused = 2131624012;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131624013;
        public static final int common_plus_signin_btn_text_light = 2131624330;
        public static final int common_plus_signin_btn_text_light_default = 2131624014;
        public static final int common_plus_signin_btn_text_light_disabled = 2131624015;
        public static final int common_plus_signin_btn_text_light_focused = 2131624016;
        public static final int common_plus_signin_btn_text_light_pressed = 2131624017;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837668;
        public static final int common_google_signin_btn_icon_dark = 2130837669;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837670;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837671;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837672;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837673;
        public static final int common_google_signin_btn_icon_light = 2130837674;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837675;
        public static final int common_google_signin_btn_icon_light_focused = 2130837676;
        public static final int common_google_signin_btn_icon_light_normal = 2130837677;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837678;
        public static final int common_google_signin_btn_text_dark = 2130837679;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837680;
        public static final int common_google_signin_btn_text_dark_focused = 2130837681;
        public static final int common_google_signin_btn_text_dark_normal = 2130837682;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837683;
        public static final int common_google_signin_btn_text_light = 2130837684;
        public static final int common_google_signin_btn_text_light_disabled = 2130837685;
        public static final int common_google_signin_btn_text_light_focused = 2130837686;
        public static final int common_google_signin_btn_text_light_normal = 2130837687;
        public static final int common_google_signin_btn_text_light_pressed = 2130837688;
        public static final int common_ic_googleplayservices = 2130837689;
        public static final int common_plus_signin_btn_icon_dark = 2130837690;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837691;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837692;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837693;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837694;
        public static final int common_plus_signin_btn_icon_light = 2130837695;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837696;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837697;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837698;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837699;
        public static final int common_plus_signin_btn_text_dark = 2130837700;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837701;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837702;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837703;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837704;
        public static final int common_plus_signin_btn_text_light = 2130837705;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837706;
        public static final int common_plus_signin_btn_text_light_focused = 2130837707;
        public static final int common_plus_signin_btn_text_light_normal = 2130837708;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837709;
        public static final int ic_plusone_medium_off_client = 2130837900;
        public static final int ic_plusone_small_off_client = 2130837901;
        public static final int ic_plusone_standard_off_client = 2130837902;
        public static final int ic_plusone_tall_off_client = 2130837903;
    }

    public static final class id {
        public static final int adjust_height = 2131689629;
        public static final int adjust_width = 2131689630;
        public static final int auto = 2131689639;
        public static final int dark = 2131689640;
        public static final int icon_only = 2131689636;
        public static final int light = 2131689641;
        public static final int none = 2131689570;
        public static final int standard = 2131689637;
        public static final int wide = 2131689638;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131558423;
    }

    public static final class string {
        public static final int accept = 2131165917;
        public static final int auth_google_play_services_client_facebook_display_name = 2131165925;
        public static final int auth_google_play_services_client_google_display_name = 2131165926;
        public static final int common_google_play_services_api_unavailable_text = 2131165220;
        public static final int common_google_play_services_enable_button = 2131165221;
        public static final int common_google_play_services_enable_text = 2131165222;
        public static final int common_google_play_services_enable_title = 2131165223;
        public static final int common_google_play_services_install_button = 2131165224;
        public static final int common_google_play_services_install_text_phone = 2131165225;
        public static final int common_google_play_services_install_text_tablet = 2131165226;
        public static final int common_google_play_services_install_title = 2131165227;
        public static final int common_google_play_services_invalid_account_text = 2131165228;
        public static final int common_google_play_services_invalid_account_title = 2131165229;
        public static final int common_google_play_services_network_error_text = 2131165230;
        public static final int common_google_play_services_network_error_title = 2131165231;
        public static final int common_google_play_services_notification_ticker = 2131165232;
        public static final int common_google_play_services_restricted_profile_text = 2131165233;
        public static final int common_google_play_services_restricted_profile_title = 2131165234;
        public static final int common_google_play_services_sign_in_failed_text = 2131165235;
        public static final int common_google_play_services_sign_in_failed_title = 2131165236;
        public static final int common_google_play_services_unknown_issue = 2131165237;
        public static final int common_google_play_services_unsupported_text = 2131165238;
        public static final int common_google_play_services_unsupported_title = 2131165239;
        public static final int common_google_play_services_update_button = 2131165240;
        public static final int common_google_play_services_update_text = 2131165241;
        public static final int common_google_play_services_update_title = 2131165242;
        public static final int common_google_play_services_updating_text = 2131165243;
        public static final int common_google_play_services_updating_title = 2131165244;
        public static final int common_google_play_services_wear_update_text = 2131165245;
        public static final int common_open_on_phone = 2131165246;
        public static final int common_signin_button_text = 2131165247;
        public static final int common_signin_button_text_long = 2131165248;
        public static final int create_calendar_message = 2131165932;
        public static final int create_calendar_title = 2131165933;
        public static final int decline = 2131165935;
        public static final int store_picture_message = 2131166043;
        public static final int store_picture_title = 2131166044;
    }

    public static final class style {
        public static final int Theme_AppInvite_Preview = 2131493213;
        public static final int Theme_AppInvite_Preview_Base = 2131492915;
        public static final int Theme_IAPTheme = 2131493228;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {2130772002, 2130772003, 2130772004};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {2130772266, 2130772267, 2130772268};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {2130772301, 2130772302, 2130772303};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
