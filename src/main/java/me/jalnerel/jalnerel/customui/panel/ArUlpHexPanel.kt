/*
 * Models a flat-topped hexagonal panel, 150dp square, whose side midpoints and corners are
 * recomputed from its current x and y on every read. When another panel is near, isNeighbour and
 * findClosestSide pick a pair of facing sides by the smallest midpoint distance. canSnap turns the
 * other panel's top-left into the top-left this panel must take for those sides to meet, and
 * setNeighboursOnSnap writes the link into both panels' neighbour lists. The six-slot neighbors
 * list, indexed by the direction constants, is the state that linking, skipping occupied sides and
 * detachPanel all read and write. Touches are tested against the hexagon outline, not the square
 * view bounds.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import kotlin.math.sin
import kotlin.math.tan

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.panel.ArPanel.PanelType

/**
 * The init block's type check against ArUlpApexHexPanel runs while a subclass instance is being
 * built, so it already sees the subclass type and can choose the apex fill.
 */
open class ArUlpHexPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ArUlpBasePanel(context, attrs, defStyleAttr) {

    override val panelType: PanelType = PanelType.Hexagon(false)
    /**
     * One slot per side, indexed by the direction constants; null means the side is free, and a
     * non-null slot is treated as an occupied side by isNeighbour and findClosestSide.
     */
    override val neighbors: MutableList<ArUlpBasePanel?> = mutableListOf(null, null, null, null, null, null)
    /**
     * Distance from the centre to the midpoint of any side: 75·sin 60° ≈ 64.95dp, converted to px.
     * Twice this is the centre-to-centre spacing of two hexagons stacked vertically.
     */
    val internalDistanceY = (Helpers.dpToPx(75 * sin(Math.toRadians(60.0)))).toDouble()
    /**
     * 75·sin 60°·tan 60° = 112.5dp in px, the horizontal centre-to-centre spacing of hexagons
     * meeting on a slanted side; half of it, 56.25dp, is how far a slanted side's midpoint lies
     * left or right of the centre.
     */
    val internalDistanceX = (Helpers.dpToPx(75 * sin(Math.toRadians(60.0)) * tan(Math.toRadians(60.0)))).toDouble()
    /**
     * Transparent full-size overlay created in init; frame() reads its measured size.
     */
    private lateinit var button: Button

    /**
     * The panel is a 150dp square, so the centre is 75dp in from the top-left, and the getter
     * truncates to whole pixels. If 75dp converts to 150px, setting centre to (300, 300) puts x
     * and y at 150, and reading it back gives (300, 300).
     */
    override var centre: Point
        get() = Point(
            (x + Helpers.dpToPxDecimal(75f)).toInt(),
            (y + Helpers.dpToPxDecimal(75f)).toInt()
        )
        set(value) {
            x = value.x - Helpers.dpToPxDecimal(75f)
            y = value.y - Helpers.dpToPxDecimal(75f)
        }

    /**
     * Midpoints of the six sides in the order of the direction constants: 0 top, 1 bottom, 2
     * top-left, 3 bottom-right, 4 top-right, 5 bottom-left. Opposite sides form the pairs (0,1),
     * (2,3) and (4,5). Because the list is rebuilt on each read, it follows the panel while it is
     * dragged.
     */
    private val hexSides: List<Point>
        get() = listOf(
            Point(centre.x, (centre.y - internalDistanceY).toInt()),
            Point(centre.x, (centre.y + internalDistanceY).toInt()),
            Point((centre.x - internalDistanceX/2).toInt(), (centre.y - internalDistanceY/2).toInt()),
            Point((centre.x + internalDistanceX/2).toInt(), (centre.y + internalDistanceY/2).toInt()),
            Point((centre.x + internalDistanceX/2).toInt(), (centre.y - internalDistanceY/2).toInt()),
            Point((centre.x - internalDistanceX/2).toInt(), (centre.y + internalDistanceY/2).toInt())
        )

