package fr.bravalin.androidwearcrashreport.wear;

public final class R {
    public static final class attr {
        public static final int circleCrop=0x7f040002;
        public static final int imageAspectRatio=0x7f04001a;
        public static final int imageAspectRatioAdjust=0x7f04001b;
    }
    public static final class id {
        public static final int adjust_height=0x7f080000;
        public static final int adjust_width=0x7f080001;
        public static final int none=0x7f080022;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone=0x7f070004;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f090000;
    }
    public static final class string {
        public static final int common_google_play_services_enable_button=0x7f0c0001;
        public static final int common_google_play_services_enable_text=0x7f0c0002;
        public static final int common_google_play_services_enable_title=0x7f0c0003;
        public static final int common_google_play_services_install_button=0x7f0c0004;
        public static final int common_google_play_services_install_title=0x7f0c0006;
        public static final int common_google_play_services_notification_ticker=0x7f0c0008;
        public static final int common_google_play_services_unknown_issue=0x7f0c0009;
        public static final int common_google_play_services_unsupported_text=0x7f0c000a;
        public static final int common_google_play_services_update_button=0x7f0c000b;
        public static final int common_google_play_services_update_text=0x7f0c000c;
        public static final int common_google_play_services_update_title=0x7f0c000d;
        public static final int common_google_play_services_updating_text=0x7f0c000e;
        public static final int common_open_on_phone=0x7f0c0010;
        public static final int common_signin_button_text=0x7f0c0011;
        public static final int common_signin_button_text_long=0x7f0c0012;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {
            0x7f040002, 0x7f04001a, 0x7f04001b
        };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    }
}
