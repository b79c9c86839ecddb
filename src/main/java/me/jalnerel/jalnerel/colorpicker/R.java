package me.jalnerel.jalnerel.colorpicker;

public final class R {
    private R() {}

    public static final class color {
        public static final int paletteGray200 = 2030108672;

        private color() {}
    }

    public static final class drawable {
        public static final int background_cl_selector_selected = 2030174209;
        public static final int background_cl_selector_unselected = 2030174210;
        public static final int background_color_picker_tab_button = 2030174211;
        public static final int background_color_picker_tab_button_selected = 2030174212;
        public static final int background_color_selector_selected = 2030174213;
        public static final int background_color_selector_unselected = 2030174214;
        public static final int background_color_view = 2030174215;
        public static final int cct_color_wheel = 2030174216;
        public static final int circle = 2030174217;
        public static final int colour_wheel_brightness_slider = 2030174218;
        public static final int colour_wheel_hsb = 2030174219;
        public static final int ic_advanced_color_picker = 2030174220;
        public static final int ic_circadian_lighting = 2030174221;
        public static final int ic_color_cct = 2030174222;
        public static final int ic_color_hsv = 2030174223;
        public static final int oval = 2030174224;
        public static final int oval_default = 2030174225;

        private drawable() {}
    }

    public static final class id {
        public static final int addColoursButton = 2030239744;
        public static final int addColoursButtonLayout = 2030239745;
        public static final int advancedColorPicker = 2030239746;
        public static final int advancedEditTextLayout = 2030239747;
        public static final int advancedLayout = 2030239748;
        public static final int advancedToggle = 2030239749;
        public static final int appBarLayout = 2030239750;
        public static final int blueColourValueEditText = 2030239751;
        public static final int blueSeekBar = 2030239752;
        public static final int blueSeekBarText = 2030239753;
        public static final int blueSeekBarWrapper = 2030239754;
        public static final int cctColorPicker = 2030239755;
        public static final int colorDisplayValue = 2030239756;
        public static final int colorDisplayValueWrapper = 2030239757;
        public static final int colorPickerRootLayout = 2030239758;
        public static final int colorView = 2030239759;
        public static final int colorWheelToggle = 2030239760;
        public static final int containerLayout = 2030239761;
        public static final int customTabStrip = 2030239762;
        public static final int editingPaletteOverlay = 2030239763;
        public static final int greenColourValueEditText = 2030239764;
        public static final int greenSeekBar = 2030239765;
        public static final int greenSeekBarWrapper = 2030239766;
        public static final int gridLayout = 2030239767;
        public static final int hexColourValueEditText = 2030239768;
        public static final int hsbColorPicker = 2030239769;
        public static final int ivInnerBrightness = 2030239770;
        public static final int ivInnerCCT = 2030239771;
        public static final int ivInnerHSB = 2030239772;
        public static final int ivOuterCCT = 2030239773;
        public static final int ivOuterHSB = 2030239774;
        public static final int ivOverlay = 2030239775;
        public static final int ivOverlayCCT = 2030239776;
        public static final int pager = 2030239777;
        public static final int paletteDeleteIcon = 2030239778;
        public static final int paletteView = 2030239779;
        public static final int paletteViewLayout = 2030239780;
        public static final int redColourValueEditText = 2030239781;
        public static final int redSeekBar = 2030239782;
        public static final int redSeekBarWrapper = 2030239783;
        public static final int togglesLayout = 2030239784;
        public static final int toolbar = 2030239785;

        private id() {}
    }

    public static final class layout {
        public static final int activity_basic_scene_creator = 2030305280;
        public static final int cct_color_picker_layout = 2030305281;
        public static final int component_circadian_selector_button = 2030305282;
        public static final int component_color_selector_button = 2030305283;
        public static final int component_color_selector_list = 2030305284;
        public static final int fragment_advanced_pager = 2030305285;
        public static final int fragment_color_picker = 2030305286;
        public static final int fragment_colors_pager = 2030305287;
        public static final int fragment_whites_pager = 2030305288;
        public static final int hsb_color_picker_layout = 2030305289;

        private layout() {}
    }
}
