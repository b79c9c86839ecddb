/*
 * Panel model that extends Aurora with a shape type and never reports itself as rhythm; the
 * secondary constructor fills in white for callers that give no colour.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import me.jalnerel.jalnerel.models.Aurora
import me.jalnerel.jalnerel.models.Light

class Lines(context: Context, panelID: Int, centre: Point,
            sideLength: Float, orientation: Float, color: Int, brightness: Float, index: Int,
            shapeType: Light.ShapeType = Light.ShapeType.SQUARE) : Aurora(context, panelID, centre, sideLength, orientation, color, brightness, index, false) {
    override val isRhythm: Boolean
        get() = false

    // Defaults to square if shapeType is not passed in.
    var shapeType: Light.ShapeType? = shapeType

    /**
     * Also leaves shapeType at SQUARE through the primary constructor's default.
     */
    constructor(context: Context, panelID: Int, centre: Point,
                sideLength: Float, orientation: Float, brightness: Float, index: Int) : this(context, panelID, centre, sideLength, orientation, Color.WHITE, brightness, index)
}
