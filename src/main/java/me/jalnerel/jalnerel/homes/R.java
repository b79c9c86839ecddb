package me.jalnerel.jalnerel.homes;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int accessoriesRecyclerView = 1962999808;
        public static final int accessorySwipeLayout = 1962999809;
        public static final int appBarLayout = 1962999810;
        public static final int cellDeviceIconHolder = 1962999811;
        public static final int cellDeviceNameHolder = 1962999812;
        public static final int cellDragIconHolder = 1962999813;
        public static final int cellRoomIconHolder = 1962999814;
        public static final int cellRoomNameHolder = 1962999815;
        public static final int deleteButton = 1962999816;
        public static final int editButton = 1962999817;
        public static final int fab = 1962999818;
        public static final int fabAddHome = 1962999819;
        public static final int fab_add_device = 1962999820;
        public static final int fab_add_room = 1962999821;
        public static final int fillButton = 1962999822;
        public static final int fragmentView = 1962999823;
        public static final int homeButton = 1962999824;
        public static final int homesRecyclerView = 1962999825;
        public static final int paletteButton = 1962999826;
        public static final int recyclerView = 1962999827;
        public static final int renameButton = 1962999828;
        public static final int roomFragmentToolbarIcon = 1962999829;
        public static final int roomFragmentToolbarName = 1962999830;
        public static final int roomFragmentToolbarNameContainer = 1962999831;
        public static final int roomsActivity = 1962999832;
        public static final int searchPreferenceFragment = 1962999833;
        public static final int swipeLayout = 1962999834;
        public static final int toolbar = 1962999835;
        public static final int toolbar_header = 1962999836;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_device_rearrange = 1963065344;
        public static final int activity_manage_homes = 1963065345;
        public static final int activity_rooms = 1963065346;
        public static final int cell_accessory_action = 1963065347;
        public static final int cell_accessory_card = 1963065348;
        public static final int cell_room_title = 1963065349;
        public static final int component_toolbar_homes = 1963065350;
        public static final int component_toolbar_rooms = 1963065351;
        public static final int controllable_accessory_swipe_options = 1963065352;
        public static final int fragment_home = 1963065353;
        public static final int fragment_rearrange_devices = 1963065354;
        public static final int fragment_room_edit = 1963065355;
        public static final int fragment_rooms = 1963065356;
        public static final int room_action = 1963065357;
        public static final int rooms_swipe_options = 1963065358;

        private layout() {
        }
    }
}
