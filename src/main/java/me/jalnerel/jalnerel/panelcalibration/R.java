package me.jalnerel.jalnerel.panelcalibration;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int auroraViewContainer = 1979777024;
        public static final int backButton = 1979777025;
        public static final int bestCalibrationTipText = 1979777026;
        public static final int brightnessEditText = 1979777027;
        public static final int brightnessIcon = 1979777028;
        public static final int brightnessSeekBar = 1979777029;
        public static final int brightnessSeekBarContainer = 1979777030;
        public static final int calibratePanelContainer = 1979777031;
        public static final int calibratePreviewContainer = 1979777032;
        public static final int clearSelectionButton = 1979777033;
        public static final int colorFactorEditText = 1979777034;
        public static final int colorFactorIcon = 1979777035;
        public static final int colorFactorSeekBar = 1979777036;
        public static final int colorFactorSeekBarContainer = 1979777037;
        public static final int colourView = 1979777038;
        public static final int colourWheelView = 1979777039;
        public static final int nextButton = 1979777040;
        public static final int previewTabStrip = 1979777041;
        public static final int previewText = 1979777042;
        public static final int progressBar = 1979777043;
        public static final int seekBarContainer = 1979777044;
        public static final int temperatureSeekBar = 1979777045;
        public static final int temperatureSeekBarWrapper = 1979777046;
        public static final int topTextView = 1979777047;
        public static final int zoomableLayout = 1979777048;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_panel_calibration = 1979842560;
        public static final int component_calibrate_panels = 1979842561;
        public static final int component_calibrate_preview = 1979842562;
    }
}
