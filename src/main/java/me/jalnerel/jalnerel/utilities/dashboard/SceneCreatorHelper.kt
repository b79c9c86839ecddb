/*
 * Holds one int result code and a set of string keys for the scene creator, each key equal to its
 * own name.
 */
package me.jalnerel.jalnerel.utilities.dashboard

object SceneCreatorHelper {
    /**
     * The value 3001 equals SimpleSceneCreatorHelper.RESULT_MORE_PRESSED, so comparing against
     * either constant gives the same outcome.
     */
    const val RESULT_MORE_PRESSED = 3001
    const val AURORA_UUID_EXTRA = "AURORA_UUID_EXTRA"
    const val IS_CREATING_NEW_EFFECT = "IS_CREATING_NEW_EFFECT"
    const val IS_CREATING_PAINT_EFFECT = "IS_CREATING_PAINT_EFFECT"
    const val IS_EDITING_EFFECT = "IS_EDITING_EFFECT"
    const val ANIMATION_UUID_EXTRA = "ANIMATION_UUID_EXTRA"
    const val ANIMATION_NAME_EXTRA = "ANIMATION_NAME_EXTRA"
    const val ANIMATION_TYPE_EXTRA = "ANIMATION_TYPE_EXTRA"
    const val ANIMATION_PLUGIN_TYPE_EXTRA = "ANIMATION_PLUGIN_TYPE_EXTRA"
    /**
     * The same value as the IS_STARTING_TUTORIAL constants in ColorPickerHelper and
     * SimpleSceneCreatorHelper, so all three name one key.
     */
    const val IS_STARTING_TUTORIAL = "IS_STARTING_TUTORIAL"
    const val IS_STARTING_SCENE_CREATOR_TUTORIAL = "IS_STARTING_SCENE_CREATOR_TUTORIAL"
    const val IS_STARTING_PALETTE_TUTORIAL = "IS_STARTING_PALETTE_TUTORIAL"
    const val TAB_SELECTION = "TAB_SELECTION"
}
