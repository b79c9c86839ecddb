/*
 * A tappable frame showing a label and an optional icon, read from XML attributes, which behaves
 * as one member of a radio-style group. The group is not held here: the host supplies it through
 * CustomToggleButtonInterface. A click turns this button on, asks the host for the group so each
 * member can be turned off, and then reports the selection. Styling is recomputed on every
 * setIsToggled call, so the view's look follows the last isOn value passed.
 */
package me.jalnerel.jalnerel.customui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import me.jalnerel.jalnerel.R

class CustomToggleButton : FrameLayout
{
    // When this toggle button is toggled, we need to untoggle any toggled sibling buttons (implicitly in a radio button group)
    interface CustomToggleButtonInterface {
        fun getButtonGroup() : List<CustomToggleButton>?
        fun buttonSelected(view: View)
    }
    // Stays null until the host sets it; while null, a click styles this button as on but resets
    // no siblings and reports nothing.
    private var callback: CustomToggleButtonInterface? = null

    private var isToggled = false

    fun setCustomToggleButtonInterface(callback: CustomToggleButtonInterface)
    {
        this.callback = callback
    }

    fun setIsToggled(isOn: Boolean, resetGroup: Boolean = false, notifyCallback: Boolean = false) {
        isToggled = isOn

        // Untoggle all other buttons in the button group
        if (resetGroup) {
            // Siblings are reset with resetGroup left false, so they do not call back into the
            // group again.
            callback?.getButtonGroup()?.forEach { it.setIsToggled(false) }
            callback?.buttonSelected(this)
        }

        // Configure the appearance of this button
        if (isOn) {
            // The styling below runs after the group reset, so it follows isOn as passed in here.
            setBackgroundResource(R.drawable.background_custom_toggle_button_on)
            findViewById<TextView>(R.id.textView).setTextColor(ContextCompat.getColor(context, R.color.textColorReversed))
            // Turning on keeps the current font family and adds bold; turning off rebuilds the
            // typeface from the current one with NORMAL style.
            findViewById<TextView>(R.id.textView).setTypeface(findViewById<TextView>(R.id.textView).typeface, Typeface.BOLD)
            findViewById<ImageView>(R.id.imageView).setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.textColorReversed
                ))
        }
        else {
            setBackgroundResource(R.drawable.background_custom_toggle_button_selector)
            findViewById<TextView>(R.id.textView).setTextColor(ContextCompat.getColor(context, R.color.textColor))
            findViewById<TextView>(R.id.textView).setTypeface(Typeface.create(findViewById<TextView>(R.id.textView).typeface, Typeface.NORMAL))
            findViewById<ImageView>(R.id.imageView).setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.textColor
                ))
        }
    }

    // ----------------- Initializations ------------------------
    constructor(context: Context): super(context) {
        // Each constructor ends in initialize, so inflation, attribute reading and the off state
        // are applied however the view is created.
        initialize(null)
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        initialize( attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        initialize(attrs)
    }

    private fun initialize(attrs: AttributeSet? = null) {
        View.inflate(context, R.layout.custom_toggle_button, this)

        val array = context.obtainStyledAttributes(attrs, R.styleable.CustomToggleButton, 0, 0)
        try {
            // Styleable index 1: label text, index 0: image resource
            val label = array.getText(1)
            // A result of 0 means the attribute was not set, which hides the icon so only the
            // label remains.
            val imageId = array.getResourceId(0, 0)
            findViewById<TextView>(R.id.textView).text = label
            if (imageId == 0) {
                findViewById<ImageView>(R.id.imageView).visibility = View.GONE
            }
            else {
                findViewById<ImageView>(R.id.imageView).setImageResource(imageId)
                findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
            }
        } finally {
            // release the TypedArray so that it can be reused
            array.recycle()
        }

        // A click always asks for the on state, so tapping a button that is already on resets the
        // group and notifies the host again.
        this.setOnClickListener {
            setIsToggled(true, resetGroup = true, notifyCallback = true)
        }

        // Every button starts styled as off until the host chooses one.
        setIsToggled(false)
    }
}
