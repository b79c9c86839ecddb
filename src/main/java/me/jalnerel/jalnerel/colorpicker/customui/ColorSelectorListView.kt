/*
 * Shows a four-column grid of color buttons, each slot backed by a color saved per index through
 * SharedPreferenceHelpers. selectedIndex marks one slot, and every assignment to it repaints all
 * buttons. currentColor reads and writes the saved color of the selected slot. When
 * circadianSupported is true before initialize runs, slot 0 holds a circadian button. Clicking it
 * asks the listener and selects it only through the listener's callback. The constructors call
 * initialize while the flag is still false.
 */
package me.jalnerel.jalnerel.colorpicker.customui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.colorpicker.R
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

class ColorSelectorListView : FrameLayout {

    /**
     * Set by the first write to currentColor. That first write is dropped without saving; only
     * later writes persist and repaint.
     */
    private var didInitColor: Boolean = false

    companion object {
        const val INDEX_CCT = 0
        const val INDEX_DEFAULT = 1
        const val INDEX_UNSELECTED = -1
        /**
         * Tolerances per HSV component: hue within 1 degree, saturation and value within 0.01.
         */
        private val COLOR_HSV_EPSILONS = arrayOf(1.0f, 0.01f, 0.01f)
        /**
         * For example, two colors whose hues differ by 0.5 degrees, with equal saturation and
         * value, count as equal. A saturation gap of 0.02 makes them unequal.
         */
        fun colorEquals(color1: Int, color2: Int): Boolean {
            val color1HSV = FloatArray(3)
            Color.colorToHSV(color1, color1HSV)
            val color2HSV = FloatArray(3)
            Color.colorToHSV(color2, color2HSV)

            for (i in COLOR_HSV_EPSILONS.indices) {
                if (Math.abs(color1HSV[i] - color2HSV[i]) > COLOR_HSV_EPSILONS[i]) {
                    return false
                }
            }

            return true
        }
    }

    private val buttonsList: MutableList<ColorSelectorButtonView> = arrayListOf()
    private var listener: ColorSelectorColorChangeListener? = null
    /**
     * INDEX_UNSELECTED matches no button index, so no button is highlighted.
     */
    var selectedIndex: Int = INDEX_UNSELECTED
        get() {
            return field
        }
        set(value) {
            field = value
            updateViews()
        }
    var circadianSupported : Boolean = false
    var currentColor: Int
        get() {
            return SharedPreferenceHelpers.getSavedColorAtIndex(context, this.selectedIndex)
        }
        set(value) {
            // The first assignment only flips didInitColor.
            if (!this.didInitColor) {
                this.didInitColor = true
            } else {
                SharedPreferenceHelpers.putSavedColorAtIndex(context, this.selectedIndex, value)
                updateViews()
            }
        }

    interface ColorSelectorColorChangeListener {
        fun onColorSelectorColorChanged(color: Int)
        /**
         * The circadian button passes a callback that selects INDEX_CCT once enabled is reported.
         * Color buttons leaving the CCT slot pass none.
         */
        fun circadianClicked(callback: ((Boolean) -> Unit)? = null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context) : super(context, null) {
        initialize()
    }

    fun setColorChangeListener(listener: ColorSelectorColorChangeListener?) {
        this.listener = listener
    }

    fun setInitialColor(color: Int, circadianEnabled: Boolean = false) {
        if (!circadianEnabled) {
            // The search skips slot 0 only when it holds the circadian button. If nothing matches,
            // selectedIndex keeps its value.
            for (i in (if (this.circadianSupported) 1 else 0)..Constants.DEFAULT_COLORS_IN_COLOR_SELECTOR.size - 1) {
                if (colorEquals(SharedPreferenceHelpers.getSavedColorAtIndex(context, i), color)) {
                    this.selectedIndex = i
                    return
                }
            }
        } else {
            // With circadian enabled, the saved colors are not consulted.
            this.selectedIndex = INDEX_CCT
        }
    }

    fun initialize() {
        inflate(context, R.layout.component_color_selector_list, this)
        // Button i goes to column i % 4 and row i / 4. For example, i = 5 lands in column 1, row
        // 1.
        val columnCount = 4
        findViewById<GridLayout>(R.id.gridLayout).columnCount = columnCount
        buttonsList.clear()

        // The circadian button, when present, takes slot 0 in place of the first color.
        var offset = if (this.circadianSupported) 1 else 0
        if (this.circadianSupported) {
            val circadianButton = ColorSelectorButtonView(context, true)
            buttonsList.add(circadianButton)
            // The click does not select the slot itself. If the listener is null or reports false,
            // the selection stays as it was.
            circadianButton.setOnClickListener {
                this.listener?.circadianClicked { enabled ->
                    if (enabled) {
                        this.selectedIndex = INDEX_CCT
                    }
                }
            }
            findViewById<GridLayout>(R.id.gridLayout).addView(circadianButton, GridLayout.LayoutParams().apply {
                columnSpec = GridLayout.spec(0 % columnCount)
                rowSpec = GridLayout.spec(0 / columnCount)
            })
        }

        for (i in offset..Constants.DEFAULT_COLORS_IN_COLOR_SELECTOR.size - 1) {
            val selectorButton = ColorSelectorButtonView(context)
            buttonsList.add(selectorButton)
            selectorButton.setOnClickListener {
                // Leaving the CCT slot notifies the listener first, so it can react before the new
                // slot is selected.
                if (this.selectedIndex == INDEX_CCT && this.circadianSupported) {
                    this.listener?.circadianClicked()
                }
                this.selectedIndex = i
                // This reads currentColor after selectedIndex changes, so the listener receives
                // the saved color of the newly clicked slot.
                listener?.onColorSelectorColorChanged(this.currentColor)
            }
            findViewById<GridLayout>(R.id.gridLayout).addView(selectorButton, GridLayout.LayoutParams().apply {
                columnSpec = GridLayout.spec(i % columnCount)
                rowSpec = GridLayout.spec(i / columnCount)
            })
        }
        updateViews()
    }

    fun updateViews() {
        val circadianSupported = this.circadianSupported
        // The list position equals the slot index because the circadian button is added first. In
        // circadian mode slot 0 has its tint cleared instead of calling setColor, so its stored
        // colorValue is left unchanged.
        for (i in buttonsList.indices) {
            buttonsList[i].setIsSelected((i == this.selectedIndex), i)
            if (circadianSupported && i != 0) {
                buttonsList[i].setColor(SharedPreferenceHelpers.getSavedColorAtIndex(context, i))
            } else if (circadianSupported && i == 0) {
                buttonsList[i].findViewById<ImageView>(R.id.colorView).setColorFilter(null);
            } else {
                buttonsList[i].setColor(SharedPreferenceHelpers.getSavedColorAtIndex(context, i))
            }
        }
    }
}
