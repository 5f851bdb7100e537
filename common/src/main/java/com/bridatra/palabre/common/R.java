package com.bridatra.palabre.common;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130968577;
        public static final int circleCrop = 2130968578;
        public static final int colorScheme = 2130968587;
        public static final int imageAspectRatio = 2130968602;
        public static final int imageAspectRatioAdjust = 2130968603;
        public static final int scopeUris = 2130968622;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark=2131034123;
        public static final int common_google_signin_btn_text_dark_default=2131034124;
        public static final int common_google_signin_btn_text_dark_disabled=2131034125;
        public static final int common_google_signin_btn_text_dark_focused=2131034126;
        public static final int common_google_signin_btn_text_dark_pressed=2131034127;
        public static final int common_google_signin_btn_text_light=2131034128;
        public static final int common_google_signin_btn_text_light_default=2131034129;
        public static final int common_google_signin_btn_text_light_disabled=2131034130;
        public static final int common_google_signin_btn_text_light_focused=2131034131;
        public static final int common_google_signin_btn_text_light_pressed=2131034132;
        public static final int common_google_signin_btn_tint=2131034133;
        public static final int teal=2131034152;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone=2131165188;
        public static final int common_google_signin_btn_icon_dark=2131165189;
        public static final int common_google_signin_btn_icon_dark_focused=2131165190;
        public static final int common_google_signin_btn_icon_dark_normal=2131165191;
        public static final int common_google_signin_btn_icon_dark_normal_background=2131165192;
        public static final int common_google_signin_btn_icon_disabled=2131165193;
        public static final int common_google_signin_btn_icon_light=2131165194;
        public static final int common_google_signin_btn_icon_light_focused=2131165195;
        public static final int common_google_signin_btn_icon_light_normal=2131165196;
        public static final int common_google_signin_btn_icon_light_normal_background=2131165197;
        public static final int common_google_signin_btn_text_dark=2131165198;
        public static final int common_google_signin_btn_text_dark_focused=2131165199;
        public static final int common_google_signin_btn_text_dark_normal=2131165200;
        public static final int common_google_signin_btn_text_dark_normal_background=2131165201;
        public static final int common_google_signin_btn_text_disabled=2131165202;
        public static final int common_google_signin_btn_text_light=2131165203;
        public static final int common_google_signin_btn_text_light_focused=2131165204;
        public static final int common_google_signin_btn_text_light_normal=2131165205;
        public static final int common_google_signin_btn_text_light_normal_background=2131165206;
        public static final int googleg_disabled_color_18=2131165209;
        public static final int googleg_standard_color_18=2131165210;
        public static final int ic_action_read=2131165211;
        public static final int ic_action_unsaved_white=2131165212;
        public static final int ic_launcher=2131165215;
    }
    public static final class id {
        public static final int adjust_height=2131230720;
        public static final int adjust_width=2131230721;
        public static final int auto=2131230730;
        public static final int center=2131230733;
        public static final int dark=2131230738;
        public static final int icon_only=2131230747;
        public static final int light=2131230749;
        public static final int none=2131230754;
        public static final int standard=2131230759;
        public static final int text=2131230761;
        public static final int wide=2131230764;
    }
    public static final class integer {
        public static final int google_play_services_version=2131296256;
    }
    public static final class string {
        public static final int common_google_play_services_enable_button=2131492865;
        public static final int common_google_play_services_enable_text=2131492866;
        public static final int common_google_play_services_enable_title=2131492867;
        public static final int common_google_play_services_install_button=2131492868;
        public static final int common_google_play_services_install_text=2131492869;
        public static final int common_google_play_services_install_title=2131492870;
        public static final int common_google_play_services_notification_channel_name=2131492871;
        public static final int common_google_play_services_notification_ticker=2131492872;
        public static final int common_google_play_services_unknown_issue=2131492873;
        public static final int common_google_play_services_unsupported_text=2131492874;
        public static final int common_google_play_services_update_button=2131492875;
        public static final int common_google_play_services_update_text=2131492876;
        public static final int common_google_play_services_update_title=2131492877;
        public static final int common_google_play_services_updating_text=2131492878;
        public static final int common_google_play_services_wear_update_text=2131492879;
        public static final int common_open_on_phone=2131492880;
        public static final int common_signin_button_text=2131492881;
        public static final int common_signin_button_text_long=2131492882;
        public static final int mark_as_read=2131492884;
        public static final int no_content=2131492885;
        public static final int save_for_later=2131492886;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {
            0x7f040002, 0x7f04001a, 0x7f04001b
        };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = {
            0x7f040001, 0x7f04000b, 0x7f04002e
        };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
