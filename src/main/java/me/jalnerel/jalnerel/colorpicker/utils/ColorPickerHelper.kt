/*
 * Converts a percentage into a temperature inside a minimum-to-maximum range chosen by accessory
 * type.
 */
package me.jalnerel.jalnerel.colorpicker.utils

import me.jalnerel.jalnerel.models.Accessory

class ColorPickerHelper {
    companion object {
        fun calculateTemperature(
            tempPercentage: Int,
            accessoryType: Accessory.TYPE
        ): Int {
            val (min, max) = when (accessoryType) {
                Accessory.TYPE.AURORA, Accessory.TYPE.RHYTHM, Accessory.TYPE.CANVAS, Accessory.TYPE.ULP -> 1200 to 6500
                Accessory.TYPE.ELEMENTS -> 1800 to 6500
                else -> 2500 to 20000
            }
            return getValueFromRange(tempPercentage, min, max)
        }

        private fun getValueFromRange(percentage: Int, min: Int, max: Int): Int {
            val range = max - min

            // Multiplying before dividing keeps precision. For example, 50 percent for ELEMENTS
            // gives 1800 + (4700 * 50) / 100 = 4150. Integer division truncates, and percentages
            // outside 0 to 100 are not clamped.
            return min + (range * percentage) / 100
        }
    }
}
