/*
 * Models one panel as a Light with a centre, side length, orientation, colour and brightness, and
 * turns that state into a line of animation text. The colour property simply reads and writes the
 * inherited color, and isRhythm is decided only by the panel ID range.
 */
package me.jalnerel.jalnerel.models

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.util.AttributeSet
import me.jalnerel.jalnerel.Helpers

open class Aurora : Light {

    lateinit var centre: Point

    var sideLength: Float = 0.toFloat()

    var index: Int = 0

    @get:JvmName("shouldShowController")
    var showController = false

    open val isRhythm: Boolean
        get() {
            val panelID = panelID
            // The range is inclusive, so IDs 256 and 512 count, while 255 and 513 do not.
            return panelID >= 256 && panelID <= 512
        }

    var colour: Int
        get() {
            return this.color
        }
        set(value) {
            this.color = value
        }

    constructor(context: Context, panelID: Int, centre: Point, sideLength: Float, orientation: Float, color: Int, brightness: Float, index: Int, showController: Boolean) : super(context) {
        this.panelID = panelID
        this.centre = centre
        this.sideLength = sideLength
        this.orientation = orientation
        this.color = color
        this.brightness = brightness
        this.index = index
        this.showController = showController
    }

    /**
     * This constructor leaves centre unassigned, so reading it before it is set throws.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)


    override fun animationData(): String {

        // Brightness is treated as a percentage, so 150 clamps to 1 and -10 clamps to 0.
        val clampedBrightness = Helpers.clamp(this.brightness / 100.0f, 0f, 1f)

        // With brightness 50, a red of 255 gives 127.5, which toInt truncates to 127.
        val brightnessAdjustedRed = (Color.red(this.color) * clampedBrightness).toInt()
        val brightnessAdjustedGreen = (Color.green(this.color) * clampedBrightness).toInt()
        val brightnessAdjustedBlue = (Color.blue(this.color) * clampedBrightness).toInt()

        // For panel 300 with channels 127, 0 and 0, the output is "300 1 127 0 0 0 5".
        return String.format("%d %d %d %d %d 0 %d", panelID, 1, brightnessAdjustedRed, brightnessAdjustedGreen, brightnessAdjustedBlue, 5)
    }

}
