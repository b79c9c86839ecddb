/*
 * Holds one int result code and string keys for the simple scene creator, each key equal to its
 * own name.
 */
package me.jalnerel.jalnerel.utilities.dashboard

object SimpleSceneCreatorHelper {
    /**
     * The value 3001 equals SceneCreatorHelper.RESULT_MORE_PRESSED.
     */
    const val RESULT_MORE_PRESSED = 3001

    const val ACCESSORY_UUID_EXTRA = "ACCESSORY_UUID_EXTRA"
    const val SCENE_NAME_EXTRA = "SCENE_NAME_EXTRA"
    const val SCENE_TYPE_EXTRA = "SCENE_TYPE_EXTRA"
    const val SCENE_PLUGIN_TYPE_EXTRA = "SCENE_PLUGIN_TYPE_EXTRA"
    /**
     * This value and the two tutorial values below match the constants of the same names in
     * SceneCreatorHelper, so they name the same keys.
     */
    const val IS_CREATING_NEW_EFFECT = "IS_CREATING_NEW_EFFECT"
    const val IS_EDITING_SCENE = "IS_EDITING_SCENE"
    const val SCENE_UUID_EXTRA = "SCENE_UUID_EXTRA"
    const val IS_STARTING_TUTORIAL = "IS_STARTING_TUTORIAL"
    const val IS_STARTING_SCENE_CREATOR_TUTORIAL = "IS_STARTING_SCENE_CREATOR_TUTORIAL"
    const val IS_STARTING_PALETTE_TUTORIAL = "IS_STARTING_PALETTE_TUTORIAL"

}
