package me.jalnerel.jalnerel.firmwareupdate;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int activity_firmware_updates = 1946288128;
        public static final int activity_lightwave_ota = 1946288129;
        public static final int layout_firmware_updates_toolbar = 1946288130;

        private layout() {
        }
    }

    public static final class id {
        public static final int bConnect = 1946222592;
        public static final int bDisconnect = 1946222593;
        public static final int bStartScan = 1946222594;
        public static final int bStopScan = 1946222595;
        public static final int backButton = 1946222596;
        public static final int bluetoothGrantLabel = 1946222597;
        public static final int bluetoothPermissionsPrompt = 1946222598;
        public static final int firmwareUpdateTipsLabel = 1946222599;
        public static final int firmwareUpdatesListView = 1946222600;
        public static final int toolbar = 1946222601;
        public static final int toolbarTitle = 1946222602;

        private id() {
        }
    }
}
