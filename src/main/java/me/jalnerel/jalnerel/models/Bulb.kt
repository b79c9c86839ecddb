/*
 * Holds one bulb's layout values (order, scale, x, y) and its colour state, along with optional
 * links to the action set and per-channel actions. Each constructor derives the display colour in
 * a different way: from a given integer, from a Kelvin temperature, or from hue, saturation and
 * brightness. Fields not used by that path are set to zero.
 */
package me.jalnerel.jalnerel.models

import android.graphics.Color
import me.jalnerel.jalnerel.Helpers

class Bulb {

    var accessory: Accessory? = null
    var order = 0
    var scale = 0f
    var x = 0f
    var y = 0f
    var temperature: Float = 0f
    var hue: Int = 0
    var saturation: Int = 0
    var color: Int = 0
    var brightness: Int = 0

    var actionSet: ActionSet? = null
    var hueAction: Action? = null
    var saturationAction: Action? = null
    var temperatureAction: Action? = null
    var brightnessAction: Action? = null

    constructor() {}

    constructor(accessory: Accessory?, order: Int, scale: Float, x: Float, y: Float, color: Int) {
        this.accessory = accessory
        this.order = order
        this.scale = scale
        this.x = x
        this.y = y
        this.color = color
        this.temperature = 0F
        this.hue = 0
        this.saturation = 0
        this.brightness = 0
    }

    /**
     * Color is computed from the temperature through Helpers; hue and saturation are zeroed.
     */
    constructor(accessory: Accessory?, order: Int, scale: Float, x: Float, y: Float, brightness: Int, temperature: Float) {
        this.accessory = accessory
        this.order = order
        this.scale = scale
        this.x = x
        this.y = y
        this.temperature = temperature
        this.brightness = brightness
        this.color = colorFromTemperature(temperature)
        this.hue = 0
        this.saturation = 0
    }

    constructor(accessory: Accessory?, order: Int, scale: Float, x: Float, y: Float, hue: Int, brightness: Int, saturation: Int) {
        this.accessory = accessory
        this.order = order
        this.scale = scale
        this.x = x
        this.y = y
        this.hue = hue
        this.brightness = brightness
        this.saturation = saturation
        // Hue is in degrees, while saturation and brightness are percentages scaled to 0..1. For
        // example, hue 120, saturation 100 and brightness 50 become HSV (120, 1.0, 0.5).
        this.color = Color.HSVToColor(floatArrayOf(hue.toFloat(), (saturation/100f), (brightness/100f)))
        this.temperature = 0F
    }


    /**
     * Overwrites position and colour fields only; brightness, order, scale and the action
     * references stay unchanged.
     */
    fun setValues(x: Float, y: Float, color: Int, hue: Int, saturation: Int, temperature: Float) {
        this.x = x
        this.y = y
        this.color = color
        this.temperature = temperature
        this.saturation = saturation
        this.hue = hue
    }

    private fun colorFromTemperature(kelvin: Float): Int {
        return Helpers.colorFromTemperature(kelvin)
    }
}
