/*
 * A single color swatch button that inflates either a plain color layout or a circadian layout and
 * remembers which one it used. That choice decides which selected and unselected backgrounds
 * setIsSelected applies. ColorSelectorListView creates these buttons, tints them with setColor and
 * updates their selection state on each repaint.
 */
package me.jalnerel.jalnerel.colorpicker.customui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import me.jalnerel.jalnerel.colorpicker.R

class ColorSelectorButtonView : FrameLayout {
    private var circadianSupported : Boolean = false
    /**
     * Holds the last value passed to setColor; getColor returns this rather than reading the view,
     * so it stays 0 until setColor runs.
     */
    private var colorValue : Int = 0

    constructor(context: Context) : super(context, null) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    fun setColor(value: Int) {
        findViewById<ImageView>(R.id.colorView).setColorFilter(value)
        colorValue = value
    }

    fun getColor() : Int {
        return colorValue
    }

    /**
     * Picks one of four backgrounds. The circadian pair is used only when index is INDEX_CCT and
     * this button was built with the circadian layout, so a plain button at index 0 still gets the
     * color backgrounds.
     */
    fun setIsSelected(isSelected: Boolean, index: Int) {
        if (isSelected) {
            if ((index == ColorSelectorListView.INDEX_CCT) && this.circadianSupported) {
                findViewById<FrameLayout>(R.id.containerLayout).setBackgroundResource(R.drawable.background_cl_selector_selected)
            } else {
                findViewById<FrameLayout>(R.id.containerLayout).setBackgroundResource(R.drawable.background_color_selector_selected)
            }
        } else {
            if ((index == ColorSelectorListView.INDEX_CCT) && this.circadianSupported) {
                findViewById<FrameLayout>(R.id.containerLayout).setBackgroundResource(R.drawable.background_cl_selector_unselected)
            } else {
                findViewById<FrameLayout>(R.id.containerLayout).setBackgroundResource(R.drawable.background_color_selector_unselected)
            }
        }
    }

    /**
     * setColor and setIsSelected look up colorView and containerLayout in whichever layout was
     * inflated, so both layouts need those ids.
     */
    private fun initialize() {
        inflate(context, R.layout.component_color_selector_button, this)
        this.circadianSupported = false
    }

    private fun initializeCircadian() {
        inflate(context, R.layout.component_circadian_selector_button, this)
        this.circadianSupported = true
    }

    /**
     * Only this constructor can build the circadian variant, by passing circadian as true.
     */
    constructor(context: Context, circadian: Boolean = false) : super(context) {
        if (circadian) {
            initializeCircadian()
        } else {
            initialize()
        }
    }
}
