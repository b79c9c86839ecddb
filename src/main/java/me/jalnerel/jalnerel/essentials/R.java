package me.jalnerel.jalnerel.essentials;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int background_essentials_icon = 1912668160;

        private drawable() {
        }
    }

    public static final class id {
        public static final int appBarLayout;
        public static final int backButton;
        public static final int brightnessBar;
        public static final int brightnessIcon = 1912733699;
        public static final int circTimelineRootLayout = 1912733700;
        public static final int circadianSettingsToggle;
        public static final int collapsingLayout = 1912733702;
        public static final int colorPickerLayout;
        public static final int colorPickerScrollView;
        public static final int colorSelectorListView;
        public static final int colorWheelToggle;
        public static final int container = 1912733707;
        public static final int controlLayout;
        public static final int controlLayout_basicScene = 1912733709;
        public static final int controlLayout_top;
        public static final int coordinatorLayout;
        public static final int currentTimeLayout;
        public static final int currentTimeView;
        public static final int dayEndGuideline;
        public static final int dayEndTimeText;
        public static final int dayStartGuideline;
        public static final int dayStartTimeText;
        public static final int deviceNameTextView;
        public static final int deviceSettingsIconImageView;
        public static final int deviceSwitch;
        public static final int eveningTimeText;
        public static final int moonIcon;
        public static final int morningTimeText;
        public static final int nowPlayingTextView = 1912733724;
        public static final int paletteImageView;
        public static final int parentLayout;
        public static final int roomNameTextView;
        public static final int rvEssentialsDevicesList;
        public static final int sceneIcon;
        public static final int sceneInfo = 1912733730;
        public static final int sceneNameTextView;
        public static final int sceneTypeIcon;
        public static final int smarterPartner;
        public static final int smarterPartnerBackground = 1912733734;
        public static final int smarterPartnerLayout;
        public static final int smarterpartnerIcon = 1912733736;
        public static final int tabSwitcher;
        public static final int timeGuideline;
        public static final int timeline;
        public static final int togglesLayout = 1912733740;
        public static final int toolbar = 1912733741;
        public static final int tvDeviceName;
        public static final int tvRefresh;
        public static final int tvSelectYourDevice = 1912733744;
        public static final int warningDetailsTextView = 1912733745;
        public static final int warningLayout;
        public static final int warningTextView;

        private id() {
        }

        static {
            int i = 1912733696;
            appBarLayout = i;
            int i2 = 1912733697;
            backButton = i2;
            int i3 = 1912733698;
            brightnessBar = i3;
            int i4 = 1912733701;
            circadianSettingsToggle = i4;
            int i5 = 1912733703;
            colorPickerLayout = i5;
            int i6 = 1912733704;
            colorPickerScrollView = i6;
            int i7 = 1912733705;
            colorSelectorListView = i7;
            int i8 = 1912733706;
            colorWheelToggle = i8;
            int i9 = 1912733708;
            controlLayout = i9;
            int i10 = 1912733710;
            controlLayout_top = i10;
            int i11 = 1912733711;
            coordinatorLayout = i11;
            int i12 = 1912733712;
            currentTimeLayout = i12;
            int i13 = 1912733713;
            currentTimeView = i13;
            int i14 = 1912733714;
            dayEndGuideline = i14;
            int i15 = 1912733715;
            dayEndTimeText = i15;
            int i16 = 1912733716;
            dayStartGuideline = i16;
            int i17 = 1912733717;
            dayStartTimeText = i17;
            int i18 = 1912733718;
            deviceNameTextView = i18;
            int i19 = 1912733719;
            deviceSettingsIconImageView = i19;
            int i20 = 1912733720;
            deviceSwitch = i20;
            int i21 = 1912733721;
            eveningTimeText = i21;
            int i22 = 1912733722;
            moonIcon = i22;
            int i23 = 1912733723;
            morningTimeText = i23;
            int i24 = 1912733725;
            paletteImageView = i24;
            int i25 = 1912733726;
            parentLayout = i25;
            int i26 = 1912733727;
            roomNameTextView = i26;
            int i27 = 1912733728;
            rvEssentialsDevicesList = i27;
            int i28 = 1912733729;
            sceneIcon = i28;
            int i29 = 1912733731;
            sceneNameTextView = i29;
            int i30 = 1912733732;
            sceneTypeIcon = i30;
            int i31 = 1912733733;
            smarterPartner = i31;
            int i32 = 1912733735;
            smarterPartnerLayout = i32;
            int i33 = 1912733737;
            tabSwitcher = i33;
            int i34 = 1912733738;
            timeGuideline = i34;
            int i35 = 1912733739;
            timeline = i35;
            int i36 = 1912733742;
            tvDeviceName = i36;
            int i37 = 1912733743;
            tvRefresh = i37;
            int i38 = 1912733746;
            warningLayout = i38;
            int i39 = 1912733747;
            warningTextView = i39;
        }
    }

    public static final class layout {
        public static final int activity_essentials_control = 1912799232;
        public static final int activity_smarter_partner_control = 1912799233;
        public static final int essentials_discovery_fragment = 1912799234;
        public static final int fragment_circ_timeline = 1912799235;
        public static final int item_essentials_devices_list = 1912799236;

        private layout() {
        }
    }
}
