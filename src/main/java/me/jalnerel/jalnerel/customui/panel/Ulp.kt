/*
 * Models an Aurora light that stores a shape type, SQUARE by default, and is never in rhythm mode.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Color
import android.graphics.Point

import me.jalnerel.jalnerel.models.Aurora
import me.jalnerel.jalnerel.models.Light.ShapeType

class Ulp : Aurora {
    /**
     * Fixed false for every Ulp, whatever the constructor arguments.
     */
    override val isRhythm: Boolean get() {
        return false
    }

    var shapeType: ShapeType?

    constructor(
        context: Context,
        panelID: Int,
        centre: Point,
        sideLength: Float,
        orientation: Float,
        color: Int,
        brightness: Float,
        index: Int,
        shapeType: ShapeType = ShapeType.SQUARE
    ) : super(context, panelID, centre, sideLength, orientation, color, brightness, index, false) {
        this.shapeType = shapeType
    }

    /**
     * Same as the main constructor, with color set to Color.WHITE and shapeType left at SQUARE.
     */
    constructor(
        context: Context,
        panelID: Int,
        centre: Point,
        sideLength: Float,
        orientation: Float,
        brightness: Float,
        index: Int
    ) : this(context, panelID, centre, sideLength, orientation, Color.WHITE, brightness, index)
}
