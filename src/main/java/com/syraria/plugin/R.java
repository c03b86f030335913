package com.syraria.plugin;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int font = 2130837570;
        public static final int fontProviderAuthority = 2130837571;
        public static final int fontProviderCerts = 2130837572;
        public static final int fontProviderFetchStrategy = 2130837573;
        public static final int fontProviderFetchTimeout = 2130837574;
        public static final int fontProviderPackage = 2130837575;
        public static final int fontProviderQuery = 2130837576;
        public static final int fontStyle = 2130837577;
        public static final int fontWeight = 2130837578;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130968665;
        public static final int notification_icon_bg_color = 2130968666;
        public static final int notification_material_background_media_default_color = 2130968667;
        public static final int primary_text_default_material_dark = 2130968685;
        public static final int ripple_material_light = 2130968691;
        public static final int secondary_text_default_material_dark = 2130968694;
        public static final int secondary_text_default_material_light = 2130968695;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034140;
        public static final int compat_button_inset_vertical_material = 2131034141;
        public static final int compat_button_padding_horizontal_material = 2131034142;
        public static final int compat_button_padding_vertical_material = 2131034143;
        public static final int compat_control_corner_material = 2131034144;
        public static final int notification_action_icon_size = 2131034247;
        public static final int notification_action_text_size = 2131034248;
        public static final int notification_big_circle_margin = 2131034249;
        public static final int notification_content_margin_start = 2131034250;
        public static final int notification_large_icon_height = 2131034251;
        public static final int notification_large_icon_width = 2131034252;
        public static final int notification_main_column_padding_top = 2131034253;
        public static final int notification_media_narrow_margin = 2131034254;
        public static final int notification_right_icon_size = 2131034255;
        public static final int notification_right_side_padding_top = 2131034256;
        public static final int notification_small_icon_background_padding = 2131034257;
        public static final int notification_small_icon_size_as_large = 2131034258;
        public static final int notification_subtext_size = 2131034259;
        public static final int notification_top_pad = 2131034260;
        public static final int notification_top_pad_large_text = 2131034261;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131099692;
        public static final int notification_bg = 2131099693;
        public static final int notification_bg_low = 2131099694;
        public static final int notification_bg_low_normal = 2131099695;
        public static final int notification_bg_low_pressed = 2131099696;
        public static final int notification_bg_normal = 2131099697;
        public static final int notification_bg_normal_pressed = 2131099698;
        public static final int notification_icon_background = 2131099699;
        public static final int notification_template_icon_bg = 2131099700;
        public static final int notification_template_icon_low_bg = 2131099701;
        public static final int notification_tile_bg = 2131099702;
        public static final int notify_panel_notification_icon_bg = 2131099703;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action0 = 2131165193;
        public static final int action_container = 2131165194;
        public static final int action_divider = 2131165195;
        public static final int action_image = 2131165196;
        public static final int action_text = 2131165197;
        public static final int actions = 2131165199;
        public static final int async = 2131165204;
        public static final int blocking = 2131165219;
        public static final int bottom = 2131165220;
        public static final int cancel_action = 2131165227;
        public static final int chronometer = 2131165233;
        public static final int end = 2131165259;
        public static final int end_padder = 2131165260;
        public static final int forever = 2131165271;
        public static final int icon = 2131165283;
        public static final int icon_group = 2131165284;
        public static final int info = 2131165291;
        public static final int italic = 2131165293;
        public static final int left = 2131165310;
        public static final int line1 = 2131165315;
        public static final int line3 = 2131165316;
        public static final int media_actions = 2131165333;
        public static final int none = 2131165345;
        public static final int normal = 2131165346;
        public static final int notification_background = 2131165347;
        public static final int notification_main_column = 2131165348;
        public static final int notification_main_column_container = 2131165349;
        public static final int right = 2131165402;
        public static final int right_icon = 2131165403;
        public static final int right_side = 2131165405;
        public static final int start = 2131165420;
        public static final int status_bar_latest_event_content = 2131165425;
        public static final int text = 2131165428;
        public static final int text2 = 2131165429;
        public static final int time = 2131165430;
        public static final int title = 2131165431;
        public static final int top = 2131165436;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131230720;
        public static final int status_bar_notification_info_maxnum = 2131230721;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131296273;
        public static final int notification_action_tombstone = 2131296274;
        public static final int notification_media_action = 2131296275;
        public static final int notification_media_cancel_action = 2131296276;
        public static final int notification_template_big_media = 2131296277;
        public static final int notification_template_big_media_custom = 2131296278;
        public static final int notification_template_big_media_narrow = 2131296279;
        public static final int notification_template_big_media_narrow_custom = 2131296280;
        public static final int notification_template_custom_big = 2131296281;
        public static final int notification_template_icon_group = 2131296282;
        public static final int notification_template_lines_media = 2131296283;
        public static final int notification_template_media = 2131296284;
        public static final int notification_template_media_custom = 2131296285;
        public static final int notification_template_part_chronometer = 2131296286;
        public static final int notification_template_part_time = 2131296287;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131427361;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131492869;
        public static final int TextAppearance_Compat_Notification_Info = 2131492870;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131492871;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131492872;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131492873;
        public static final int TextAppearance_Compat_Notification_Media = 2131492874;
        public static final int TextAppearance_Compat_Notification_Time = 2131492875;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131492876;
        public static final int TextAppearance_Compat_Notification_Title = 2131492877;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131492878;
        public static final int Widget_Compat_NotificationActionContainer = 2131492880;
        public static final int Widget_Compat_NotificationActionText = 2131492881;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FontFamily = new int[]{
                R.attr.fontProviderAuthority,
                R.attr.fontProviderCerts,
                R.attr.fontProviderFetchStrategy,
                R.attr.fontProviderFetchTimeout,
                R.attr.fontProviderPackage,
                R.attr.fontProviderQuery
        };
        public static final int[] FontFamilyFont = new int[]{
                R.attr.font,
                R.attr.fontStyle,
                R.attr.fontWeight
        };
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        private styleable() {
        }
    }
}
