/*
 * Callbacks for reporting picked HSB colors; temperature and brightness callbacks default to doing
 * nothing.
 */
package me.jalnerel.jalnerel.colorpicker

import me.jalnerel.jalnerel.colorpicker.models.Temperature

interface ColorPickerListener {
    fun onHSBColor(hue: Float, saturation: Float, brightness: Float)
    fun onTempValue(minMaxMeanTemperature: Temperature) {}
    fun onBrightnessChanged(brightness: Float, fromUser: Boolean) {}
}
