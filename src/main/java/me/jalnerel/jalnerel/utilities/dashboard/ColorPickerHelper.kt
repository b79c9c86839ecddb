/*
 * Holds string key constants in a companion object, so they are read as ColorPickerHelper.COLOR
 * without an instance; each value spells its own name, with one exception.
 */
package me.jalnerel.jalnerel.utilities.dashboard

class ColorPickerHelper {
    companion object {
        const val COLOR = "COLOR"
        const val PALETTE_NAME = "PALETTE_NAME"
        const val TEMPERATURE = "TEMPERATURE"
        const val IS_CREATING_PALETTE = "IS_CREATING_PALETTE"
        const val IS_CIRCADIAN_TEMP = "IS_CIRCADIAN_TEMP"
        const val TEMPORARY_PALETTE = "TEMPORARY_PALETTE"
        /**
         * The constant is named TimeofDay but its value is TimeOfDay with a capital O, so a
         * literal typed from the name would not equal it.
         */
        const val TimeofDay = "TimeOfDay"
        const val IS_STARTING_TUTORIAL = "IS_STARTING_TUTORIAL"
        const val IS_CREATING_BASIC_SCENE = "IS_CREATING_BASIC_SCENE"
        const val FOR_SIMPLE_SCENE = "FOR_SIMPLE_SCENE"
    }
}
