package com.cmcm.adsdk.dummy;

public final class R {
	public static final class anim {
		public static final int advertisement = 0x7f04000e;
		public static final int loading_animation = 0x7f040033;
	}

	public static final class drawable {
		public static final int browser_background = 0x7f020050;
		public static final int browser_close = 0x7f020055;
		public static final int browser_left_arrow = 0x7f020056;
		public static final int browser_refresh = 0x7f020057;
		public static final int browser_right_arrow = 0x7f020058;
		public static final int browser_unleft_arrow = 0x7f020059;
		public static final int browser_unright_arrow = 0x7f02005a;
		public static final int btn_ad_bg = 0x7f02005d;
		public static final int btnstyle = 0x7f020060;
		public static final int cmasdk_market_top_gp = 0x7f020062;
		public static final int ico_banner_mid_cm = 0x7f0201a9;
		public static final int ico_cm = 0x7f0201aa;
		public static final int icon = 0x7f0201ab;
		public static final int img_interstitial_ads_cm_icon = 0x7f0201af;
		public static final int img_interstitial_ads_icon = 0x7f0201b0;
		public static final int img_interstitial_adsby_bg = 0x7f0201b1;
		public static final int img_interstitial_close_icon = 0x7f0201b2;
		public static final int interstital_ad_body_bg = 0x7f0201b3;
		public static final int progressbar = 0x7f0201d7;
		public static final int vast_close = 0x7f020276;
		public static final int vast_install = 0x7f020277;
		public static final int vast_progress_style = 0x7f020278;
		public static final int vast_shrink = 0x7f020279;
		public static final int vast_stranch = 0x7f02027a;
		public static final int vast_volume_off = 0x7f02027b;
		public static final int vast_volume_on = 0x7f02027c;
		public static final int vast_watchagain = 0x7f02027d;
	}

	public static final class id {
		public static final int jump_to_main = 0x7f0f013b;
		public static final int main_rl = 0x7f0f0114;
		public static final int panel_ll = 0x7f0f0115;
		public static final int browser_back = 0x7f0f0116;
		public static final int browser_forward = 0x7f0f0117;
		public static final int browser_refresh = 0x7f0f0118;
		public static final int browser_close = 0x7f0f0119;
		public static final int webview_rl = 0x7f0f011a;
		public static final int webview = 0x7f0f011b;
		public static final int wait_progressbar = 0x7f0f011c;
		public static final int framelayout = 0x7f0f025a;
		public static final int img_icon = 0x7f0f0255;
		public static final int tv_description = 0x7f0f0256;
		public static final int img_mainbackground = 0x7f0f0257;
		public static final int ll_parentGroup = 0x7f0f0254;
		public static final int tv_btn = 0x7f0f0259;
		public static final int cm_icon = 0x7f0f0258;
		public static final int tv_cancel = 0x7f0f01b7;
		public static final int tv_download = 0x7f0f01b8;
		public static final int cover_top = 0x7f0f0142;
		public static final int full_screen_video = 0x7f0f0129;
		public static final int video_full_screen_progress = 0x7f0f012a;
		public static final int video_full_screen = 0x7f0f012b;
		public static final int vast_full_img_stranch = 0x7f0f012c;
		public static final int vast_full_img_volume = 0x7f0f012d;
		public static final int root_view = 0x7f0f012e;
		public static final int ll_ad_body = 0x7f0f012f;
		public static final int iv_close = 0x7f0f0130;
		public static final int ll_ad_detail = 0x7f0f0131;
		public static final int tv_ad_detail = 0x7f0f0132;
		public static final int iv_icon = 0x7f0f0133;
		public static final int tv_title = 0x7f0f0134;
		public static final int iv_coverimage = 0x7f0f0135;
		public static final int tv_des = 0x7f0f0136;
		public static final int btn_calltoaction = 0x7f0f0137;
		public static final int rl_time_layout = 0x7f0f0138;
		public static final int number = 0x7f0f0139;
		public static final int vertical_line = 0x7f0f013a;
		public static final int rl_contentview = 0x7f0f013c;
		public static final int vast_rl = 0x7f0f013d;
		public static final int vast_ad = 0x7f0f013e;
		public static final int vast_img_stranch = 0x7f0f013f;
		public static final int vast_img_volume = 0x7f0f0140;
		public static final int vast_progress = 0x7f0f0141;
		public static final int vast_watch_again = 0x7f0f0143;
		public static final int vast_install = 0x7f0f0144;
		public static final int vast_detail = 0x7f0f0145;
		public static final int vast_small_ad = 0x7f0f0146;
		public static final int vast_small_view_close = 0x7f0f0147;
	}

	public static final class layout {
		public static final int activity_picks_browser = 0x7f030030;
		public static final int activity_picks_loading = 0x7f030031;
		public static final int cm_activity_full_screen_video = 0x7f03003a;
		public static final int cm_activity_picks_interstitial = 0x7f03003b;
		public static final int cm_splash_time = 0x7f03003c;
		public static final int gps_dialog = 0x7f03008a;
		public static final int origin_picks_banner_smail = 0x7f0300e2;
		public static final int origin_picks_banner_mid = 0x7f0300e1;
		public static final int cm_vast_small_view = 0x7f03003e;
		public static final int cm_vast_ad_layout = 0x7f03003d;
	}

	public static final class string {
		public static final int app_name = 0x7f0702c5;
		public static final int cancel = 0x7f0702c6;
		public static final int download = 0x7f0700fa;
		public static final int downloading = 0x7f0702cb;
		public static final int gps_prompt_context = 0x7f0702cc;
		public static final int gps_prompt_title = 0x7f0702cd;
	}

	public static final class style {
		public static final int cm_interstital = 0x7f0c01f0;
	}
}
