package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 0x7f040029;
        public static int font = 0x7f040084;
        public static int fontProviderAuthority = 0x7f040086;
        public static int fontProviderCerts = 0x7f040087;
        public static int fontProviderFetchStrategy = 0x7f040089;
        public static int fontProviderFetchTimeout = 0x7f04008a;
        public static int fontProviderPackage = 0x7f04008b;
        public static int fontProviderQuery = 0x7f04008c;
        public static int fontStyle = 0x7f04008e;
        public static int fontVariationSettings = 0x7f04008f;
        public static int fontWeight = 0x7f040090;
        public static int ttcIndex = 0x7f04011b;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 0x7f06004d;
        public static int notification_icon_bg_color = 0x7f06004e;
        public static int ripple_material_light = 0x7f060058;
        public static int secondary_text_default_material_light = 0x7f06005a;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0x7f070051;
        public static int compat_button_inset_vertical_material = 0x7f070052;
        public static int compat_button_padding_horizontal_material = 0x7f070053;
        public static int compat_button_padding_vertical_material = 0x7f070054;
        public static int compat_control_corner_material = 0x7f070055;
        public static int compat_notification_large_icon_max_height = 0x7f070056;
        public static int compat_notification_large_icon_max_width = 0x7f070057;
        public static int notification_action_icon_size = 0x7f070062;
        public static int notification_action_text_size = 0x7f070063;
        public static int notification_big_circle_margin = 0x7f070064;
        public static int notification_content_margin_start = 0x7f070065;
        public static int notification_large_icon_height = 0x7f070066;
        public static int notification_large_icon_width = 0x7f070067;
        public static int notification_main_column_padding_top = 0x7f070068;
        public static int notification_media_narrow_margin = 0x7f070069;
        public static int notification_right_icon_size = 0x7f07006a;
        public static int notification_right_side_padding_top = 0x7f07006b;
        public static int notification_small_icon_background_padding = 0x7f07006c;
        public static int notification_small_icon_size_as_large = 0x7f07006d;
        public static int notification_subtext_size = 0x7f07006e;
        public static int notification_top_pad = 0x7f07006f;
        public static int notification_top_pad_large_text = 0x7f070070;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 0x7f08007a;
        public static int notification_bg = 0x7f08007b;
        public static int notification_bg_low = 0x7f08007c;
        public static int notification_bg_low_normal = 0x7f08007d;
        public static int notification_bg_low_pressed = 0x7f08007e;
        public static int notification_bg_normal = 0x7f08007f;
        public static int notification_bg_normal_pressed = 0x7f080080;
        public static int notification_icon_background = 0x7f080081;
        public static int notification_template_icon_bg = 0x7f080083;
        public static int notification_template_icon_low_bg = 0x7f080084;
        public static int notification_tile_bg = 0x7f080085;
        public static int notify_panel_notification_icon_bg = 0x7f080086;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 0x7f09002e;
        public static int action_divider = 0x7f090030;
        public static int action_image = 0x7f090031;
        public static int action_text = 0x7f090037;
        public static int actions = 0x7f090038;
        public static int async = 0x7f090040;
        public static int blocking = 0x7f090043;
        public static int chronometer = 0x7f090049;
        public static int forever = 0x7f09005d;
        public static int icon = 0x7f090063;
        public static int icon_group = 0x7f090064;
        public static int info = 0x7f090068;
        public static int italic = 0x7f090069;
        public static int line1 = 0x7f09006b;
        public static int line3 = 0x7f09006c;
        public static int normal = 0x7f090074;
        public static int notification_background = 0x7f090075;
        public static int notification_main_column = 0x7f090076;
        public static int notification_main_column_container = 0x7f090077;
        public static int right_icon = 0x7f09007f;
        public static int right_side = 0x7f090080;
        public static int tag_transition_group = 0x7f0900a7;
        public static int tag_unhandled_key_event_manager = 0x7f0900a8;
        public static int tag_unhandled_key_listeners = 0x7f0900a9;
        public static int text = 0x7f0900ab;
        public static int text2 = 0x7f0900ac;
        public static int time = 0x7f0900af;
        public static int title = 0x7f0900b0;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 0x7f0a0005;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 0x7f0c0020;
        public static int notification_action_tombstone = 0x7f0c0021;
        public static int notification_template_custom_big = 0x7f0c0022;
        public static int notification_template_icon_group = 0x7f0c0023;
        public static int notification_template_part_chronometer = 0x7f0c0024;
        public static int notification_template_part_time = 0x7f0c0025;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 0x7f0e0048;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 0x7f0f00ec;
        public static int TextAppearance_Compat_Notification_Info = 0x7f0f00ed;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f0f00ee;
        public static int TextAppearance_Compat_Notification_Time = 0x7f0f00ef;
        public static int TextAppearance_Compat_Notification_Title = 0x7f0f00f0;
        public static int Widget_Compat_NotificationActionContainer = 0x7f0f015e;
        public static int Widget_Compat_NotificationActionText = 0x7f0f015f;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 0x00000003;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int ColorStateListItem_android_lStar = 0x00000002;
        public static int ColorStateListItem_lStar = 0x00000004;
        public static int[] ColorStateListItem = {
                android.R.attr.color,
                android.R.attr.alpha,
                android.R.attr.lStar,
                androidx.viewpager.R.attr.alpha,
                0x7f0400a2
        };

        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int[] FontFamilyFont = {
                android.R.attr.font,
                android.R.attr.fontWeight,
                android.R.attr.fontStyle,
                android.R.attr.ttcIndex,
                android.R.attr.fontVariationSettings,
                androidx.viewpager.R.attr.font,
                androidx.viewpager.R.attr.fontStyle,
                androidx.viewpager.R.attr.fontVariationSettings,
                androidx.viewpager.R.attr.fontWeight,
                androidx.viewpager.R.attr.ttcIndex
        };

        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFallbackQuery = 0x00000002;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000003;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000004;
        public static int FontFamily_fontProviderPackage = 0x00000005;
        public static int FontFamily_fontProviderQuery = 0x00000006;
        public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;
        public static int[] FontFamily = {
                androidx.viewpager.R.attr.fontProviderAuthority,
                androidx.viewpager.R.attr.fontProviderCerts,
                0x7f040088,
                androidx.viewpager.R.attr.fontProviderFetchStrategy,
                androidx.viewpager.R.attr.fontProviderFetchTimeout,
                androidx.viewpager.R.attr.fontProviderPackage,
                androidx.viewpager.R.attr.fontProviderQuery,
                0x7f04008d
        };

        public static int GradientColorItem_android_color = 0x00000000;
        public static int GradientColorItem_android_offset = 0x00000001;
        public static int[] GradientColorItem = {
                android.R.attr.color,
                android.R.attr.offset
        };

        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0x00000000;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;
        public static int[] GradientColor = {
                android.R.attr.startColor,
                android.R.attr.endColor,
                android.R.attr.type,
                android.R.attr.centerX,
                android.R.attr.centerY,
                android.R.attr.gradientRadius,
                android.R.attr.tileMode,
                android.R.attr.centerColor,
                android.R.attr.startX,
                android.R.attr.startY,
                android.R.attr.endX,
                android.R.attr.endY
        };

        private styleable() {
        }
    }
}
