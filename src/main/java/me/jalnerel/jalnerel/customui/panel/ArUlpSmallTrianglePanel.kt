/*
 * Defines a small triangular panel view that can be dragged and snapped against other small
 * triangles, hexagons and larger triangles, keeping one neighbour slot per side. All geometry is
 * worked out again on each read from the view's x and y, a fixed side length and orientation. When
 * orientation / 60 is even, one layout is used; when it is odd, its mirror image is used. Centre,
 * side points and vertices all follow this parity. canSnap turns another panel's corner and a side
 * index into the top-left point this panel would move to. isNeighbour and findClosestSide compare
 * distances between side points to choose which sides touch. setNeighboursOnSnap and detachPanel
 * keep both panels' neighbour lists in step by writing or clearing the link on the other panel as
 * well.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * The view is a square box, dpToPx(75) on each side, holding a triangle image. Every snap offset
 * below uses smallTriangleSideLength, which init sets to that same value.
 */
class ArUlpSmallTrianglePanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ArUlpBasePanel(context, attrs, defStyleAttr)
{
    /**
     * Side indices used by snapToSmallTri and convertSmallTriSideToTriSide. The _ROTATED names and
     * the plain names share the values 0 and 1. The _ROTATED set applies when the other small
     * triangle is in the even layout and the plain set when it is odd. Index 2 is called TOP in
     * the even case and BOTTOM in the odd one.
     */
    companion object {
        const val LEFT_DIRECTION_ROTATED = 0
        const val RIGHT_DIRECTION_ROTATED = 1
        const val TOP_DIRECTION = 2
        const val LEFT_DIRECTION = 0
        const val RIGHT_DIRECTION = 1
        const val BOTTOM_DIRECTION = 2
        private const val TAG = "ARULPSmallTrianglePanel"
    }

    /**
     * Holds one neighbour per side, in the same index order as sides, and null means the side is
     * free. The list always has exactly three entries, so setting any index outside 0..2 throws
     * IndexOutOfBoundsException.
     */
    private val triangleNeighbours: MutableList<ArUlpBasePanel?> = mutableListOf(
            null,
            null,
            null
    )

    /**
     * Set once in init to dpToPx(75). It is used both as the box width and as the horizontal step
     * between snapped positions.
     */
    private val smallTriangleSideLength: Int

    /**
     * The argument is the height of an equilateral triangle with base 75: 75·√3/2 ≈ 64.95.
     */
    private val triangleHeight = Helpers.dpToPx(75.0f * sqrt(3.0) / 2.0) // to find height of triangle given base length
    /**
     * The gap between the square box height and the triangle height, about the converted size of
     * 75 − 64.95 ≈ 10.05. Half of it moves the centre away from the middle of the box. The full
     * value moves snap points vertically.
     */
    val heightOffset = Helpers.dpToPx(75.0f) - triangleHeight

    //Two variables used to easily find the sides of the small triangle.
    private val internalDistanceX = Helpers.dpToPx(37.5 * tan(Math.toRadians(30.0)) * cos(Math.toRadians(30.0))).toDouble()
    /**
     * 37.5·tan30° ≈ 21.65 is the inradius of a triangle with side 75. Its cos30° and sin30° parts
     * give a horizontal offset of 18.75 and a vertical offset of about 10.83. These place the
     * points on the two slanted edges relative to the centre.
     */
    private val internalDistanceY = Helpers.dpToPx(
            37.5 * tan(Math.toRadians(30.0)) * sin(Math.toRadians(30.0))).toDouble()
    /**
     * Holds one point per edge, rebuilt from centre on every read so it follows the current x, y
     * and orientation. In the even layout, points A and B sit above the centre and C sits below it
     * by L/3 − heightOffset/2, using integer division. The odd layout flips these vertical signs.
     * The order A, B, C is the side numbering that triangleNeighbours and the neighbour searches
     * use.
     */
    private val triangleSides: List<Point>
        get() = if (orientation / 60 % 2 == 0) {
            mutableListOf(
                    // A point inward, along the axis
                    Point((centre.x - internalDistanceX).toInt(), (centre.y - internalDistanceY).toInt()),
                    // B point inward, along the axis
                    Point((centre.x + internalDistanceX).toInt(), (centre.y - internalDistanceY).toInt()),
                    // C point inwards
                    Point(centre.x, centre.y + smallTriangleSideLength / 3- heightOffset/2)
            )

        } else {
            mutableListOf(
                    // A point inward, along the axis
                    Point((centre.x - internalDistanceX).toInt(), (centre.y + internalDistanceY).toInt()),
                    // B point inward, along the axis
                    Point((centre.x + internalDistanceX).toInt(), (centre.y + internalDistanceY).toInt()),
                    // C point inwards
                    Point(centre.x, centre.y - smallTriangleSideLength / 3 + heightOffset/2)
            )
        }

