/*
 * Abstract Android View for one light panel that keeps its brightness, packed color, orientation
 * and panel ID, where only subclasses can set orientation and panelID. The nested ShapeType enum
 * maps integer shape codes back to constants through a SparseArray that is filled once when its
 * companion loads. animationData turns the current color and brightness into one text entry for
 * this panel.
 */
package me.jalnerel.jalnerel.models

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View

import me.jalnerel.jalnerel.Helpers

abstract class Light : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
        super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Treated as a percentage: animationData divides it by 100 and clamps the result to 0..1
     * before scaling each channel.
     */
    var brightness = 0f
    var color = 0
    var orientation = 0f
        protected set
    var panelID = 0
        protected set

    enum class ShapeType(val value: Int) {
        TRIANGLE(0),
        RHYTHM(1),
        SQUARE(2),
        CONTROL_SQUARE_MASTER(3),
        CONTROL_SQUARE_SLAVE(4),
        POWER_SUPPLY_24W(5),
        POWER_SUPPLY_65W(6),
        ULP_HEX(7),
        ULP_BIG_TRIANGLE(8),
        ULP_SMALL_TRIANGLE(9),
        ULP_BIG_SQUARE(10),
        ULP_SMALL_SQUARE(11),
        ULP_CONTROLLER(12),
        POWER_SUPPLY_42W(13),
        APEX_HEX(14),
        APEX_KITE(15),
        LINES_PUCK(16),
        LINES_BAR(17),
        LINES_ZONE(18),
        LINES_BUTTON(19),
        LINES_POWER_PUCK(20),
        LINES_PSU_PUCK(21);
        companion object {
            /**
             * Keyed by each constant's value, so a lookup does not scan values().
             */
            private val shapeTypeMap = SparseArray<ShapeType>();
            init {
                for (shapeType in values()) {
                    shapeTypeMap.put(shapeType.value, shapeType);
                }
            }
            @JvmStatic
            fun getShapeType(shape: Int?): ShapeType? {
                return shape?.let { shapeTypeMap.get(it) }
            }
        }
    }

    open fun animationData(): String {
        // Builds this panel's single-frame entry, with the color components scaled by the brightness.
        val red = Color.red(color).toFloat()
        val blue = Color.blue(color).toFloat()
        val green = Color.green(color).toFloat()
        Color.alpha(color)
        val normalizedBrightness = Helpers.clamp(brightness/100, 0.0f, 1.0f)
        // Fields are panel ID, a literal 1, red, green, blue, then literal 0 and 20. With panel 5,
        // color (200, 100, 40) and brightness 50 this gives "5 1 100 50 20 0 20", and toInt
        // truncates any fractions.
        return java.lang.String.format("%d %d %d %d %d 0 20", panelID, 1, (red * normalizedBrightness).toInt(), (green * normalizedBrightness).toInt(),(blue * normalizedBrightness).toInt())
    }
}