    override val sides: List<Point>
        get() = hexSides

    /**
     * Corners run clockwise from the top-left. The top and bottom edges span ±37.5dp around the
     * centre, and the left and right corners sit 75dp out, which is a regular hexagon with a 75dp
     * circumradius. This list is not indexed by the direction constants.
     */
    override val vertices: List<Point>
        get() = listOf(
            Point(centre.x - Helpers.dpToPx(37.5f), (centre.y - internalDistanceY).toInt()), // TOP_LEFT
            Point(centre.x + Helpers.dpToPx(37.5f), (centre.y - internalDistanceY).toInt()), // TOP_RIGHT
            Point(centre.x + Helpers.dpToPx(75f), centre.y), // RIGHT
            Point(centre.x + Helpers.dpToPx(37.5f), (centre.y + internalDistanceY).toInt()), // BOTTOM_RIGHT
            Point(centre.x - Helpers.dpToPx(37.5f), (centre.y + internalDistanceY).toInt()), // BOTTOM_LEFT
            Point(centre.x - Helpers.dpToPx(75f), centre.y) // LEFT
        )

    companion object {
        private const val TAG = "ARULPHexPanel"

        // Sides
        const val TOP_DIRECTION = 0
        // Constants come in opposite pairs (0,1), (2,3) and (4,5): a side and the side it meets on
        // a neighbouring hexagon, which is how snapToHex pairs them.
        const val BOTTOM_DIRECTION = 1
        const val TOP_LEFT_DIRECTION = 2
        const val BOTTOM_RIGHT_DIRECTION = 3
        const val TOP_RIGHT_DIRECTION = 4
        const val BOTTOM_LEFT_DIRECTION = 5
    }

