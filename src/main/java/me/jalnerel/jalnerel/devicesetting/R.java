package me.jalnerel.jalnerel.devicesetting;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int bottomBorder = 2080440320;
        public static final int brightnessDescription = 2080440321;
        public static final int brightnessMode = 2080440322;
        public static final int brightnessSliders = 2080440323;
        public static final int buttonLayout = 2080440324;
        public static final int calibrateBrightnessSensorLayout;
        public static final int calibrateButton;
        public static final int calibrateCell = 2080440327;
        public static final int calibrateText = 2080440328;
        public static final int calibrationLayout = 2080440329;
        public static final int cancelButton;
        public static final int cellLayout = 2080440331;
        public static final int defaultDeviceNameValue;
        public static final int deleteButton;
        public static final int deviceBrightnessModeLayout = 2080440334;
        public static final int deviceNameLayout;
        public static final int deviceNameValue;
        public static final int deviceProvisionLayout = 2080440337;
        public static final int deviceSceneChangeInfoButton;
        public static final int deviceSceneChangeText;
        public static final int deviceSettingLinearLayout = 2080440340;
        public static final int deviceSyncCell = 2080440341;
        public static final int deviceSyncInfoButton;
        public static final int deviceSyncText = 2080440343;
        public static final int enableRemoteDescription;
        public static final int enableRemoteNestedScrollView = 2080440345;
        public static final int enableRemotePopUp;
        public static final int enableRemoteTitle;
        public static final int enableThreadCell = 2080440348;
        public static final int enableThreadLayout;
        public static final int expandedDescription = 2080440350;
        public static final int firmWareVersionValue;
        public static final int hardWareVersionSection;
        public static final int hardWareVersionValue;
        public static final int infoButton = 2080440354;
        public static final int itemChevron = 2080440355;
        public static final int itemList = 2080440356;
        public static final int itemTitle = 2080440357;
        public static final int itemValue = 2080440358;
        public static final int lastSyncedText;
        public static final int locateButton;
        public static final int maxBrightnessIcon = 2080440361;
        public static final int maxWarning = 2080440362;
        public static final int maximumBrightness;
        public static final int minBrightnessIcon = 2080440364;
        public static final int minWarning = 2080440365;
        public static final int minimumBrightness;
        public static final int modelNumberValue;
        public static final int notAvailable = 2080440368;
        public static final int okButton;
        public static final int panelCalibrationCell = 2080440370;
        public static final int panelCalibrationIcon = 2080440371;
        public static final int panelCalibrationText = 2080440372;
        public static final int popupOverlay;
        public static final int provisionedInfoCard = 2080440374;
        public static final int provisionedRetryText = 2080440375;
        public static final int provisionedTitle = 2080440376;
        public static final int remoteControlInfoDescription;
        public static final int remoteControlInfoNestedScrollView = 2080440378;
        public static final int remoteControlInfoPopUp;
        public static final int remoteControlInfoTitle = 2080440380;
        public static final int resetDefaultCell = 2080440381;
        public static final int restoreFromBackupLayout;
        public static final int retainOnOffStateSwitch = 2080440383;
        public static final int sceneTransitionStateSwitch;
        public static final int serialNumberValue;
        public static final int settingCategoryTitle = 2080440386;
        public static final int shadowOverlay = 2080440387;
        public static final int signInButton = 2080440388;
        public static final int signInLayout = 2080440389;
        public static final int signInText = 2080440390;
        public static final int signInToCloud;
        public static final int syncedStateSwitch;
        public static final int textMax = 2080440393;
        public static final int textMin = 2080440394;
        public static final int titleCell = 2080440395;
        public static final int titleCellChevron = 2080440396;
        public static final int titleCellIcon = 2080440397;
        public static final int titleCellName = 2080440398;
        public static final int titleCellSwitch = 2080440399;
        public static final int titleDescription = 2080440400;
        public static final int updatingRhythmModeNestedScrollView = 2080440401;
        public static final int updatingRhythmModePopUp;
        public static final int updatingRhythmModeProgressBar = 2080440403;
        public static final int updatingRhythmModeTitle;
        public static final int utilButton = 2080440405;
        public static final int yesButton;

        private id() {
        }

        static {
            int i = 2080440325;
            calibrateBrightnessSensorLayout = i;
            int i2 = 2080440326;
            calibrateButton = i2;
            int i3 = 2080440330;
            cancelButton = i3;
            int i4 = 2080440332;
            defaultDeviceNameValue = i4;
            int i5 = 2080440333;
            deleteButton = i5;
            int i6 = 2080440335;
            deviceNameLayout = i6;
            int i7 = 2080440336;
            deviceNameValue = i7;
            int i8 = 2080440338;
            deviceSceneChangeInfoButton = i8;
            int i9 = 2080440339;
            deviceSceneChangeText = i9;
            int i10 = 2080440342;
            deviceSyncInfoButton = i10;
            int i11 = 2080440344;
            enableRemoteDescription = i11;
            int i12 = 2080440346;
            enableRemotePopUp = i12;
            int i13 = 2080440347;
            enableRemoteTitle = i13;
            int i14 = 2080440349;
            enableThreadLayout = i14;
            int i15 = 2080440351;
            firmWareVersionValue = i15;
            int i16 = 2080440352;
            hardWareVersionSection = i16;
            int i17 = 2080440353;
            hardWareVersionValue = i17;
            int i18 = 2080440359;
            lastSyncedText = i18;
            int i19 = 2080440360;
            locateButton = i19;
            int i20 = 2080440363;
            maximumBrightness = i20;
            int i21 = 2080440366;
            minimumBrightness = i21;
            int i22 = 2080440367;
            modelNumberValue = i22;
            int i23 = 2080440369;
            okButton = i23;
            int i24 = 2080440373;
            popupOverlay = i24;
            int i25 = 2080440377;
            remoteControlInfoDescription = i25;
            int i26 = 2080440379;
            remoteControlInfoPopUp = i26;
            int i27 = 2080440382;
            restoreFromBackupLayout = i27;
            int i28 = 2080440384;
            sceneTransitionStateSwitch = i28;
            int i29 = 2080440385;
            serialNumberValue = i29;
            int i30 = 2080440391;
            signInToCloud = i30;
            int i31 = 2080440392;
            syncedStateSwitch = i31;
            int i32 = 2080440402;
            updatingRhythmModePopUp = i32;
            int i33 = 2080440404;
            updatingRhythmModeTitle = i33;
            int i34 = 2080440406;
            yesButton = i34;
        }
    }

    public static final class layout {
        public static final int activity_device_setting = 2080505856;
        public static final int device_config_about_card = 2080505857;
        public static final int device_config_backup_card = 2080505858;
        public static final int device_config_brightness_card = 2080505859;
        public static final int device_config_card_global_touch = 2080505860;
        public static final int device_config_card_touch = 2080505861;
        public static final int device_config_color_calibration_card = 2080505862;
        public static final int device_config_remote_control_card = 2080505863;
        public static final int device_config_scene_animation_card = 2080505864;
        public static final int device_setting_category_title = 2080505865;
        public static final int device_setting_option_item = 2080505866;
        public static final int device_setting_option_item_brightness_sliders = 2080505867;
        public static final int device_setting_retain_on_off_state = 2080505868;
        public static final int layout_device_setting_buttons = 2080505869;

        private layout() {
        }
    }
}
