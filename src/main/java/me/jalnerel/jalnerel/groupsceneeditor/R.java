package me.jalnerel.jalnerel.groupsceneeditor;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.MenuRes;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    @IdRes
    public static final int accessoriesRecyclerView = 2046885888;
    @IdRes
    public static final int accessoryIconImageView = 2046885889;
    @IdRes
    public static final int accessoryNameTextView = 2046885890;
    @IdRes
    public static final int accessorySwipeLayout = 2046885891;
    @IdRes
    public static final int action_next = 2046885892;
    @IdRes
    public static final int action_save = 2046885893;
    @IdRes
    public static final int addGroupSceneButton = 2046885894;
    @IdRes
    public static final int animationSelector = 2046885895;
    @IdRes
    public static final int animationTab = 2046885896;
    @IdRes
    public static final int appBarLayout = 2046885897;
    @IdRes
    public static final int bDeleteGroupScene = 2046885898;
    @IdRes
    public static final int backButton = 2046885899;
    @IdRes
    public static final int brightnessBar = 2046885900;
    @IdRes
    public static final int cogwheelLayout = 2046885901;
    @IdRes
    public static final int colorPickerLayout = 2046885902;
    @IdRes
    public static final int coloursImageView = 2046885903;
    @IdRes
    public static final int constraintLayout = 2046885904;
    @IdRes
    public static final int deleteButton = 2046885905;
    @IdRes
    public static final int deviceNameTextView = 2046885906;
    @IdRes
    public static final int deviceSwitch = 2046885907;
    @IdRes
    public static final int devicesHeaderTextView = 2046885908;
    @IdRes
    public static final int fillButton = 2046885909;
    @IdRes
    public static final int fragmentView = 2046885910;
    @IdRes
    public static final int homeButton = 2046885911;
    @IdRes
    public static final int iconImageView = 2046885912;
    @IdRes
    public static final int instructionLayout = 2046885913;
    @IdRes
    public static final int labelEditText = 2046885914;
    @IdRes
    public static final int labelLayout = 2046885915;
    @IdRes
    public static final int paletteButton = 2046885916;
    @IdRes
    public static final int recyclerView = 2046885917;
    @IdRes
    public static final int roomFragmentToolbarName = 2046885918;
    @IdRes
    public static final int roomNameTextView = 2046885919;
    @IdRes
    public static final int rootLayout = 2046885920;
    @IdRes
    public static final int sceneDetailRecyclerView = 2046885921;
    @IdRes
    public static final int scenePickerView = 2046885922;
    @IdRes
    public static final int searchPreferenceFragment = 2046885923;
    @IdRes
    public static final int swipeLayout = 2046885924;
    @IdRes
    public static final int toolbar = 2046885925;
    @IdRes
    public static final int toolbarSubText = 2046885926;
    @IdRes
    public static final int toolbarTitle = 2046885927;
    @IdRes
    public static final int toolbar_header = 2046885928;
  }

  public static final class layout {
    private layout() {}

    @LayoutRes
    public static final int activity_animation_selector_wrapper_group_scene = 2046951424;
    @LayoutRes
    public static final int activity_animations = 2046951425;
    @LayoutRes
    public static final int activity_group_scenes = 2046951426;
    @LayoutRes
    public static final int activity_groupscene_edit = 2046951427;
    @LayoutRes
    public static final int activity_manage_accessories_list = 2046951428;
    @LayoutRes
    public static final int activity_new_group_scene_editor = 2046951429;
    @LayoutRes
    public static final int activity_scene_detail = 2046951430;
    @LayoutRes
    public static final int cell_action = 2046951431;
    @LayoutRes
    public static final int cell_action_empty = 2046951432;
    @LayoutRes
    public static final int cell_group_scene_device = 2046951433;
    @LayoutRes
    public static final int cell_group_scene_room = 2046951434;
    @LayoutRes
    public static final int cell_scene_picker = 2046951435;
    @LayoutRes
    public static final int component_toolbar_groupscene = 2046951436;
    @LayoutRes
    public static final int editable_accessory_action = 2046951437;
    @LayoutRes
    public static final int editable_accessory_swipe_options = 2046951438;
    @LayoutRes
    public static final int fragment_groupscenes = 2046951439;
    @LayoutRes
    public static final int layout_group_scene_editor_toolbar = 2046951440;
  }

  public static final class menu {
    private menu() {}

    @MenuRes
    public static final int menu_manage_accessories = 2047016960;
  }
}
