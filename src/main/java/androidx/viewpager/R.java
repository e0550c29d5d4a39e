package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 2130903086;

    public static int font = 2130903547;

    public static int fontProviderAuthority = 2130903549;

    public static int fontProviderCerts = 2130903550;

    public static int fontProviderFetchStrategy = 2130903552;

    public static int fontProviderFetchTimeout = 2130903553;

    public static int fontProviderPackage = 2130903554;

    public static int fontProviderQuery = 2130903555;

    public static int fontStyle = 2130903557;

    public static int fontVariationSettings = 2130903558;

    public static int fontWeight = 2130903559;

    public static int ttcIndex = 2130904267;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 2131034870;

    public static int notification_icon_bg_color = 2131034871;

    public static int ripple_material_light = 2131034883;

    public static int secondary_text_default_material_light = 2131034885;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 2131099736;

    public static int compat_button_inset_vertical_material = 2131099737;

    public static int compat_button_padding_horizontal_material = 2131099738;

    public static int compat_button_padding_vertical_material = 2131099739;

    public static int compat_control_corner_material = 2131099740;

    public static int compat_notification_large_icon_max_height = 2131099741;

    public static int compat_notification_large_icon_max_width = 2131099742;

    public static int notification_action_icon_size = 2131100430;

    public static int notification_action_text_size = 2131100431;

    public static int notification_big_circle_margin = 2131100432;

    public static int notification_content_margin_start = 2131100433;

    public static int notification_large_icon_height = 2131100434;

    public static int notification_large_icon_width = 2131100435;

    public static int notification_main_column_padding_top = 2131100436;

    public static int notification_media_narrow_margin = 2131100437;

    public static int notification_right_icon_size = 2131100438;

    public static int notification_right_side_padding_top = 2131100439;

    public static int notification_small_icon_background_padding = 2131100440;

    public static int notification_small_icon_size_as_large = 2131100441;

    public static int notification_subtext_size = 2131100442;

    public static int notification_top_pad = 2131100443;

    public static int notification_top_pad_large_text = 2131100444;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 2131165478;

    public static int notification_bg = 2131165479;

    public static int notification_bg_low = 2131165480;

    public static int notification_bg_low_normal = 2131165481;

    public static int notification_bg_low_pressed = 2131165482;

    public static int notification_bg_normal = 2131165483;

    public static int notification_bg_normal_pressed = 2131165484;

    public static int notification_icon_background = 2131165485;

    public static int notification_template_icon_bg = 2131165487;

    public static int notification_template_icon_low_bg = 2131165488;

    public static int notification_tile_bg = 2131165489;

    public static int notify_panel_notification_icon_bg = 2131165490;

    private drawable() {}
  }

  public static final class id {
    public static int action_container = 2131230780;

    public static int action_divider = 2131230782;

    public static int action_image = 2131230783;

    public static int action_text = 2131230789;

    public static int actions = 2131230790;

    public static int async = 2131230804;

    public static int blocking = 2131230819;

    public static int chronometer = 2131230853;

    public static int forever = 2131230948;

    public static int icon = 2131230969;

    public static int icon_group = 2131230970;

    public static int info = 2131230979;

    public static int italic = 2131230983;

    public static int line1 = 2131230992;

    public static int line3 = 2131230993;

    public static int normal = 2131231087;

    public static int notification_background = 2131231089;

    public static int notification_main_column = 2131231090;

    public static int notification_main_column_container = 2131231091;

    public static int right_icon = 2131231146;

    public static int right_side = 2131231147;

    public static int tag_transition_group = 2131231227;

    public static int tag_unhandled_key_event_manager = 2131231228;

    public static int tag_unhandled_key_listeners = 2131231229;

    public static int text = 2131231231;

    public static int text2 = 2131231232;

    public static int time = 2131231248;

    public static int title = 2131231250;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 2131296323;

    private integer() {}
  }

  public static final class layout {
    public static int notification_action = 2131427446;

    public static int notification_action_tombstone = 2131427447;

    public static int notification_template_custom_big = 2131427454;

    public static int notification_template_icon_group = 2131427455;

    public static int notification_template_part_chronometer = 2131427459;

    public static int notification_template_part_time = 2131427460;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 2131624308;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 2131689923;

    public static int TextAppearance_Compat_Notification_Info = 2131689924;

    public static int TextAppearance_Compat_Notification_Line2 = 2131689926;

    public static int TextAppearance_Compat_Notification_Time = 2131689929;

    public static int TextAppearance_Compat_Notification_Title = 2131689931;

    public static int Widget_Compat_NotificationActionContainer = 2131690293;

    public static int Widget_Compat_NotificationActionText = 2131690294;

    private style() {}
  }

  public static final class styleable {
    public static int[] ColorStateListItem;

    public static int ColorStateListItem_alpha;

    public static int ColorStateListItem_android_alpha;

    public static int ColorStateListItem_android_color;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily;

    public static int FontFamilyFont_android_font;

    public static int[] FontFamilyFont;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int[] GradientColor;

    public static int[] GradientColorItem;

    public static int GradientColorItem_android_color;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    static {
      ColorStateListItem = new int[] {
        16843173, 16843551, 16844359, 2130903086, 2130903664
      };

      ColorStateListItem_android_color = 0;

      ColorStateListItem_android_alpha = 1;

      ColorStateListItem_alpha = 3;

      FontFamily = new int[] {
        2130903549, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556
      };

      FontFamily_fontProviderAuthority = 0;

      FontFamilyFont = new int[] {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130903547,
        2130903557, 2130903558, 2130903559, 2130904267
      };

      FontFamilyFont_android_font = 0;

      GradientColor = new int[] {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
        16843265, 16843275, 16844048, 16844049, 16844050, 16844051
      };

      GradientColorItem = new int[] { 16843173, 16844052 };

      GradientColorItem_android_color = 0;

      GradientColor_android_startColor = 0;
    }

    private styleable() {}
  }
}