    /**
     * Runs after the property initializers above, so internalDistanceX and internalDistanceY are
     * already set. Children are added as border, fill, button; later children draw over earlier
     * ones, so the button lies on top and receives touches first.
     */
    init {
        // A 150dp square, matching the 75dp half-size assumed by centre and by the corners in
        // isTouchInPanel.
        layoutParams = RelativeLayout.LayoutParams(Helpers.dpToPx(150f), Helpers.dpToPx(150f))

        // Create and configure border ImageView
        borderImageView = ImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            // SRC_IN keeps the drawable's own alpha shape and replaces its colour with white, so
            // only the outline's pixels are tinted.
            setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.ulp_hex_border)?.apply {
                    colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        Color.WHITE,
                        BlendModeCompat.SRC_IN
                    )
                }
            )
        }
        addView(borderImageView)

        // Create and configure fill ImageView
        imageView = ImageView(context).apply {
            // 8dp smaller than the panel (142dp) and centred, leaving a 4dp rim on each side where
            // the border image shows through.
            val size = Helpers.dpToPx(150f) - Helpers.dpToPx(8)
            layoutParams = RelativeLayout.LayoutParams(size, size).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }

            var isApexPanel = this@ArUlpHexPanel is ArUlpApexHexPanel

            val fillDrawable = ContextCompat.getDrawable(context, R.drawable.ulp_hex_fill)?.apply {
                // The same hex fill drawable is tinted with a separate colour resource for apex
                // panels, so both kinds share one shape.
                val fillColor =  ContextCompat.getColor(context, if (isApexPanel) R.color.apexHexColor else R.color.panelColor)
                colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    fillColor,
                    BlendModeCompat.SRC_IN
                )
            }
            // For an apex panel, the tinted fill becomes the background and the grain image is
            // drawn on top, centred and unscaled; other panels show only the tinted fill.
            if (isApexPanel){
                scaleType = ImageView.ScaleType.CENTER
                setImageResource(R.drawable.hex_apex_grain)
                background = fillDrawable
            } else {
                setImageDrawable(fillDrawable)
            }

        }
        addView(imageView)

        // The button covers the whole panel but is not clickable. Its touches go to this panel's
        // touch listener, and its null background keeps it invisible.
        button = Button(context).apply {
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            isClickable = false
            setOnTouchListener(this@ArUlpHexPanel)
            background = null
        }

        addView(button)
    }

    /**
     * Writes one slot with no range check: a side outside 0..5 throws IndexOutOfBoundsException,
     * and passing null frees the side.
     */
    override fun setNeighbor(neighbour: ArUlpBasePanel?, side: Int) {
        neighbors[side] = neighbour
    }

    /**
     * Starting from otherPanel's top-left, returns the top-left this panel should move to so that
     * mySideIndex meets otherSide. Returns null for panel types other than the three handled here.
     */
    override fun canSnap(otherPanel: ArUlpBasePanel, otherSide: Int, mySideIndex: Int): Point? {
        // A fresh Point, so the snap helpers can adjust it in place without moving otherPanel.
        var passPoint = Point(otherPanel.x.toInt(), otherPanel.y.toInt())

        return when (otherPanel.panelType) {
            is PanelType.Hexagon -> {
                snapToHex(otherSide, mySideIndex, passPoint)
            }
            is PanelType.Triangle -> {
                snapToTriangle(otherSide, passPoint, otherPanel as ArUlpTrianglePanel)
            }
            is PanelType.SmallTriangle -> {
                snapToSmallTriangle(otherSide, passPoint, otherPanel as ArUlpSmallTrianglePanel)
            }
            else -> null
        }
    }

    /**
     * Shifts basePoint by one centre-to-centre step. Both hexagons have the same size, so the
     * top-left offset equals the centre offset. If the two sides are not an opposite pair,
     * basePoint comes back unchanged, on top of the other panel.
     */
    private fun snapToHex(
        otherSideIndex: Int,
        mySideIndex: Int,
        basePoint: Point
    ): Point {
        when (mySideIndex) {
            TOP_DIRECTION -> {
                Log.d(TAG, "snapping Top")
                if (otherSideIndex == BOTTOM_DIRECTION) {
                    // Places this panel directly below the other, about 129.9dp down. The px value
                    // is truncated before doubling, so 170.5px gives 340, not 341.
                    basePoint.y += 2 * internalDistanceY.toInt()
                }
            }

            TOP_LEFT_DIRECTION -> {
                Log.d(TAG, "snapping Top Left")
                if (otherSideIndex == BOTTOM_RIGHT_DIRECTION) {
                    // Down and right of the other panel by (112.5dp, 64.95dp), the spacing of
                    // hexagons that touch along a slanted side.
                    basePoint.x += internalDistanceX.toInt()
                    basePoint.y += internalDistanceY.toInt()
                }
            }

            TOP_RIGHT_DIRECTION -> {
                Log.d(TAG, "snapping Top Right")
                if (otherSideIndex == BOTTOM_LEFT_DIRECTION) {
                    // Mirror of the top-left case: left by 112.5dp and down by 64.95dp.
                    basePoint.x -= internalDistanceX.toInt()
                    basePoint.y += internalDistanceY.toInt()
                }
            }

            BOTTOM_DIRECTION -> {
                Log.d(TAG, "snapping Bottom")
                if (otherSideIndex == TOP_DIRECTION) {
                    // Places this panel directly above the other, by the same doubled vertical
                    // distance.
                    basePoint.y -= 2 * internalDistanceY.toInt()
                }
            }

            BOTTOM_LEFT_DIRECTION -> {
                Log.d(TAG, "snapping Bottom Left")
                if (otherSideIndex == TOP_RIGHT_DIRECTION) {
                    basePoint.x += internalDistanceX.toInt()
                    basePoint.y -= internalDistanceY.toInt()
                }
            }

            BOTTOM_RIGHT_DIRECTION -> {
                Log.d(TAG, "snapping Bottom Right")
                if (otherSideIndex == TOP_LEFT_DIRECTION) {
                    basePoint.x -= internalDistanceX.toInt()
                    basePoint.y -= internalDistanceY.toInt()
                }
            }


        }
        return basePoint
    }

    /**
     * Places the hexagon against a full triangle. point, from centreToSide(otherSide), is used as
     * an offset, and half of triangleOffset is mixed into the vertical shift. The value of
     * orientation/60 splits the cases into two formula sets. otherSide values outside 0..5 leave
     * basePoint unchanged.
     */
    private fun snapToTriangle(
        otherSide: Int,
        basePoint: Point,
        otherPanel: ArUlpTrianglePanel
    ): Point {
        val point = otherPanel.centreToSide(otherSide)
        // Orientation 0 or 120 gives an even quotient and the first set; 60 or 180 gives the
        // second.
        if ((otherPanel.orientation / 60) % 2 == 0) {
            when (otherSide) {
                // Cases 0 and 1 compute the same result: x moves by -point.x, and y moves down by
                // internalDistanceY - point.y + triangleOffset/2.
                0 -> {
                    Log.d(TAG, "BOTTOM_DIRECTION1")
                    basePoint.x += -point.x
                    basePoint.y += (internalDistanceY - point.y + otherPanel.triangleOffset / 2).toInt()
                }
                1 -> {
                    Log.d(TAG, "BOTTOM_DIRECTION2")
                    basePoint.x += -point.x
                    basePoint.y += (internalDistanceY - (point.y - otherPanel.triangleOffset / 2)).toInt()
                }
                // Cases 2 and 3 are identical, and so are 4 and 5. Left and right differ only in
                // x: -(X/2 + point.x) versus +(X/2 - point.x), half the slanted hex spacing to
                // either side.
                2 -> {
                    Log.d(TAG, "LEFT_DIRECTION1")
                    basePoint.x -= (internalDistanceX / 2 + point.x).toInt()
                    basePoint.y -= (internalDistanceY / 2 + (point.y - otherPanel.triangleOffset / 2)).toInt()
                }
                3 -> {
                    Log.d(TAG, "LEFT_DIRECTION2")
                    basePoint.x -= (internalDistanceX / 2 + point.x).toInt()
                    basePoint.y -= (internalDistanceY / 2 + (point.y - otherPanel.triangleOffset / 2)).toInt()
                }
                4 -> {
                    Log.d(TAG, "RIGHT_DIRECTION1")
                    basePoint.x += (internalDistanceX / 2 - point.x).toInt()
                    basePoint.y -= (internalDistanceY / 2 + (point.y - otherPanel.triangleOffset / 2)).toInt()
                }
                5 -> {
                    Log.d(TAG, "RIGHT_DIRECTION2")
                    basePoint.x += (internalDistanceX / 2 - point.x).toInt()
                    basePoint.y -= (internalDistanceY / 2 + (point.y - otherPanel.triangleOffset / 2)).toInt()
                }
            }
        } else {
            when (otherSide) {
                0 -> {
                    Log.d(TAG, "TOP_DIRECTION1")
                    // Case 0 of this set moves up by internalDistanceY + point.y +
                    // triangleOffset/2.
                    basePoint.x -= point.x
                    basePoint.y -= (internalDistanceY +
                            (point.y + otherPanel.triangleOffset / 2)).toInt()
                }
                1 -> {
                    Log.d(TAG, "TOP_DIRECTION2")
                    basePoint.x -= point.x
                    // In case 1, the vertical term is otherPanel.centre.y - otherPanel.sides[1].y
                    // instead of point.y.
                    basePoint.y -= (internalDistanceY + (otherPanel.centre.y -
                            otherPanel.sides[1].y +
                            otherPanel.triangleOffset / 2)).toInt()
                }
                2 -> {
                    Log.d(TAG, "LEFT_DIRECTION_ROTATED1")
                    basePoint.x -= (internalDistanceX / 2 + point.x).toInt()
                    basePoint.y += (internalDistanceY / 2 - (point.y + otherPanel.triangleOffset / 2)).toInt()
                }
                3 -> {
                    Log.d(TAG, "LEFT_DIRECTION_ROTATED2")
                    basePoint.x -= (internalDistanceX / 2 + point.x).toInt()
                    basePoint.y += (internalDistanceY / 2 - (point.y + otherPanel.triangleOffset / 2)).toInt()
                }
                4 -> {
                    Log.d(TAG, "RIGHT_DIRECTION_ROTATED1")
                    basePoint.x += (internalDistanceX / 2 - point.x).toInt()
                    basePoint.y += (internalDistanceY / 2 - (point.y + otherPanel.triangleOffset / 2)).toInt()
                }
                5 -> {
                    Log.d(TAG, "RIGHT_DIRECTION_ROTATED2")
                    basePoint.x += (internalDistanceX / 2 - point.x).toInt()
                    basePoint.y += (internalDistanceY / 2 - (point.y + otherPanel.triangleOffset / 2)).toInt()
                }
            }
        }
        return basePoint
    }

    /**
     * Places the hexagon against a small triangle, which has only sides 0..2. width is 75dp in px,
     * half the hexagon's width, so the horizontal shifts are width/2 = 37.5dp or 3·width/2 =
     * 112.5dp, in integer px. Other side values leave basePoint unchanged.
     */
    private fun snapToSmallTriangle(
        otherSide: Int,
        basePoint: Point,
        otherPanel: ArUlpSmallTrianglePanel
    ): Point {
        val width = Helpers.dpToPx(75f)
        val point = otherPanel.centreToSide(otherSide)

        // Same even/odd split on orientation/60 as in snapToTriangle.
        if ((otherPanel.orientation / 60) % 2 == 0) {
            when (otherSide) {
                0 -> {
                    basePoint.y -= internalDistanceY.toInt() + point.y
                    basePoint.x -= 3 * width / 2
                }
                1 -> {
                    basePoint.y -= internalDistanceY.toInt() + point.y
                    basePoint.x += width / 2
                }
                2 -> {
                    basePoint.y += (internalDistanceY / 2 - point.y).toInt()
                    basePoint.x -= width / 2
                }
            }
        } else {
            when (otherSide) {
                0 -> {
                    // Net effect on y: down by internalDistanceY/2, truncated toward zero, plus
                    // point.y, and up by 2·heightOffset.
                    basePoint.y -= (-(internalDistanceY / 2)).toInt() - point.y + 2 * otherPanel.heightOffset
                    basePoint.x -= width * 3 / 2
                }
                1 -> {
                    basePoint.y -= (-(internalDistanceY / 2)).toInt() - point.y + 2 * otherPanel.heightOffset
                    basePoint.x += width / 2
                }
                2 -> {
                    // Net effect on y: up by 5·internalDistanceY/2 truncated, then down by point.y
                    // and 3·heightOffset/2.
                    basePoint.y -= ((5 * internalDistanceY / 2).toInt() - point.y - 3 * otherPanel.heightOffset / 2)
                    basePoint.x -= width / 2
                }
            }
        }
        return basePoint
    }

    /**
     * Finds which side of otherPanel the dragged panel, at its intended position intentLocation,
     * would touch. Each midpoint of otherPanel is paired with the intentLocation side given by
     * convertSide, and the closest pair wins; strict < keeps the lowest index on a tie. A match is
     * returned as (this panel's side, otherPanel's side) only if the distance is under 25px and
     * both slots are free; otherwise the result is null.
     */
    override fun isNeighbour(otherPanel: ArUlpBasePanel, intentLocation: ArUlpBasePanel): Pair<Int, Int>? {
        Log.d(TAG, "isNeighbour check for panel $panelId, checking possibl epanel: ${otherPanel.panelId}")
        var closestSide: Int? = null
        var closestDistance = Double.POSITIVE_INFINITY
        // Small triangles have only three sides, so only indices 0..2 are compared.
        if (otherPanel.panelType is PanelType.SmallTriangle) {
            for (side in 0..2) {
                val otherPanelSide = otherPanel.sides[side]
                val draggedPanelSide = intentLocation.sides[convertSide(side, otherPanel.panelType, otherPanel.orientation)]
                val distance = Helpers.getDistance(otherPanelSide, draggedPanelSide)
                if (distance < closestDistance) {
                    closestDistance = distance
                    closestSide = side
                }
            }
        } else {
            for (side in 0..5) {
                val otherPanelSide = otherPanel.sides[side]
                val intentPanelSide = intentLocation.sides[convertSide(side, otherPanel.panelType, otherPanel.orientation)]
                val distance = Helpers.getDistance(otherPanelSide, intentPanelSide)

                if (distance < closestDistance) {
                    closestDistance = distance
                    closestSide = side
                }
            }
        }

        Log.d(TAG, "closestSide : $closestSide, closestDistance: $closestDistance")
        // 25px is the snapping radius: a matching midpoint 30px away is not linked.
        if (closestDistance < 25) {
            val neighbours = otherPanel.neighbors
            if (closestSide != null) {
                // Checks this panel's own slot, not intentLocation's, so occupancy follows the
                // panel being moved.
                if (neighbours[closestSide] == null && this.neighbors[convertSide(closestSide, otherPanel.panelType, otherPanel.orientation)] == null) {
                    Log.d(TAG, "foound a neighbour at : $closestSide, neighbour: ${otherPanel.panelId}")
                    return Pair(convertSide(closestSide, otherPanel.panelType, otherPanel.orientation), closestSide)
                }
            }
        }
        return null
    }

    override fun setDrawable() {
    }



    /**
     * Keys are this panel's side indices; each value holds the partner's side and the partner.
     * Both directions of the link are written, so detachPanel can later clear them in pairs.
     * Entries with a null panel, and keys outside 0..5, are ignored.
     */
    override fun setNeighboursOnSnap(neighbours: Map<Int, Pair<Int, ArUlpBasePanel?>?>) {
        Log.d(TAG, "setting neighbours for panel $panelId, neighbours size: ${neighbours.size}")

        for (i in 0..5) {
            val pair = neighbours[i]
            if (pair != null && pair.second != null) {
                Log.d(TAG, "neighbour at side: $i, neighbour: ${pair.second!!.panelId}")

                this.neighbors[i] = pair.second

                pair.second?.setNeighbor(this, pair.first)

                // Only logs the partner's neighbour list after the update; it changes nothing.
                pair.second?.let {
                    if (it.neighbors!=null) {
                        for (x in it.neighbors!!) {
                            Log.d(TAG, "neighbours check -> neighbour: ${x?.panelId}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the pair of sides, between this hexagon and otherPanel, with the closest midpoints and
     * returns it as (this side, other side). Only otherPanel's occupancy is checked, not this
     * panel's. Returns null when the type is not handled, or when every candidate side of
     * otherPanel is taken, because closestDistance then stays infinite.
     */
    override fun findClosestSide(otherPanel: ArUlpBasePanel): Pair<Int, Int>? {
        var closestDistance = Double.POSITIVE_INFINITY
        var closestThisPanelSide: Int? = null
        var closestOtherPanelSide: Int? = null

        // Hexagons and small triangles share one path, in which otherPanel.convertSide maps each
        // hex side to the partner's side index.
        if (otherPanel.panelType == this.panelType || otherPanel.panelType is PanelType.SmallTriangle) {
            Log.d(TAG, "panel types equal")
            // Compare all sides of the hex panel first
            for (i in TOP_DIRECTION..BOTTOM_LEFT_DIRECTION) {
                val otherPanelConvertedSide = otherPanel.convertSide(i, this.panelType,this.orientation)
                if (otherPanel.neighbors[otherPanelConvertedSide] != null) continue
                Log.d(TAG, "side:$i, otherpanel side: $otherPanelConvertedSide")
                val distance = Helpers.getDistance(sides[i], otherPanel.sides[otherPanelConvertedSide])
                Log.d(TAG, "side:$distance")
                if (distance < closestDistance) {
                    closestDistance = distance
                    closestThisPanelSide = i
                    closestOtherPanelSide = otherPanelConvertedSide
                }
            }
        } else if (otherPanel.panelType is PanelType.Triangle){
            Log.d(TAG, "panel types equal")
            // A full triangle offers two candidate sides per hex side. Only the nearer one is
            // kept, and if it is occupied the hex side is skipped, even when the other candidate
            // is free.
            for (i in TOP_DIRECTION..BOTTOM_LEFT_DIRECTION) {
                // Convert hex sides to triangle sides
                // Either be side 0 or 1
                // Either be side 2 or 3
                // Either be side 4 or 5
                val tempTriangleSides = convertHexSideToTriSides(i)

                // Now we check distance for smallest
                val tempResult = compareHexSideAndTriSides(i, tempTriangleSides, otherPanel as ArUlpTrianglePanel)

                // Check if that side is connected
                if (otherPanel.neighbors[tempResult.first] != null) continue
                Log.d(TAG, "side:$i, otherpanel sides: $tempResult")
                Log.d(TAG, "side:${tempResult.second}")
                if (tempResult.second < closestDistance) {
                    closestDistance = tempResult.second
                    closestThisPanelSide = i
                    closestOtherPanelSide = tempResult.first
                }
            }
        }

        if (closestDistance == Double.POSITIVE_INFINITY) return null
        Log.d(TAG, "side:$closestThisPanelSide")
        return Pair(closestThisPanelSide ?: 0, closestOtherPanelSide ?: 0)
    }

    /**
     * Opposite hex sides share a pair of triangle sides: TOP (0) and BOTTOM (1) both map to (0,
     * 1), and TOP_RIGHT (4) maps to (2, 3).
     */
    private fun convertHexSideToTriSides(hexSide: Int): Pair<Int, Int> {
        return when (hexSide) {
            TOP_DIRECTION, BOTTOM_DIRECTION -> Pair(0, 1)
            TOP_LEFT_DIRECTION, BOTTOM_LEFT_DIRECTION -> Pair(4, 5)
            BOTTOM_RIGHT_DIRECTION, TOP_RIGHT_DIRECTION -> Pair(2, 3)
            else -> Pair(0,0) // Input is assumed to be a valid side index (0, 1, 2, 3, 4, 5)
        }
    }

    /**
     * Measures the hex side's midpoint against both candidate triangle midpoints and returns the
     * nearer side with its distance; on a tie, the second candidate is returned.
     */
    private fun compareHexSideAndTriSides(hexSide: Int, triLinkers: Pair<Int,Int>, triPanel: ArUlpTrianglePanel): Pair<Int,Double>{
        val distance1 = Helpers.getDistance(this.hexSides[hexSide], triPanel.sides[triLinkers.first])
        val distance2 = Helpers.getDistance(this.hexSides[hexSide], triPanel.sides[triLinkers.second])

        return if (distance1 < distance2) {
            Pair(triLinkers.first, distance1)
        } else {
            Pair(triLinkers.second, distance2)
        }
    }

    /**
     * Breaks every link of this panel. For each side, the partner's back-reference is cleared
     * before this panel's slot, and isConnected ends false. A triangle partner holds this panel in
     * one of two slots, found by comparing panelId; the second slot is cleared when the first does
     * not match.
     */
    override fun detachPanel() {
        var oppositeSideNeighbour: ArUlpBasePanel?
        val neighbours = this.neighbors

        for (side in TOP_DIRECTION..BOTTOM_LEFT_DIRECTION) {
            oppositeSideNeighbour = neighbours[side]

            when (oppositeSideNeighbour?.panelType) {
                is PanelType.Hexagon -> {
                    oppositeSideNeighbour?.setNeighbor(null, this.convertSide(side,this.panelType))
                }
                is PanelType.Triangle -> {
                    val sides = convertHexSideToTriSides(side)
                    if (neighbours[side]?.neighbors?.get(sides.first)?.panelId == panelId) {
                        neighbours[side]?.setNeighbor(null, sides.first)
                    } else {
                        neighbours[side]?.setNeighbor(null, sides.second)
                    }
                }
                is PanelType.SmallTriangle -> {
                    // If convertSide gives null, return exits detachPanel entirely, so neither
                    // this slot nor any later slot is cleared.
                    oppositeSideNeighbour?.setNeighbor(null, oppositeSideNeighbour?.convertSide(side, this.panelType) ?: return)
                }
                else -> {}
            }
            // neighbours is the same list object as this.neighbors, so this clears the panel's own
            // slot.
            neighbours[side] = null
            isConnected = false
        }
    }

    /**
     * Hit test against the hexagon rather than the square: a point is inside when it lies on the
     * same side of all six edges, walked A→F around the outline. The corners use whole dp values
     * close to the exact 37.5, 112.5 and 75 ± 64.95. event.x and event.y must be relative to the
     * panel's top-left for this test to hold.
     */
    override fun isTouchInPanel(event: MotionEvent, view: View): Boolean {
        // Hexagon corners, in px, relative to the panel's top left
        val aX = Helpers.dpToPx(0f).toFloat()
        val aY = Helpers.dpToPx(75f).toFloat()
        val bX = Helpers.dpToPx(38f).toFloat()
        val bY = Helpers.dpToPx(11f).toFloat()
        val cX = Helpers.dpToPx(112f).toFloat()
        val cY = Helpers.dpToPx(11f).toFloat()
        val dX = Helpers.dpToPx(150f).toFloat()
        val dY = Helpers.dpToPx(75f).toFloat()
        val eX = Helpers.dpToPx(112f).toFloat()
        val eY = Helpers.dpToPx(139f).toFloat()
        val fX = Helpers.dpToPx(38f).toFloat()
        val fY = Helpers.dpToPx(139f).toFloat()

        // A flag is true when crossProduct is negative. A result of exactly 0, a point on an edge
        // line, counts as false, the same as a positive result.
        val sideAB = crossProduct(event.x, event.y, aX, aY, bX, bY) < 0f
        val sideBC = crossProduct(event.x, event.y, bX, bY, cX, cY) < 0f
        val sideCD = crossProduct(event.x, event.y, cX, cY, dX, dY) < 0f
        val sideDE = crossProduct(event.x, event.y, dX, dY, eX, eY) < 0f
        val sideEF = crossProduct(event.x, event.y, eX, eY, fX, fY) < 0f
        val sideFA = crossProduct(event.x, event.y, fX, fY, aX, aY) < 0f

        // The square's corner (0, 0) and the centre fall on opposite sides of edge AB, so for a
        // touch at that corner the flags disagree and it is rejected.
        return (sideAB == sideBC && sideBC == sideCD && sideCD == sideDE && sideDE == sideEF && sideEF == sideFA)
    }

    /**
     * The button's rectangle in parent coordinates, centred in the 150dp square at the panel's x
     * and y. The button is MATCH_PARENT, so after layout this covers the whole panel; before
     * layout its size is 0 and the rectangle is empty.
     */
    private fun frame(): Rect {
        val location = intArrayOf(
            x.toInt() + Helpers.dpToPx(150f) / 2 - button.width / 2,
            y.toInt() + Helpers.dpToPx(150f) / 2 - button.height / 2
        )
        return Rect(location[0], location[1], location[0] + button.width, location[1] + button.height)
    }

    /**
     * Event coordinates must be in the same parent coordinates as x and y. Rect.contains includes
     * the left and top edges but not the right and bottom, and an empty rectangle contains
     * nothing.
     */
    fun contains(event: MotionEvent): Boolean {
        return frame().contains(event.x.toInt(),event.y.toInt());
    }

    /**
     * Forwards to the listener when one is set; otherwise nothing happens.
     */
    override fun panelButtonPressed() {
        listener?.panelButtonPressed(this)
    }

}