    // Lets start with the three vertices of the triangle
    private val triangleVertices: List<Point>
        get() = if (orientation / 60 % 2 == 0) {
            // In the even layout the apex is 2/3 of triangleHeight above the centre and the base
            // is 1/3 below, which makes centre the centroid. The base corners lie dpToPx(37.5) to
            // either side. The odd branch flips the vertical signs.
            mutableListOf(Point(centre.x, (centre.y - triangleHeight * 2 / 3.0).toInt()),  // A top-middle point on the triangle
                    Point(centre.x - Helpers.dpToPx(37.5), (centre.y + triangleHeight / 3.0).toInt()),
                    Point(centre.x + Helpers.dpToPx(37.5), (centre.y + triangleHeight / 3.0).toInt()))
        } else {
            mutableListOf(Point(centre.x, (centre.y + triangleHeight * 2/ 3.0).toInt()),  // A bottom-middle point on the triangle
                    Point(centre.x - Helpers.dpToPx(37.5), (centre.y - triangleHeight / 3.0).toInt()),
                    Point(centre.x + Helpers.dpToPx(37.5), (centre.y - triangleHeight / 3.0).toInt()))

        }

    /**
     * A transparent button covering the whole box. It is added last so it sits on top of the
     * images, and its touches go to this panel as the touch listener.
     */
    private var button: Button

    /**
     * Views are added in the order border, fill, button, and each later view draws above the
     * earlier ones. orientation is set last, once all views exist. Its value of 60 is an odd
     * multiple of 60, so the panel starts in the odd layout.
     */
    init {
        layoutParams = RelativeLayout.LayoutParams(
                Helpers.dpToPx(75.0f),
                Helpers.dpToPx(75.0f)
        )

        smallTriangleSideLength = Helpers.dpToPx(75.0f)

        borderImageView = ImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )

