package com.example.widgetwavetrand;

public final class R {
    private R() {}

    public static final class anim {
        public static int rotate_anim = 0x7f010000;

        private anim() {}
    }

    public static final class color {
        public static int black        = 0x7f030002;
        public static int purple_200   = 0x7f030007;
        public static int purple_500   = 0x7f030008;
        public static int purple_700   = 0x7f030009;
        public static int teal_200     = 0x7f03000a;
        public static int teal_700     = 0x7f03000b;
        public static int white        = 0x7f03000e;

        private color() {}
    }

    public static final class drawable {
        public static int bg_percent_caret = 0x7f050000;
        public static int dialog_bg        = 0x7f050001;
        public static int ic_arrow_down    = 0x7f050002;
        public static int ic_arrow_flat    = 0x7f050003;
        public static int ic_arrow_up      = 0x7f050004;
        public static int ic_launcher_background = 0x7f05000b;
        public static int ic_launcher_foreground = 0x7f05000c;
        public static int ic_refresh       = 0x7f05000d;
        public static int widget_bg        = 0x7f05001b;

        private drawable() {}
    }

    public static final class id {
        public static int alphaValue       = 0x7f060026;
        public static int arrowView        = 0x7f060028;
        public static int breadthBarImage  = 0x7f06002b;
        public static int breadthPercentText = 0x7f06002c;
        public static int btnApply         = 0x7f06002d;
        public static int btnClassic       = 0x7f06002e;
        public static int btnModern        = 0x7f06002f;
        public static int chkShowCoins     = 0x7f060030;
        public static int chkShowEma       = 0x7f060031;
        public static int chkShowStrength  = 0x7f060032;
        public static int coinsBlock       = 0x7f060034;
        public static int colorPreview     = 0x7f060035;
        public static int descriptionText  = 0x7f060038;
        public static int emaBarImage      = 0x7f06003b;
        public static int emaBlock         = 0x7f06003c;
        public static int emaPercentText   = 0x7f06003d;
        public static int percentText      = 0x7f06004e;
        public static int progressBarImage = 0x7f060050;
        public static int seekAlpha        = 0x7f060054;
        public static int strengthBlock    = 0x7f060055;
        public static int trendBlock       = 0x7f060067;
        public static int trendText        = 0x7f060068;
        public static int widgetRoot       = 0x7f06006d;

        private id() {}
    }

    public static final class layout {
        public static int activity_main    = 0x7f080000;
        public static int dialog_color     = 0x7f080002;
        public static int wave_widget      = 0x7f08000b;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
        public static int ic_launcher_round = 0x7f090002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name              = 0x7f0a0001;
        public static int breadth_bar            = 0x7f0a0002;
        public static int description_placeholder = 0x7f0a000e;
        public static int load_error             = 0x7f0a0012;
        public static int percent_label           = 0x7f0a004e;
        public static int percent_placeholder     = 0x7f0a004f;
        public static int progress_bar            = 0x7f0a0050;
        public static int trend_label             = 0x7f0a005d;
        public static int trend_placeholder       = 0x7f0a005e;

        private string() {}
    }

    public static final class style {
        public static int Theme_WidgetWaveTrand = 0x7f0b000a;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules              = 0x7f0d0000;
        public static int data_extraction_rules     = 0x7f0d0001;
        public static int wave_widget_info          = 0x7f0d0002;

        private xml() {}
    }
}
