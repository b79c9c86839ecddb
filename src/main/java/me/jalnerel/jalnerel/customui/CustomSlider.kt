/*
 * Wraps a Material Slider inflated from a layout into a view that fills its parent's width and
 * sizes its height to its content. The value label is shown as a whole percent.
 */
package me.jalnerel.jalnerel.customui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.slider.LabelFormatter
import com.google.android.material.slider.Slider
import me.jalnerel.jalnerel.R
import kotlin.math.roundToInt

class CustomSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
{
    val slider: Slider

    init {
        View.inflate(context, R.layout.custom_slider, this)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        slider = findViewById(R.id.slider)

        // Show percent sign beside the numerical value
        slider.setLabelFormatter(object : LabelFormatter {
            override fun getFormattedValue(value: Float): String {
                // roundToInt rounds to the nearest integer, so 42.4 shows as "42%" and 42.6 as
                // "43%".
                return "${value.roundToInt()}%"
            }
        })
    }
}