            val d = ContextCompat.getDrawable(context, R.drawable.ulp_triangle_border)
            // SRC_IN keeps the drawable's shape but paints it white. If getDrawable returns null,
            // the safe calls skip the filter and no image is set.
            d?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_IN)
            setImageDrawable(d)
        }
        addView(borderImageView)

        imageView = ImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )

            val d = ContextCompat.getDrawable(context, R.drawable.ulp_triangle_fill)
            // The fill uses the same SRC_IN tint, but with the panelColor resource instead of
            // white.
            d?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(context, R.color.panelColor), BlendModeCompat.SRC_IN)
            setImageDrawable(d)
        }
        addView(imageView)

        button = Button(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The button is not clickable and has no background, so it only acts as a full-size
            // touch area that passes events to this panel.
            isClickable = false
            setOnTouchListener(this@ArUlpSmallTrianglePanel)
            background = null
        }
        addView(button)

        orientation = 60
    }

    override val panelType: PanelType.SmallTriangle
        get() = PanelType.SmallTriangle

    override val neighbors: List<ArUlpBasePanel?>
        get() = triangleNeighbours

    /**
     * Writes only this panel's slot. The matching link on the other panel must be written
     * separately, as setNeighboursOnSnap does.
     */
    override fun setNeighbor(neighbour: ArUlpBasePanel?, side: Int) {
        triangleNeighbours[side] = neighbour
    }

    /**
     * The centre is the middle of the box moved by half of heightOffset: down in the even layout,
     * up in the odd one. For example, with L = 75, heightOffset = 10 and x = y = 0, the even
     * layout gives (37, 42) and the odd layout gives (37, 32). The setter reverses the same
     * formula using the current orientation. So when both change, set orientation first; otherwise
     * the panel lands heightOffset too high or too low.
     */
    override var centre: Point
        get() = if (orientation / 60 % 2 == 0) {
            Point(
                    (x + smallTriangleSideLength / 2).toInt(),
                    (y + smallTriangleSideLength / 2 + heightOffset/ 2).toInt()
            )
        } else {
            Point(
                    (x + smallTriangleSideLength / 2).toInt(),
                    (y + smallTriangleSideLength / 2 - heightOffset/ 2).toInt()
            )
        }

        set(point) {
        if (orientation / 60 % 2 == 0) {
            x = point.x.toFloat() - smallTriangleSideLength / 2
            y = (point.y - smallTriangleSideLength / 2 - heightOffset / 2).toFloat()
        } else {
            x = point.x.toFloat() - smallTriangleSideLength / 2
            y = (point.y - smallTriangleSideLength / 2 + heightOffset / 2).toFloat()

        }
    }

    override val sides: List<Point>
        get() = triangleSides

    override val vertices: List<Point>
        get() = triangleVertices

    /**
     * Both images turn 180° in the even layout and 0° in the odd one. invalidate then asks for a
     * redraw.
     */
    override fun setDrawable() {
        val uprightTriangle = (orientation / 60 % 2 == 0)
        imageView?.rotation = if (uprightTriangle) 180f else 0f
        borderImageView?.rotation = if (uprightTriangle) 180f else 0f
        invalidate()
    }

    /**
     * Passes the press to the listener. Nothing happens when listener is null.
     */
    override fun panelButtonPressed() {
        listener?.panelButtonPressed(this)
    }

    /**
     * Starts from the other panel's top-left corner, truncated to Int, and passes it to a helper
     * for that panel type. Each helper changes that same Point and returns it. Any other panel
     * type gives null.
     */
    override fun canSnap(otherPanel : ArUlpBasePanel, otherSide: Int, mySideIndex: Int): Point?{
        // Returns the position this panel would snap to, or null if it can't snap
        val snapPoint = Point(otherPanel.x.toInt(), otherPanel.y.toInt())
        Log.d(TAG, "internal small triangle height: $heightOffset")
        return if (otherPanel.panelType == panelType) {
            // For another small triangle, true means it is in the even layout, which selects the
            // _ROTATED branch.
            val otherTriRotated: Boolean = otherPanel.orientation / 60 % 2 == 0
            snapToSmallTri(otherTriRotated, snapPoint, otherSide)
        }
        else if (otherPanel.panelType is PanelType.Hexagon) {
            otherPanel as ArUlpHexPanel
            snapToHex(snapPoint, otherSide, otherPanel)
        }
        else if (otherPanel.panelType is PanelType.Triangle) {
            otherPanel as ArUlpTrianglePanel
            snapToTriangle(snapPoint, otherSide, otherPanel)
        }
        else {
            // Can't snap to this side because it isn't a supported panel type
            null
        }
    }

    /**
     * Example: the other panel is at (100, 200) in the even layout. Side LEFT_DIRECTION_ROTATED
     * gives (100 − L/2, 200 − heightOffset). TOP_DIRECTION keeps x = 100 and gives y = 200 −
     * heightOffset + triangleHeight. An index outside 0..2 applies only the vertical shift.
     */
    private fun snapToSmallTri(otherRotated: Boolean, basePoint: Point, side: Int) : Point {
        if (otherRotated){
            basePoint.y -= heightOffset
            when (side) {
                LEFT_DIRECTION_ROTATED -> {
                    basePoint.x -= smallTriangleSideLength / 2
                }
                RIGHT_DIRECTION_ROTATED -> {
                    basePoint.x += smallTriangleSideLength / 2
                }
                TOP_DIRECTION -> {
                    basePoint.y += triangleHeight
                }
            }
        } else {
            // In the odd layout the vertical shift has the opposite sign, and index 2 moves up by
            // triangleHeight instead of down.
            basePoint.y += heightOffset
            when (side) {
                LEFT_DIRECTION -> {
                    basePoint.x -= smallTriangleSideLength / 2
                }
                RIGHT_DIRECTION -> {
                    basePoint.x += smallTriangleSideLength / 2
                }
                BOTTOM_DIRECTION -> {
                    basePoint.y -= triangleHeight
                }
            }
        }
        return basePoint

    }
    /**
     * The offsets combine the hexagon's internalDistanceY with centreYToSide. centreYToSide reads
     * this panel's own current centre and side points, so the result depends on this panel's
     * orientation at the time of the call. The x step is either half a side or one and a half
     * sides. A side outside 0..5 returns the hexagon's corner unchanged.
     */
    private fun snapToHex(basePoint: Point, side: Int, otherPanel: ArUlpHexPanel): Point {
        // Offsets from the hexagon's position to this panel's position for each hex side

        when (side) {
            0 -> {
                // The whole difference is subtracted here, so centreYToSide(2) is in effect added
                // to y.
                basePoint.y -= (otherPanel.internalDistanceY/2).toInt() - centreYToSide(2)
                basePoint.x += smallTriangleSideLength / 2
            }
            1 -> {
                basePoint.y += ((otherPanel.internalDistanceY * 5) /2).toInt() - centreYToSide(2) - heightOffset * 3 / 2
                basePoint.x += smallTriangleSideLength / 2
            }
            2 -> {
                basePoint.y += ((-otherPanel.internalDistanceY / 2).toInt() - centreYToSide(1) + heightOffset * 2)
                basePoint.x -= smallTriangleSideLength / 2
            }
            3 -> {
                basePoint.y += otherPanel.internalDistanceY.toInt() + centreYToSide(0)
                basePoint.x += smallTriangleSideLength * 3 / 2
            }
            4 -> {
                basePoint.y += ((-otherPanel.internalDistanceY / 2).toInt()) - centreYToSide(0) + heightOffset * 2
                basePoint.x += smallTriangleSideLength * 3 / 2
            }
            5 -> {
                basePoint.y += otherPanel.internalDistanceY.toInt() + centreYToSide(1)
                basePoint.x -= smallTriangleSideLength / 2
            }
        }
        return basePoint
    }

    /**
     * The incoming coordinates are replaced. x and y are rebuilt from the other triangle's centre
     * minus half a side, with the sign of heightOffset/2 set by that triangle's layout. Sides 0,
     * 1, 2 and 4 then move half a side across and one triangleHeight up or down, while 3 and 5
     * move a full side left or right. Example: other centre (200, 300) in the even layout with
     * side 3 gives (200 − L/2 − L, 300 − L/2 + heightOffset/2).
     */
    private fun snapToTriangle(basePoint: Point, side: Int, otherPanel: ArUlpTrianglePanel) : Point {
        // Function to return where the snap point should be based on the side of the other panel
        if (otherPanel.orientation/60 % 2 == 0) {

            basePoint.x = otherPanel.centre.x - smallTriangleSideLength / 2
            basePoint.y = otherPanel.centre.y - smallTriangleSideLength / 2 + heightOffset/2

            when (side) {
                0 -> {
                    basePoint.y += triangleHeight
                    basePoint.x -= smallTriangleSideLength / 2
                }
                1 -> {
                    basePoint.y += triangleHeight
                    basePoint.x += smallTriangleSideLength / 2
                }
                2 -> {
                    basePoint.y -= triangleHeight
                    basePoint.x -= smallTriangleSideLength / 2
                }
                3 -> {
                    basePoint.x -= smallTriangleSideLength
                }
                4 -> {
                    basePoint.y -= triangleHeight
                    basePoint.x += smallTriangleSideLength / 2
                }
                5 -> {
                    basePoint.x += smallTriangleSideLength
                }
            }
        } else {
            basePoint.x = otherPanel.centre.x - smallTriangleSideLength / 2
            basePoint.y = otherPanel.centre.y - smallTriangleSideLength / 2 - heightOffset/2

            when (side) {
                0 -> {
                    basePoint.y -= triangleHeight
                    basePoint.x -= smallTriangleSideLength / 2
                }
                1 -> {
                    basePoint.y -= triangleHeight
                    basePoint.x += smallTriangleSideLength / 2
                }
                2 -> {
                    basePoint.y += triangleHeight
                    basePoint.x -= smallTriangleSideLength / 2
                }
                3 -> {
                    basePoint.x -= smallTriangleSideLength
                }
                4 -> {
                    basePoint.y += triangleHeight
                    basePoint.x += smallTriangleSideLength / 2
                }
                5 -> {
                    basePoint.x += smallTriangleSideLength
                }
            }
        }
        return basePoint
    }

    /**
     * Both layouts give the same mapping: LEFT → (4, 5), RIGHT → (2, 3) and BOTTOM → (0, 1). Any
     * other index gives (0, 0). detachPanel uses the pair to decide which of the two big-triangle
     * sides holds this panel.
     */
    private fun convertSmallTriSideToTriSide(side : Int) : Pair<Int, Int> {
        val uprightTriangle = ((orientation / 60) % 2 == 0)
        // Converts a side of a small triangle to sides of a big triangle
        // The neighbouring small triangle side corresponds to two sides of the triangle
        return if (uprightTriangle) {
            when (side) {
                LEFT_DIRECTION -> {
                    Pair(4, 5)
                }
                RIGHT_DIRECTION -> {
                    Pair(2, 3)
                }
                BOTTOM_DIRECTION -> {
                    Pair(0, 1)
                }
                else -> {
                    Pair(0, 0)
                }
            }
        } else {
            when (side) {
                LEFT_DIRECTION -> {
                    Pair(4, 5)
                }
                RIGHT_DIRECTION -> {
                    Pair(2, 3)
                }
                BOTTOM_DIRECTION -> {
                    Pair(0, 1)
                }
                else -> {
                    Pair(0, 0)
                }
            }
        }
    }

    /**
     * Measures at the proposed position intentLocation, not at this panel's current one. Each side
     * i of otherPanel is paired with intentLocation's side convertSide(i, type), and the closest
     * pair is kept. Three sides are checked for a small triangle and six for a hexagon or
     * triangle. A match needs a distance under 25, with both the other panel's side and this
     * panel's slot empty. For example, distances 40, 12 and 30 choose i = 1, which is accepted if
     * both sides are free.
     */
    override fun isNeighbour(otherPanel: ArUlpBasePanel, intentLocation: ArUlpBasePanel) : Pair<Int, Int>? {
        // Check if any of the three sides are neighbours in the supplied otherPanel
        // If they are neighbours, return the sides
        // If not return null
        Log.d(TAG, "isNeighbour check for panel " + panelId + ", checking possibl epanel: " + otherPanel.panelId)
        var mySide: Int? = null
        var otherSide: Int = 0
        // Holds the smallest distance found so far. For an unknown panel type no loop runs, it
        // stays infinite, and the method returns null.
        var neighbourThreshold: Double = Double.POSITIVE_INFINITY
        Log.d(TAG, "neighbour check!: my centre: " + intentLocation.centre + " my point " + intentLocation.x + ", " + intentLocation.y)
        Log.d(TAG, "neighbour check!: other centre: " + otherPanel.centre + " other point " + otherPanel.x + ", " + otherPanel.y)
        Log.d(TAG, "neighbour check!: my sides " + intentLocation.sides)
        Log.d(TAG, "neighbour check!: other sides " + otherPanel.sides)
        Log.d(TAG, "orientation check: my panel orientation: " + this.orientation + ", intent orientation: " + intentLocation.orientation + " otherpanel: " + otherPanel.orientation)
        // I am a small triangle, source panel is a small triangle
        if (otherPanel.panelType is PanelType.SmallTriangle) {
            for (i in 0..2) {
                val distance = Helpers.getDistance(intentLocation.sides.get(convertSide(i, otherPanel.panelType)), otherPanel.sides.get(i))
                // The strict < means a tie keeps the lower index.
                if (distance < neighbourThreshold) {
                    neighbourThreshold = distance
                    otherSide = i
                    mySide = convertSide(i, otherPanel.panelType)
                }
            }
        }
        else if (otherPanel.panelType is PanelType.Hexagon){
            for (i in 0..5) {
                val distance = Helpers.getDistance(intentLocation.sides.get(convertSide(i, otherPanel.panelType)), otherPanel.sides.get(i))
                if (distance < neighbourThreshold) {
                    neighbourThreshold = distance
                    otherSide = i
                    mySide = convertSide(i, otherPanel.panelType)
                }
            }
        }
        else if (otherPanel.panelType is PanelType.Triangle) {
            for (i in 0..5) {
                val distance = Helpers.getDistance(intentLocation.sides.get(convertSide(i, otherPanel.panelType)), otherPanel.sides.get(i))
                if (distance < neighbourThreshold) {
                    neighbourThreshold = distance
                    otherSide = i
                    mySide = convertSide(i, otherPanel.panelType)
                }
            }
        }
        Log.d(TAG, "closestSide : " +  mySide + ", closestDistance: " + neighbourThreshold)
        if (neighbourThreshold < 25 && otherPanel.neighbors[otherSide] == null && mySide != null && triangleNeighbours[mySide] == null) {
            return Pair(mySide, otherSide)
        }
        return null
    }

    /**
     * Returns (this side, other side), or null when no free side is found. For a hexagon the panel
     * is measured as it is, and again after rotatePanel, keeping whichever distance is smaller.
     * rotatePanel is then called once more before returning.
     */
    override fun findClosestSide(otherPanel: ArUlpBasePanel) : Pair<Int, Int>? {
        val otherPanelType = otherPanel.panelType
        if (otherPanelType is PanelType.SmallTriangle) {
            // Passing 2 checks sides 0, 1 and 2, because the private overload treats the bound as
            // inclusive.
            return findClosestSide(2, otherPanel, true)?.let { Pair(it[0].toInt(), it[1].toInt()) }
        } else if (otherPanelType is PanelType.Hexagon) {
            // For hex, compare the current and the rotated state, and return the best result.
            var bestPair: Array<Double>? = null
            val bestSide = findClosestSide(2, otherPanel, true)
            if (bestSide != null) {
                bestPair = bestSide
            }
            this.rotatePanel()
            val otherSide = findClosestSide(2, otherPanel, true)
            if (otherSide != null){
                // The strict < keeps the unrotated result on a tie.
                if (bestPair == null || otherSide[2] < bestPair[2])
                    bestPair = otherSide
            }
            this.rotatePanel()
            if (bestPair != null)
                return Pair(bestPair[0].toInt(), bestPair[1].toInt())
            else return null
        } else if (otherPanelType is PanelType.Triangle) {
            // A bound of 5 walks the big triangle's six sides, each mapped to one of this panel's
            // sides through convertSide.
            return findClosestSide(5, otherPanel, false)?.let { Pair(it[0].toInt(), it[1].toInt()) }
        } else {
            return null
        }
    }

    /**
     * numberOfSides is the last index checked, not a count. With shouldConvert, the loop walks
     * this panel's sides and maps each one to the other panel via otherPanel.convertSide(i,
     * panelType, orientation). Without it, the loop walks the other panel's sides and maps each
     * one back here through convertSide. Sides already taken on the other panel are skipped.
     * Distances use the current triangleSides, not a proposed position.
     */
    private fun findClosestSide(numberOfSides: Int, otherPanel: ArUlpBasePanel, shouldConvert: Boolean): Array<Double>? {

        var side : Int? = null
        var panelSide : Int? = null
        var bestDistance : Double = Double.POSITIVE_INFINITY

        for (i in 0..numberOfSides) {
            var otherSide = i
            if (shouldConvert)
                otherSide = otherPanel.convertSide(i, this.panelType, this.orientation)

            if (otherPanel.neighbors[otherSide] != null) {
                continue
            }
            Log.d(TAG, "side:" + i + ", other panel side: " + otherSide)

            var thisSide : Int = i
            if (!shouldConvert)
                thisSide = convertSide(i, otherPanel.panelType)

            var distance = Helpers.getDistance(triangleSides[thisSide], otherPanel.sides[otherSide])
            Log.d(TAG, "distance:" + distance)

            if (distance < bestDistance) {
                bestDistance = distance
                side = thisSide
                panelSide = otherSide
            }
        }

        // side and panelSide are set together with bestDistance, so a finite distance means both
        // are non-null. The result packs (side, panelSide, distance) as Doubles.
        return when (bestDistance) {
            Double.POSITIVE_INFINITY -> null
            else -> arrayOf(side!!.toDouble(), panelSide!!.toDouble(), bestDistance)
        }
    }

    /**
     * Keys are this panel's side indices 0..2. Each value pairs the neighbour's side index with
     * the neighbour. Missing entries, and entries with a null panel, are skipped and leave that
     * slot as it was. Otherwise this slot is set and the neighbour's slot at first is pointed back
     * at this panel.
     */
    override fun setNeighboursOnSnap(neighbours: Map<Int, Pair<Int, ArUlpBasePanel?>?>) {
        // Simple function that maps the neighbours from canSnap call into the array of neighbours
        for (i in 0..2) {
            if (neighbours[i]?.second == null) continue
            // Get the neighbour, and the neighbour side.
            Log.d(TAG, "neighbour at side: $i, neighbour: ${neighbours[i]?.second?.panelId}")
            triangleNeighbours[i] = neighbours[i]?.second
            neighbours[i]?.second?.setNeighbor(this, neighbours[i]!!.first)
            neighbours[i]?.second?.neighbors?.forEach{ Log.d(TAG, "neighbours check -> neighbour: ${it?.panelId}") }
        }
    }

    /**
     * For each side, clears the link back to this panel on the neighbour and then empties this
     * panel's slot, so every slot is null once the loop ends. The first clear uses the neighbour's
     * convertSide for all panel types. The branch below clears again for hexagons and small
     * triangles. For a big triangle it chooses between the two sides from
     * convertSmallTriSideToTriSide.
     */
    override fun detachPanel() {
        for (i in 0..2) {
            if (triangleNeighbours[i] != null) {
                triangleNeighbours[i]?.setNeighbor(null,  triangleNeighbours[i]?.convertSide(i, panelType, orientation)!!)
            }
            when (triangleNeighbours[i]?.panelType) {
                is PanelType.Hexagon -> {
                    if (triangleNeighbours[i] != null) {
                        triangleNeighbours[i]?.setNeighbor(null, triangleNeighbours[i]?.convertSide(i, panelType, orientation)!!)
                    }
                }
                is PanelType.Triangle -> {
                    // In this case, we can simply find the two triangle sides matching i.
                    val cnv = convertSmallTriSideToTriSide(i)
                    // Grab panel at cnv.first (first side)
                    val itsNeighbour = triangleNeighbours[i]
                    val otherNeighbour = itsNeighbour?.neighbors?.get(cnv.first)
                    // If the first big-triangle side does not hold a panel with this panelId, the
                    // second side is cleared instead. For BOTTOM, side 0 is cleared when it holds
                    // this panel, otherwise side 1.
                    if (itsNeighbour == null || otherNeighbour == null || otherNeighbour.panelId != panelId) {
                        triangleNeighbours[i]?.setNeighbor(null, cnv.second)
                    } else {
                        triangleNeighbours[i]?.setNeighbor(null, cnv.first)
                    }
                }
                is PanelType.SmallTriangle -> {
                    if (triangleNeighbours[i] != null) {
                        triangleNeighbours[i]?.setNeighbor(null, triangleNeighbours[i]?.convertSide(i, panelType, orientation)!!)
                    }
                }
                else -> {
                }
            }
            triangleNeighbours[i] = null
        }
    }

    /**
     * Gives the vertical distance from a side point up to the centre in the current layout; it is
     * positive when the side point lies above the centre. For index 2 in the even layout it equals
     * −(L/3 − heightOffset/2).
     */
    private fun centreYToSide(side: Int) : Int {
        return centre.y - triangleSides[side].y
    }

     /**
      * Returns the same difference on both axes, as a Point running from the side point to the
      * centre.
      */
     fun centreToSide(side : Int) : Point {
        return Point(
                centre.x - triangleSides[side].x,
                centre.y - triangleSides[side].y
        )
    }

    /**
     * Always true, so every touch that reaches this view counts as inside, with no check against
     * the triangle's shape.
     */
    override fun isTouchInPanel(event: MotionEvent, view: View): Boolean {
        // Every touch on this view counts as inside the panel
        return true
    }
}
