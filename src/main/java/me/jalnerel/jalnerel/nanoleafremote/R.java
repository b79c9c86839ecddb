package me.jalnerel.jalnerel.nanoleafremote;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int RemoteInfoContainer = 1996554240;
        public static final int accessoryNameLabel = 1996554241;
        public static final int accessoryNameTextView = 1996554242;
        public static final int action_remote_settings = 1996554243;
        public static final int appBarLayout = 1996554244;
        public static final int batteryFilledLevelView = 1996554245;
        public static final int batteryUnfilledLevelView = 1996554246;
        public static final int batteryView = 1996554247;
        public static final int cardView = 1996554248;
        public static final int cellLayout = 1996554249;
        public static final int checkmarkImageView = 1996554250;
        public static final int chevronImageView = 1996554251;
        public static final int closeTextView = 1996554252;
        public static final int collapsingToolbarLayout = 1996554253;
        public static final int customTabStrip = 1996554254;
        public static final int editText = 1996554255;
        public static final int effectDescriptionTextView = 1996554256;
        public static final int effectNameTextView = 1996554257;
        public static final int emptyButtonsLayout = 1996554258;
        public static final int emptyRemoteImageView = 1996554259;
        public static final int emptyRemotesLayout = 1996554260;
        public static final int errorTextView = 1996554261;
        public static final int fragmentView = 1996554262;
        public static final int glBottomAnimation = 1996554263;
        public static final int glBottomDescription = 1996554264;
        public static final int glBottomHeader = 1996554265;
        public static final int glEndProgressBar = 1996554266;
        public static final int glStartNextArrow = 1996554267;
        public static final int glStartPreviousArrow = 1996554268;
        public static final int glStartProgressBar = 1996554269;
        public static final int glTopAnimation = 1996554270;
        public static final int glTopProgressBar = 1996554271;
        public static final int imageHex = 1996554272;
        public static final int indexTextView = 1996554273;
        public static final int isSelectedImageView = 1996554274;
        public static final int learnMoreTextView = 1996554275;
        public static final int lightPanelAnimationName = 1996554276;
        public static final int lightPanelName = 1996554277;
        public static final int locateButton = 1996554278;
        public static final int nextStepArrow = 1996554279;
        public static final int noRemotesCardView = 1996554280;
        public static final int previousStepArrow = 1996554281;
        public static final int progressBar = 1996554282;
        public static final int progress_bar = 1996554283;
        public static final int recyclerView = 1996554284;
        public static final int remoteAddDevice = 1996554285;
        public static final int remoteAnimation = 1996554286;
        public static final int remoteDescriptionTextView = 1996554287;
        public static final int remoteLearnMoreTextView = 1996554288;
        public static final int remoteNameTextView = 1996554289;
        public static final int remoteRecyclerView = 1996554290;
        public static final int remoteSideDescriptionTextView = 1996554291;
        public static final int remoteSideNameTextView = 1996554292;
        public static final int remoteTitleTextView = 1996554293;
        public static final int remoteVideoImageView = 1996554294;
        public static final int remoteVideoTitle = 1996554295;
        public static final int remoteViewPager = 1996554296;
        public static final int remotes_menu_group = 1996554297;
        public static final int sceneView = 1996554298;
        public static final int scrollView = 1996554299;
        public static final int shopNowTextView = 1996554300;
        public static final int spacer = 1996554301;
        public static final int topLayout = 1996554302;
        public static final int viewPagerIndicator = 1996554303;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_add_remote = 1996619776;
        public static final int activity_remote_animations = 1996619777;
        public static final int activity_remote_side = 1996619778;
        public static final int activity_remotes = 1996619779;
        public static final int cell_info_remote_item = 1996619780;
        public static final int cell_remote_effect = 1996619781;
        public static final int cell_remote_effect_simple = 1996619782;
        public static final int cell_remote_item = 1996619783;
        public static final int cell_remote_side_device = 1996619784;
        public static final int cell_remote_side_devices_header = 1996619785;
        public static final int cell_remote_side_header = 1996619786;
        public static final int component_remote_view = 1996619787;
        public static final int component_remotes_end_view = 1996619788;
        public static final int fragment_remote = 1996619789;
        public static final int fragment_remote_settings = 1996619790;
        public static final int fragment_remote_settings_cell = 1996619791;
        public static final int name_remote_dialog = 1996619792;
    }

    public static final class menu {
        private menu() {
        }

        public static final int menu_remotes = 1996685312;
    }
}
