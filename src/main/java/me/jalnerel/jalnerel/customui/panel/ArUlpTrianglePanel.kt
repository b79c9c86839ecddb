/*
 * A triangular panel view, 150dp on a side, that can be dragged and snapped edge to edge against
 * hexagon, triangle and small-triangle panels. All of its geometry is derived on demand from
 * centre and the parity of orientation / 60: the three vertices, the three edge vectors and six
 * connection points at the quarter and three-quarter marks of each edge. The indices 0..5 of those
 * points also index the neighbour slots in triangleNeighbours. isNeighbour and findClosestSide
 * pair one of these points with a free point on another panel, canSnap turns an accepted pair into
 * a new top-left position, and setNeighboursOnSnap and detachPanel write and clear the links on
 * both panels. Touches reach the panel through a transparent button laid over the border and fill
 * images, and isTouchInPanel tests a touch point against a triangle drawn in view coordinates.
 */
package me.jalnerel.jalnerel.customui.panel

import android.annotation.SuppressLint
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

import kotlin.math.sqrt

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R

/**
 * Neighbour slots, side points and snap cases all use the same six indices, and index pairs (0,1),
 * (2,3) and (4,5) are the two connection points on one edge each.
 */
@SuppressLint("ViewConstructor")
class ArUlpTrianglePanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ArUlpBasePanel(context, attrs, defStyleAttr) {
    /**
     * Several public direction names share a value: TOP_LEFT and BOTTOM_LEFT are 0, TOP_RIGHT and
     * BOTTOM_RIGHT are 1, LEFT_TOP and LEFT_BOTTOM_ROTATED are 2, LEFT_TOP_ROTATED and LEFT_BOTTOM
     * are 3, RIGHT_TOP and RIGHT_BOTTOM_ROTATED are 4, and RIGHT_TOP_ROTATED and RIGHT_BOTTOM are
     * 5. The same side index therefore carries different names depending on which orientation
     * parity a snap branch handles.
     */
    companion object {
        private const val TAG = "ARULPTrianglePanel"
        /**
         * Vertex indices into getTriangleVertices, used for both parities. In odd parity,
         * TOP_VERTEX is the lowest point on screen, because the y values are mirrored.
         */
        private const val TOP_VERTEX = 0
        private const val LEFT_BOTTOM_VERTEX = 1
        private const val RIGHT_BOTTOM_VERTEX = 2
        const val BOTTOM_LEFT_DIRECTION = 0
        const val BOTTOM_RIGHT_DIRECTION = 1
        const val LEFT_BOTTOM_ROTATED_DIRECTION = 2
        const val LEFT_BOTTOM_DIRECTION = 3
        const val LEFT_TOP_DIRECTION = 2
        const val LEFT_TOP_ROTATED_DIRECTION = 3
        const val RIGHT_BOTTOM_ROTATED_DIRECTION = 4
        const val RIGHT_BOTTOM_DIRECTION = 5
        const val RIGHT_TOP_DIRECTION = 4
        const val RIGHT_TOP_ROTATED_DIRECTION = 5
        /**
         * Indices into getTriangleVectors: 0 runs from vertex 1 to vertex 2, 1 runs from vertex 0
         * to vertex 1, and 2 runs from vertex 0 to vertex 2.
         */
        private const val TOP_TO_LEFT_BOTTOM_VECTOR = 1
        private const val TOP_TO_RIGHT_BOTTOM_VECTOR = 2
        private const val LEFT_BOTTOM_TO_RIGHT_BOTTOM_VECTOR = 0
        const val TOP_LEFT_DIRECTION= 0
        const val TOP_RIGHT_DIRECTION = 1
        private const val LEFT_TOP_TO_RIGHT_TOP_VECTOR = 0
        private const val LEFT_TOP_VERTEX = 1
        private const val RIGHT_TOP_VERTEX = 2
        private const val BOTTOM_TO_LEFT_TOP_VECTOR = 1
        private const val BOTTOM_TO_RIGHT_TOP_VECTOR = 2
        private const val BOTTOM_VERTEX = 0
    }
    /**
     * One slot per connection point, indexed like sides, where null means free. The list is fixed
     * at six entries, so setNeighbor with an index outside 0..5 throws IndexOutOfBoundsException.
     */
    private val  triangleNeighbours: MutableList<ArUlpBasePanel?> = arrayOfNulls<ArUlpBasePanel?>(6).toMutableList()
    /**
     * The gap between the 150dp square view and the triangle height of about 129.9dp, roughly
     * 20dp, computed as the difference of two separately converted pixel values. Half of it
     * separates the view's vertical midpoint from centre. Snapping adds or subtracts the whole gap
     * when two panels have opposite parity.
     */
    val triangleOffset = Helpers.dpToPx(150f) - Helpers.dpToPx(150 * sqrt(3.0) / 2)
    /**
     * Triangle height in pixels. It gives the centre-to-vertex distances (two thirds to the apex,
     * one third to the opposite edge) and the half-height shifts in snapToSmallTriangle.
     */
    private val triangleHeight = Helpers.dpToPx(150 * sqrt(3.0) / 2).toInt()
    /**
     * Side length in pixels, also used by init as both the width and height of the square view, so
     * integer divisions of it truncate.
     */
    private val triangleSideLength = Helpers.dpToPx(150f)
    /**
     * Transparent touch surface created in init. frame() reads its measured width and height,
     * which stay 0 until the button has been laid out.
     */
    private var button: Button
    /**
     * Centre is the centroid of the three vertices, not the middle of the view: it lies half a
     * triangleOffset below the midpoint when orientation / 60 is even and half above when it is
     * odd. Example: orientation 120 gives 120 / 60 = 2, which is even, so centre.y = y + side/2 +
     * offset/2; orientation 60 or 180 takes the other branch.
     */
    override var centre: Point
        get() = if (orientation /60 % 2 == 0) {
            Point((x + triangleSideLength / 2).toInt(), (y + triangleSideLength / 2 + (triangleOffset / 2)).toInt())
        } else
            Point((x + triangleSideLength / 2).toInt(), (y + triangleSideLength / 2 - (triangleOffset / 2)).toInt())
        set(value) {
            // The setter inverts the getter for the current orientation, so orientation must be
            // set before centre. Assigning centre at odd parity and then switching to even moves
            // the reported centre down by a whole triangleOffset.
            if (orientation /60 % 2 == 0) {
                x = value.x.toFloat() - triangleSideLength / 2
                y = value.y.toFloat() - triangleSideLength / 2 - (triangleOffset / 2)
            } else {
                x = value.x - triangleSideLength.toFloat() / 2
                y = value.y.toFloat() - triangleSideLength / 2+ (triangleOffset / 2)
            }
        }

    init {
        // The view is a square of side triangleSideLength, and the triangle fits inside it with
        // triangleOffset of vertical slack.
        layoutParams = RelativeLayout.LayoutParams(triangleSideLength, triangleSideLength)

        // Children are added in the order border, fill, button. Later children draw above earlier
        // ones, so the fill draws over the border and the button is topmost to receive touches.
        borderImageView = ImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            val drawable = ContextCompat.getDrawable(context, R.drawable.ulp_triangle_border)
            // SRC_IN tints the drawable's opaque pixels white while keeping its alpha shape. A
            // null drawable skips the filter and leaves the image empty.
            drawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_IN)
            setImageDrawable(drawable)
        }.also {addView(it)}

        imageView = ImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            val drawable = ContextCompat.getDrawable(context, R.drawable.ulp_triangle_fill)
            // The fill is tinted with R.color.panelColor, again through SRC_IN, so only the
            // drawable's shape is coloured.
            drawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(context, R.color.panelColor), BlendModeCompat.SRC_IN)
            setImageDrawable(drawable)
        }.also {addView(it)}

        button = Button(context).apply {
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            // Touch events are handed to the panel's own onTouch through setOnTouchListener. With
            // isClickable false and no background, the button adds no click handling or visuals of
            // its own.
            isClickable = false
            setOnTouchListener(this@ArUlpTrianglePanel)
            background = null
        }.also {addView(it)}
        // Starts with odd parity (60 / 60 = 1), which selects the odd branches of centre, the
        // vertex list, setDrawable and isTouchInPanel.
        orientation = 60
    }

    /**
     * Vertices are rebuilt from centre on every call. Even parity puts vertex 0 two thirds of the
     * height above centre and vertices 1 and 2 one third below; odd parity mirrors this
     * vertically. Vertices 1 and 2 always sit 75dp left and right of centre. With the 150dp side,
     * the apex is about 86.6dp from centre and the opposite edge about 43.3dp.
     */
    private fun getTriangleVertices() : MutableList<Point> {
        if (orientation /60 % 2 == 0)  {
            return mutableListOf(
                    Point(centre.x, (centre.y - 2 * (triangleHeight / 3.0)).toInt()),
                    Point(centre.x - Helpers.dpToPx(75.0), (centre.y + triangleHeight / 3.0).toInt()),
                    Point(centre.x + Helpers.dpToPx(75.0), (centre.y + triangleHeight / 3.0).toInt())
            )
        } else
            return mutableListOf(
                    Point(centre.x, (centre.y + 2 * (triangleHeight / 3.0)).toInt()),
                    Point(centre.x - Helpers.dpToPx(75.0), (centre.y - triangleHeight / 3.0).toInt()),
                    Point(centre.x + Helpers.dpToPx(75.0), (centre.y - triangleHeight / 3.0).toInt())
            )
    }

    /**
     * Both branches compute the same three differences, so the mirroring for odd parity comes only
     * from the vertices. Each vector component calls getTriangleVertices again, so one call
     * rebuilds the vertex list twelve times.
     */
    private fun getTriangleVectors() : MutableList<Vector> {
        if (orientation /60 % 2 == 0)  {
            return mutableListOf(
                    Vector(getTriangleVertices()[RIGHT_BOTTOM_VERTEX].x - getTriangleVertices()[LEFT_BOTTOM_VERTEX].x, getTriangleVertices()[RIGHT_BOTTOM_VERTEX].y - getTriangleVertices()[LEFT_BOTTOM_VERTEX].y),
                    Vector(getTriangleVertices()[LEFT_BOTTOM_VERTEX].x - getTriangleVertices()[TOP_VERTEX].x, getTriangleVertices()[LEFT_BOTTOM_VERTEX].y - getTriangleVertices()[TOP_VERTEX].y),
                    Vector(getTriangleVertices()[RIGHT_BOTTOM_VERTEX].x - getTriangleVertices()[TOP_VERTEX].x, getTriangleVertices()[RIGHT_BOTTOM_VERTEX].y - getTriangleVertices()[TOP_VERTEX].y)
            )
        } else
            return mutableListOf(
                    Vector(getTriangleVertices()[RIGHT_BOTTOM_VERTEX].x - getTriangleVertices()[LEFT_BOTTOM_VERTEX].x, getTriangleVertices()[RIGHT_BOTTOM_VERTEX].y - getTriangleVertices()[LEFT_BOTTOM_VERTEX].y),
                    Vector(getTriangleVertices()[LEFT_BOTTOM_VERTEX].x - getTriangleVertices()[TOP_VERTEX].x, getTriangleVertices()[LEFT_BOTTOM_VERTEX].y - getTriangleVertices()[TOP_VERTEX].y),
                    Vector(getTriangleVertices()[RIGHT_BOTTOM_VERTEX].x - getTriangleVertices()[TOP_VERTEX].x, getTriangleVertices()[RIGHT_BOTTOM_VERTEX].y - getTriangleVertices()[TOP_VERTEX].y)
            )

    }

    /**
     * Order of the six points: 0 and 1 lie on the edge from vertex 1 to vertex 2, 2 and 3 run from
     * vertex 0 toward vertex 1, and 4 and 5 run from vertex 0 toward vertex 2. Example: with
     * vertices 1 and 2 at centre.x minus and plus 75dp, points 0 and 1 fall at centre.x minus and
     * plus 37.5dp. Coordinates are truncated with toInt.
     */
    private fun getTriangleSides() : MutableList<Point> {
        if (orientation /60 % 2 == 0)  {
            return mutableListOf(
                    // Bottom side first half mid point (It is closer to Vertex 1)
                    Point((getTriangleVertices()[LEFT_BOTTOM_VERTEX].x + getTriangleVectors()[LEFT_BOTTOM_TO_RIGHT_BOTTOM_VECTOR].dX / 4.0).toInt(), (getTriangleVertices()[LEFT_BOTTOM_VERTEX].y + getTriangleVectors()[LEFT_BOTTOM_TO_RIGHT_BOTTOM_VECTOR].dY / 4.0).toInt()),
                    // Bottom side second half mid point (It is closer to Vertex 2)
                    Point((getTriangleVertices()[LEFT_BOTTOM_VERTEX].x + 3 * (getTriangleVectors()[LEFT_BOTTOM_TO_RIGHT_BOTTOM_VECTOR].dX / 4.0)).toInt(), (getTriangleVertices()[LEFT_BOTTOM_VERTEX].y + 3 * (getTriangleVectors()[LEFT_BOTTOM_TO_RIGHT_BOTTOM_VECTOR].dY / 4.0)).toInt()),
                    // Left Side First half mid point (It is closer to Vertex 0)
                    Point((getTriangleVertices()[TOP_VERTEX].x + getTriangleVectors()[TOP_TO_LEFT_BOTTOM_VECTOR].dX / 4.0).toInt(), (getTriangleVertices()[TOP_VERTEX].y + getTriangleVectors()[TOP_TO_LEFT_BOTTOM_VECTOR].dY / 4.0).toInt()),
                    // Left Side second half mid point (It is closer to Vertex 1)
                    Point((getTriangleVertices()[TOP_VERTEX].x + 3 * (getTriangleVectors()[TOP_TO_LEFT_BOTTOM_VECTOR].dX / 4.0)).toInt(), (getTriangleVertices()[TOP_VERTEX].y + 3 * (getTriangleVectors()[TOP_TO_LEFT_BOTTOM_VECTOR].dY / 4.0)).toInt()),
                    // Right Side First half mid point (It is closer to Vertex 0)
                    Point((getTriangleVertices()[TOP_VERTEX].x + getTriangleVectors()[TOP_TO_RIGHT_BOTTOM_VECTOR].dX / 4.0).toInt(), (getTriangleVertices()[TOP_VERTEX].y + getTriangleVectors()[TOP_TO_RIGHT_BOTTOM_VECTOR].dY / 4.0).toInt()),
                    // Right Side second half mid point (It is closer to Vertex 2)
                    Point((getTriangleVertices()[TOP_VERTEX].x + 3 * (getTriangleVectors()[TOP_TO_RIGHT_BOTTOM_VECTOR].dX / 4.0)).toInt(), (getTriangleVertices()[TOP_VERTEX].y + 3 * (getTriangleVectors()[TOP_TO_RIGHT_BOTTOM_VECTOR].dY / 4.0)).toInt())
            )
        } else
            return mutableListOf(
                    // Top side first half mid point (It is closer to Vertex 1)
                    Point((getTriangleVertices()[LEFT_BOTTOM_VERTEX].x + getTriangleVectors()[LEFT_BOTTOM_TO_RIGHT_BOTTOM_VECTOR].dX / 4.0).toInt(), (getTriangleVertices()[LEFT_BOTTOM_VERTEX].y + getTriangleVectors()[LEFT_BOTTOM_TO_RIGHT_BOTTOM_VECTOR].dY / 4.0).toInt()),
                    // Top side second half mid point (It is closer to Vertex 2)
                    Point((getTriangleVertices()[LEFT_BOTTOM_VERTEX].x + 3 * (getTriangleVectors()[LEFT_BOTTOM_TO_RIGHT_BOTTOM_VECTOR].dX / 4.0)).toInt(), (getTriangleVertices()[LEFT_BOTTOM_VERTEX].y + 3 * (getTriangleVectors()[LEFT_BOTTOM_TO_RIGHT_BOTTOM_VECTOR].dY / 4.0)).toInt()),
                    // Left Side First half mid point (It is closer to Vertex 0)
                    Point((getTriangleVertices()[TOP_VERTEX].x + getTriangleVectors()[TOP_TO_LEFT_BOTTOM_VECTOR].dX / 4.0).toInt(), (getTriangleVertices()[TOP_VERTEX].y + getTriangleVectors()[TOP_TO_LEFT_BOTTOM_VECTOR].dY / 4.0).toInt()),
                    // Left Side second half mid point (It is closer to Vertex 1)
                    Point((getTriangleVertices()[TOP_VERTEX].x + 3 * (getTriangleVectors()[TOP_TO_LEFT_BOTTOM_VECTOR].dX / 4.0)).toInt(), (getTriangleVertices()[TOP_VERTEX].y + 3 * (getTriangleVectors()[TOP_TO_LEFT_BOTTOM_VECTOR].dY / 4.0)).toInt()),
                    // Right Side First half mid point (It is closer to Vertex 0)
                    Point((getTriangleVertices()[TOP_VERTEX].x + getTriangleVectors()[TOP_TO_RIGHT_BOTTOM_VECTOR].dX / 4.0).toInt(), (getTriangleVertices()[TOP_VERTEX].y + getTriangleVectors()[TOP_TO_RIGHT_BOTTOM_VECTOR].dY / 4.0).toInt()),
                    // Right Side second half mid point (It is closer to Vertex 2)
                    Point((getTriangleVertices()[TOP_VERTEX].x + 3 * (getTriangleVectors()[TOP_TO_RIGHT_BOTTOM_VECTOR].dX / 4.0)).toInt(), (getTriangleVertices()[TOP_VERTEX].y + 3 * (getTriangleVectors()[TOP_TO_RIGHT_BOTTOM_VECTOR].dY / 4.0)).toInt())
            )
    }

    /**
     * Returns the live list, so callers see later changes made through setNeighbor,
     * setNeighboursOnSnap and detachPanel.
     */
    override val neighbors: List<ArUlpBasePanel?>
        get() = triangleNeighbours

    /**
     * Writes only this panel's slot; the other panel's back link has to be written separately, as
     * setNeighboursOnSnap does.
     */
    override fun setNeighbor(neighbour: ArUlpBasePanel?, side: Int) {
        triangleNeighbours[side] = neighbour
    }

    /**
     * Both vertices and sides are recomputed from centre on each read, so they follow any change
     * of x, y or orientation.
     */
    override val vertices: List<Point>
        get() = getTriangleVertices()

    override val sides: List<Point>
        get() = getTriangleSides()

    override val panelType: ArPanel.PanelType.Triangle
        get() = ArPanel.PanelType.Triangle

    /**
     * Even parity turns both images 180 degrees and odd parity leaves them at 0. Image rotation is
     * only updated here, so it lags orientation until this runs.
     */
    override fun setDrawable() {
        // Upright and rotated triangles use the same rotation for fill and border
        val rotated = orientation / 60 % 2 == 0

        imageView?.rotation = if (rotated) 180f else 0f
        borderImageView?.rotation = if (rotated) 180f else 0f
        invalidate()
    }


    // Check if panel can snap to me
    override fun isNeighbour(otherPanel: ArUlpBasePanel, intentLocation: ArUlpBasePanel): Pair<Int, Int>? {
        // Compares the side points of intentLocation, the position under test, with the other
        // panel's side points and keeps the pair with the smallest distance. Hexagon and
        // small-triangle partners get their matching side from otherPanel.convertSide. Triangle
        // partners get the nearer of two candidates from compareTriSideAndTriSides. The triangle
        // branch casts intentLocation to ArUlpTrianglePanel, so it must be one.
        var closestSide: Int? = null
        var closestNeighborSide = -1
        var closestDistance = Double.POSITIVE_INFINITY
        Log.d(TAG, "isNeighbour check for panel ${this.panelId}, checking possible panel: ${otherPanel.panelId}")
        Log.d(TAG, "neighbour check!: my centre: ${intentLocation.centre} my point ${intentLocation.x}, ${intentLocation.y}")
        Log.d(TAG, "neighbour check!: other centre: ${otherPanel.centre} other point ${otherPanel.x}, ${otherPanel.y}")
        Log.d(TAG, "neighbour check!: my sides ${intentLocation.sides}")
        Log.d(TAG, "neighbour check!: other sides ${otherPanel.sides}")
        if (otherPanel.panelType is ArPanel.PanelType.Hexagon) {
            for (side in 0..5 ) {
                val distance = Helpers.getDistance(intentLocation.sides[side], otherPanel.sides[otherPanel.convertSide(side, panelType, orientation)])
                Log.d(TAG, "my side $side, other side: ${otherPanel.convertSide(side, panelType, orientation)}" +
                        " distance: $distance")
                // The comparison is strict, so among equal distances the lowest side index is
                // kept.
                if (distance < closestDistance) {
                    closestSide = side
                    closestNeighborSide = otherPanel.convertSide(side, panelType, orientation)
                    closestDistance = distance
                }
            }
        } else if (otherPanel.panelType is ArPanel.PanelType.Triangle) {
            for (side in 0..5) {
                val sidePair = convertTriSideToTriSides(side)
                // bestSide is an index on the other triangle; across my six sides, only its
                // distance is compared.
                val (bestSide, bestDistance) = compareTriSideAndTriSides(side, sidePair, intentLocation as ArUlpTrianglePanel, otherPanel as ArUlpTrianglePanel)
                Log.d(TAG, "my side $side, other side: ${convertTriSideToTriSides(side)} distance: $bestDistance")
                if (bestDistance < closestDistance) {
                    closestSide = side
                    closestNeighborSide = bestSide
                    closestDistance = bestDistance
                }
            }
        } else if (otherPanel.panelType is ArPanel.PanelType.SmallTriangle) {
            // Small triangles use the same per-side mapping as hexagons, through their own
            // convertSide.
            for (side in 0..5 ) {
                val distance = Helpers.getDistance(intentLocation.sides[side], otherPanel.sides[otherPanel.convertSide(side, panelType, orientation)])
                Log.d(TAG, "my side $side, other side: ${otherPanel.convertSide(side, panelType, orientation)}" +
                        " distance: $distance")
                if (distance < closestDistance) {
                    closestSide = side
                    closestNeighborSide = otherPanel.convertSide(side, panelType, orientation)
                    closestDistance = distance
                }
            }
        }
        Log.d(TAG, "closestSide : $closestSide, closestDistance: $closestDistance")
        // A pair is accepted only within 25 pixels and when both slots are free. The distance test
        // runs first, so when no branch matched (distance still infinite, neighbour side still -1)
        // the lists are never indexed. The free-slot check reads this panel's own slots, not
        // intentLocation's.
        if (closestDistance < 25 && otherPanel.neighbors[closestNeighborSide] == null && triangleNeighbours[closestSide ?: return null] == null)
            return Pair(closestSide, closestNeighborSide)
        return null
    }

    /**
     * Keys are this panel's side indices, and each value pairs the other panel's side index with
     * that panel. For every entry with a non-null panel, the link is written both ways: this
     * panel's slot first, then the other panel's slot at the paired index. Entries with a null
     * panel, and sides missing from the map, leave the existing slot unchanged.
     */
    override fun setNeighboursOnSnap(neighbours: Map<Int, Pair<Int, ArUlpBasePanel?>?>) {
        Log.d(TAG, "setting neighbours for panel $panelId, neighbours size: ${neighbours.size}")
        for (side in 0..5) {
            if (neighbours[side]?.second != null) {
                Log.d(TAG, "neighbour at side: $side, neighbour: ${neighbours[side]?.second?.panelId}")
                triangleNeighbours[side] = neighbours[side]?.second
                neighbours[side]?.second?.setNeighbor(this, neighbours[side]?.first ?: return)
                // Logs the neighbour's slot contents only; nothing is changed.
                neighbours[side]?.second?.neighbors?.forEach {
                    Log.d(TAG, "neighbours check -> neighbour: ${it?.panelId}")
                }
            }
        }
    }

    /// Attempt to snap the panel at the end of the drag to the best matching position
    override fun canSnap(otherPanel: ArUlpBasePanel, otherSideIndex: Int, mySideIndex: Int): Point? {
        // A new Point starts at the other panel's top-left, so the helpers can mutate it without
        // moving that panel. Each helper adds offsets that give this panel's top-left for the
        // chosen sides to meet. Panel types other than the three handled here return null.
        val point = Point(otherPanel.x.toInt(), otherPanel.y.toInt())
        Log.d(TAG, "triangle offset :$triangleOffset")
        when (otherPanel.panelType) {
            is ArPanel.PanelType.Hexagon -> {
                return snapToHex(otherSideIndex, mySideIndex, point, otherPanel as ArUlpHexPanel)
            }
            is ArPanel.PanelType.Triangle -> {
                return snapToTriangle(otherSideIndex, mySideIndex, point, otherPanel as ArUlpTrianglePanel)
            }
            is ArPanel.PanelType.SmallTriangle -> {
                return snapToSmallTriangle(otherSideIndex, mySideIndex, point, otherPanel as ArUlpSmallTrianglePanel)
            }
            else -> {}
        }
        return null
    }

    /**
     * Both side vectors point from a side point to its panel's centre. Putting my side point on
     * the other's gives my centre as other centre minus otherSidePoint plus mySidePoint. Because x
     * is centre.x minus half a side for both parities, x shifts by the difference of the x
     * components. The y term assumes this panel has the opposite parity to the other.
     */
    private fun snapToTriangle(otherSideIndex: Int, mySideIndex: Int, basePoint: Point, otherPanel: ArUlpTrianglePanel): Point {
        val mySidePoint = centreToSide(mySideIndex)
        val otherSidePoint = otherPanel.centreToSide(otherSideIndex)
        // When the other panel is even, its top sits at centre minus half a side minus half the
        // offset. This panel, taken as odd, has its top at centre minus half a side plus half the
        // offset, a difference of one triangleOffset.
        if (otherPanel.orientation /60 % 2 == 0) {
            // Pairings follow convertTriSideToTriSides: the other's sides 0/1 meet my 0/1, its 2/3
            // meet my 4/5, and its 4/5 meet my 2/3. Any other pairing leaves basePoint at the
            // other panel's top-left.
            when (otherSideIndex) {
                TOP_LEFT_DIRECTION -> {
                    when (mySideIndex) {
                        BOTTOM_LEFT_DIRECTION -> {
                            Log.d(TAG, "snapping top 1. My orientation: ${orientation}")
                            // No x term is needed: side 0 lies the same distance left of centre on
                            // both panels, so the x difference is zero here.
                            basePoint.y += mySidePoint.y - otherSidePoint.y + triangleOffset
                        }

                        BOTTOM_RIGHT_DIRECTION -> {
                            Log.d(TAG, "snapping top 2. My orientation: ${orientation}")
                            // Example: my side 1 lies about 37.5dp right of my centre and the
                            // other's side 0 about 37.5dp left of its centre. mySidePoint.x minus
                            // otherSidePoint.x is then about -75dp, so this panel lands half a
                            // side to the left.
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y + triangleOffset
                        }

                        else -> {

                        }
                    }
                }
                TOP_RIGHT_DIRECTION -> {
                    when (mySideIndex) {
                        BOTTOM_LEFT_DIRECTION -> {
                            Log.d(TAG, "snapping top 1. My orientation: ${orientation}")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y + triangleOffset
                        }

                        BOTTOM_RIGHT_DIRECTION -> {
                            Log.d(TAG, "snapping top 2. My orientation: ${orientation}")
                            // Both sides 1 share their x offset from centre, so as with sides 0
                            // only y moves.
                            basePoint.y += mySidePoint.y - otherSidePoint.y + triangleOffset
                        }

                        else -> {

                        }
                    }
                }
                // Here x moves too. The other's side 2 lies about 18.75dp left of its centre and
                // my side 4 about 18.75dp right of mine, giving an x shift of about -37.5dp.
                LEFT_TOP_DIRECTION -> {
                    when (mySideIndex) {
                        RIGHT_TOP_DIRECTION -> {
                            Log.d(TAG, "snapping right rotated 1")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y + triangleOffset
                        }

                        RIGHT_TOP_ROTATED_DIRECTION -> {
                            Log.d(TAG, "snapping right rotated 2")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y + triangleOffset
                        }

                        else -> {

                        }
                    }
                }
                // Both inner cases run the same formula; only the side vectors, through the chosen
                // indices, change the result.
                LEFT_TOP_ROTATED_DIRECTION -> {
                    when (mySideIndex) {
                        RIGHT_TOP_DIRECTION -> {
                            Log.d(TAG, "snapping right rotated 1")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y + triangleOffset
                        }

                        RIGHT_TOP_ROTATED_DIRECTION -> {
                            Log.d(TAG, "snapping right rotated 2")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y + triangleOffset
                        }

                        else -> {

                        }
                    }
                }
                RIGHT_TOP_DIRECTION -> {
                    when (mySideIndex) {
                        LEFT_TOP_DIRECTION -> {
                            Log.d(TAG, "snapping left rotated 1")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y + triangleOffset
                        }

                        LEFT_TOP_ROTATED_DIRECTION -> {
                            Log.d(TAG, "snapping left rotated 2")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y + triangleOffset
                        }

                        else -> {

                        }
                    }
                }
                RIGHT_TOP_ROTATED_DIRECTION -> {
                    when (mySideIndex) {
                        LEFT_TOP_DIRECTION -> {
                            Log.d(TAG, "snapping left rotated 1")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y + triangleOffset
                        }

                        LEFT_TOP_ROTATED_DIRECTION -> {
                            Log.d(TAG, "snapping left rotated 2")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y + triangleOffset
                        }

                        else -> {

                        }
                    }
                }
                else -> {
                } // Ideally this should never get past when statement
            }
        } else {
            // For an odd other panel, the pairings are the same but the y correction is negated.
            // The other's top sits at centre minus half a side plus half the offset, and this
            // panel's, taken as even, at centre minus half a side minus half the offset.
            when (otherSideIndex) {
                BOTTOM_LEFT_DIRECTION -> {
                    when (mySideIndex) {
                        BOTTOM_LEFT_DIRECTION -> {
                            Log.d(TAG, "snapping bottom 1")
                            // Equal indices on the shared edge have equal x offsets, so again only
                            // y moves.
                            basePoint.y += mySidePoint.y - otherSidePoint.y - triangleOffset
                        }

                        BOTTOM_RIGHT_DIRECTION -> {
                            Log.d(TAG, "snapping bottom 2")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y - triangleOffset
                        }

                        else -> {

                        }
                    }
                }
                BOTTOM_RIGHT_DIRECTION -> {
                    when (mySideIndex) {
                        BOTTOM_LEFT_DIRECTION -> {
                            Log.d(TAG, "snapping bottom 1")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y - triangleOffset
                        }

                        BOTTOM_RIGHT_DIRECTION -> {
                            Log.d(TAG, "snapping bottom 2")
                            basePoint.y += mySidePoint.y - otherSidePoint.y - triangleOffset
                        }

                        else -> {

                        }
                    }
                }
                LEFT_BOTTOM_ROTATED_DIRECTION -> {
                    when (mySideIndex) {
                        RIGHT_BOTTOM_ROTATED_DIRECTION -> {
                            Log.d(TAG, "snapping right 1")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y - triangleOffset
                        }

                        RIGHT_BOTTOM_DIRECTION -> {
                            Log.d(TAG, "snapping right 2")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y - triangleOffset
                        }

                        else -> {

                        }
                    }
                }
                LEFT_BOTTOM_DIRECTION -> {
                    when (mySideIndex) {
                        RIGHT_BOTTOM_ROTATED_DIRECTION -> {
                            Log.d(TAG, "snapping right 1")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y - triangleOffset
                        }

                        RIGHT_BOTTOM_DIRECTION -> {
                            Log.d(TAG, "snapping right 2")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y - triangleOffset
                        }

                        else -> {

                        }
                    }
                }
                RIGHT_BOTTOM_ROTATED_DIRECTION -> {
                    when (mySideIndex) {
                        LEFT_BOTTOM_ROTATED_DIRECTION -> {
                            Log.d(TAG, "snapping left 1")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y - triangleOffset
                        }

                        LEFT_BOTTOM_DIRECTION -> {
                            Log.d(TAG, "snapping left 2")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y - triangleOffset
                        }

                        else -> {

                        }
                    }
                }
                RIGHT_BOTTOM_DIRECTION -> {
                    when (mySideIndex) {
                        LEFT_BOTTOM_ROTATED_DIRECTION -> {
                            Log.d(TAG, "snapping left 1")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y - triangleOffset
                        }

                        LEFT_BOTTOM_DIRECTION -> {
                            Log.d(TAG, "snapping left 2")
                            basePoint.x += mySidePoint.x - otherSidePoint.x
                            basePoint.y += mySidePoint.y - otherSidePoint.y - triangleOffset
                        }

                        else -> {

                        }
                    }
                }
                else -> {
                }  // Ideally this should never get past when statement
            }
        }

        return basePoint
    }

    /**
     * Only mySidePoint, the vector from my chosen side point to my centre, is computed. The
     * hexagon contributes through its internalDistanceX and internalDistanceY, whole or halved.
     * Each y value also moves by half a triangleOffset, with a sign that depends on the hexagon
     * side. Every sum is truncated with toInt before being added.
     */
    private fun snapToHex(otherSideIndex: Int, mySideIndex: Int, basePoint: Point, otherPanel:ArUlpHexPanel): Point {
        val mySidePoint = centreToSide(mySideIndex)
        // Accepted pairs, hexagon side to my sides: 3 to 2 or 3, 0 to 0 or 1, 5 to 4 or 5, 1 to 0
        // or 1, 2 to 4 or 5, and 4 to 2 or 3. The two sides of mine on one edge share a formula.
        // Any other combination returns the other panel's top-left unchanged.
        if (otherSideIndex == 3) {
            when (mySideIndex) {
                3 -> {
                    basePoint.x += (mySidePoint.x + (otherPanel.internalDistanceX / 2)).toInt()
                    basePoint.y += (mySidePoint.y + (otherPanel.internalDistanceY / 2) - (triangleOffset / 2)).toInt()
                }
                2 -> {
                    basePoint.x += (mySidePoint.x + (otherPanel.internalDistanceX / 2)).toInt()
                    basePoint.y += (mySidePoint.y + (otherPanel.internalDistanceY / 2) - (triangleOffset / 2)).toInt()
                }
            }
        }
        else if (otherSideIndex == 0) {
            when (mySideIndex) {
                1 -> {
                    basePoint.x += (mySidePoint.x).toInt()
                    // Subtracting the whole expression is the same as adding mySidePoint.y, minus
                    // internalDistanceY, minus half the offset.
                    basePoint.y -= (otherPanel.internalDistanceY - mySidePoint.y + (triangleOffset / 2)).toInt()
                }
                0 -> {
                    basePoint.x += (mySidePoint.x).toInt()
                    basePoint.y -= (otherPanel.internalDistanceY - mySidePoint.y + (triangleOffset / 2)).toInt()
                }
            }
        }
        else if (otherSideIndex == 5) {
            when (mySideIndex) {
                5 -> {basePoint.x += (mySidePoint.x - (otherPanel.internalDistanceX / 2)).toInt()
                    basePoint.y += (mySidePoint.y + (otherPanel.internalDistanceY / 2) - (triangleOffset / 2)).toInt()}
                4 -> {basePoint.x += (mySidePoint.x - (otherPanel.internalDistanceX / 2)).toInt()
                    basePoint.y += (mySidePoint.y + (otherPanel.internalDistanceY / 2) - (triangleOffset / 2)).toInt()}
            }
        }

        else if (otherSideIndex == 1) {
            when (mySideIndex) {
                1 -> {basePoint.x += (mySidePoint.x).toInt()
                    // Mirror of hexagon side 0: the full internalDistanceY and half the offset are
                    // added instead.
                    basePoint.y += (mySidePoint.y + (otherPanel.internalDistanceY) + (triangleOffset / 2)).toInt()}
                0 -> {basePoint.x += (mySidePoint.x).toInt()
                    basePoint.y += (mySidePoint.y + (otherPanel.internalDistanceY) + (triangleOffset / 2)).toInt()}
            }
        }

        else if (otherSideIndex == 2) {
            when (mySideIndex) {
                5 ->
                {basePoint.x += (mySidePoint.x - (otherPanel.internalDistanceX / 2)).toInt()
                    basePoint.y += (mySidePoint.y - (otherPanel.internalDistanceY / 2) + (triangleOffset / 2)).toInt()}
                4 ->
                {basePoint.x += (mySidePoint.x - (otherPanel.internalDistanceX / 2)).toInt()
                    basePoint.y += (mySidePoint.y - (otherPanel.internalDistanceY / 2) + (triangleOffset / 2)).toInt()}
            }
        }

        else if (otherSideIndex == 4) {
            when (mySideIndex) {
                3 -> {
                    basePoint.x += (mySidePoint.x + (otherPanel.internalDistanceX / 2)).toInt()
                    basePoint.y += (mySidePoint.y - (otherPanel.internalDistanceY / 2) + (triangleOffset / 2)).toInt()
                }
                2 -> {
                    basePoint.x += (mySidePoint.x + (otherPanel.internalDistanceX / 2)).toInt()
                    basePoint.y += (mySidePoint.y - (otherPanel.internalDistanceY / 2) + (triangleOffset / 2)).toInt()
                }
            }
        }
        return basePoint
    }

    /**
     * The starting value of basePoint is overwritten. The panel is first placed so that its centre
     * would coincide with the small triangle's centre, then shifted by a quarter or half side
     * horizontally and by half the height vertically, according to the side pair. For an even
     * small triangle, y uses the centre setter's odd-parity form; for an odd one, it uses the
     * even-parity form.
     */
    private fun snapToSmallTriangle(otherSideIndex: Int, mySideIndex: Int, basePoint: Point, otherPanel: ArUlpSmallTrianglePanel): Point {
        if (otherPanel.orientation /60 % 2 == 0) {
            basePoint.x = otherPanel.centre.x -  Helpers.dpToPx(75.0f)
            basePoint.y = otherPanel.centre.y -  Helpers.dpToPx(75.0f) + triangleOffset / 2
            // triangleSideLength / 4 and / 2 are integer divisions. For example, a 450-pixel side
            // gives 112 rather than 112.5, and 225.
            when (otherSideIndex) {
                BOTTOM_LEFT_DIRECTION -> {
                    // On the small triangle's side 0, my side 4 moves a quarter side left and half
                    // the height up. Any other side of mine moves half a side left with no
                    // vertical shift.
                    if (mySideIndex == 4)
                    {
                        basePoint.x -= triangleSideLength / 4
                        basePoint.y -= triangleHeight / 2
                    } else
                        basePoint.x -= triangleSideLength / 2
                }

                BOTTOM_RIGHT_DIRECTION -> {
                    // Mirror for side 1: my side 2 moves a quarter side right and half the height
                    // up, and any other side moves half a side right.
                    if (mySideIndex == 2) {
                        basePoint.x += triangleSideLength / 4
                        basePoint.y -= triangleHeight / 2
                    }
                    else
                        basePoint.x += triangleSideLength / 2
                }
                // Side 2 always drops by half the height; my side 0 moves a quarter side right and
                // any other side a quarter left. Small-triangle sides other than 0, 1 and 2 get no
                // shift beyond the centring.
                2 -> {
                    if (mySideIndex == 0) {
                        basePoint.x += triangleSideLength / 4
                        basePoint.y += triangleHeight / 2
                    }
                    else {
                        basePoint.x -= triangleSideLength / 4
                        basePoint.y += triangleHeight / 2
                    }
                }
            }
        }
        else {
            // For an odd small triangle, the horizontal shifts are the same and every vertical
            // shift is reversed.
            basePoint.x = otherPanel.centre.x -  triangleSideLength / 2
            basePoint.y = otherPanel.centre.y -  triangleSideLength / 2 - triangleOffset / 2
            when (otherSideIndex) {
                BOTTOM_LEFT_DIRECTION -> {
                    if (mySideIndex == 4)
                    {
                        basePoint.x -= triangleSideLength / 4
                        basePoint.y += triangleHeight / 2
                    } else
                        basePoint.x -= triangleSideLength / 2
                }

                BOTTOM_RIGHT_DIRECTION -> {
                    if (mySideIndex == 2) {
                        basePoint.x += triangleSideLength / 4
                        basePoint.y += triangleHeight / 2
                    }
                    else
                        basePoint.x += triangleSideLength / 2
                }
                2 -> {
                    if (mySideIndex == 0) {
                        basePoint.x += triangleSideLength / 4
                        basePoint.y -= triangleHeight / 2
                    }
                    else {
                        basePoint.x -= triangleSideLength / 4
                        basePoint.y -= triangleHeight / 2
                    }
                }
            }
        }
        return basePoint
    }

    /**
     * Returns centre minus side point side, the vector from that point to the centre. Example:
     * side 0 at centre.x - 37.5dp gives an x component of +37.5dp. side must be 0..5.
     */
    fun centreToSide(side: Int) : Point {
        return Point(centre.x - getTriangleSides()[side].x, centre.y - getTriangleSides()[side].y)
    }

    /**
     * For each slot, the neighbour's back link is first cleared at the index its convertSide
     * returns for this panel's type and orientation. It is then cleared again at a type-specific
     * index: convertSide without orientation for hexagons and small triangles, or, for triangles,
     * whichever candidate from convertTriSideToTriSides holds this panel's panelId. Only then is
     * the own slot nulled, because the neighbour is reached through it.
     */
    override fun detachPanel() {
        repeat(6) { i ->
            if (triangleNeighbours[i] != null)
                triangleNeighbours[i]?.setNeighbor(null, triangleNeighbours[i]?.convertSide(i, panelType, orientation) ?: return)
            if (triangleNeighbours[i]?.panelType is ArPanel.PanelType.Hexagon) {
                triangleNeighbours[i]?.setNeighbor(null, triangleNeighbours[i]?.convertSide(i, panelType) ?: return)
            }
            else if (triangleNeighbours[i]?.panelType is ArPanel.PanelType.Triangle) {
                val linkers = convertTriSideToTriSides(i)
                // Matching by panelId selects the slot that points back here. If the first
                // candidate does not match, the second is cleared without being checked.
                if (triangleNeighbours[i]?.neighbors?.get(linkers.first)?.panelId == panelId)
                    triangleNeighbours[i]?.setNeighbor(null, linkers.first)
                else
                    triangleNeighbours[i]?.setNeighbor(null, linkers.second)
            }
            else if (triangleNeighbours[i]?.panelType is ArPanel.PanelType.SmallTriangle) {
                triangleNeighbours[i]?.setNeighbor(null, triangleNeighbours[i]?.convertSide(i, panelType) ?: return)
            }
            triangleNeighbours[i] = null
            // Set on every pass, including empty slots, so the panel ends up not connected even
            // when it had no neighbours.
            isConnected = false
        }
    }

    /**
     * Distances are measured from this panel's current side points, with no intended position.
     * Returns my side and the other's side of the nearest pair whose slot on the other panel is
     * free, or null when none qualifies.
     */
    override fun findClosestSide(otherPanel: ArUlpBasePanel): Pair<Int, Int>? {
        when (otherPanel.panelType) {
            is ArPanel.PanelType.Triangle -> {
                Log.d(TAG, "panel types equal")
                var closestDistance = Double.POSITIVE_INFINITY
                var closestSide = 0
                var closestOtherSide = 0
                for (side in 0..5) {
                    // Passing null as the target makes compareTriSideAndTriSides measure from this
                    // panel's own sides. Only the nearer of the two candidates is checked for
                    // occupancy, and the side is skipped when that slot is taken.
                    val sidePair = compareTriSideAndTriSides(side, convertTriSideToTriSides(side), null, otherPanel as ArUlpTrianglePanel)
                    if (otherPanel.neighbors[sidePair.first] != null)
                        continue
                    Log.d(TAG, "side:$side, other panel sides: $sidePair")
                    val distance = sidePair.second
                    Log.d(TAG, "side:$distance")
                    if (distance < closestDistance) {
                        closestOtherSide = sidePair.first
                        closestDistance = distance
                        closestSide = side
                    }
                }
                // Infinity remains only when every side was skipped because of an occupied slot.
                if (closestDistance == Double.POSITIVE_INFINITY)
                    return null
                return Pair(closestSide, closestOtherSide)
            }
            is ArPanel.PanelType.Hexagon -> {
                // 5 is the inclusive upper bound, so all six sides are tried.
                val result = findClosestSide(5, otherPanel)
                var closestSide: Int
                var closestOtherSide: Int
                var closestDistance: Double
                if (result != null) {
                    closestSide = result[0].toInt()
                    closestOtherSide = result[1].toInt()
                    closestDistance = result[2]
                } else {
                    closestDistance = Double.POSITIVE_INFINITY
                    closestSide = 0
                    closestOtherSide = 0
                }
                // Also try the rotated orientation, then restore it
                rotatePanel()
                val rotatedResult = findClosestSide(5, otherPanel)
                // The rotated pass replaces the first result only when it is strictly closer; its
                // side indices are the ones computed while rotated.
                if (rotatedResult != null && (closestDistance == Double.POSITIVE_INFINITY || rotatedResult[2] < closestDistance)) {
                    closestSide = rotatedResult[0].toInt()
                    closestOtherSide = rotatedResult[1].toInt()
                    closestDistance = rotatedResult[2]
                }
                rotatePanel()
                if (closestDistance == Double.POSITIVE_INFINITY)
                    return null
                return Pair(closestSide, closestOtherSide)
            }
            is ArPanel.PanelType.SmallTriangle -> {
                // A single pass at the current orientation; a null result from the helper is
                // returned as null.
                val result = findClosestSide(5, otherPanel) ?: return null
                return Pair(result[0].toInt(), result[1].toInt())
            }
            else -> {}
        }
        return null
    }

    /// Returns [my side, other side, distance] of the closest free side pair, or null if none is free
    private fun findClosestSide(numberOfSides: Int, otherPanel: ArUlpBasePanel): Array<Double>? {
        // Pairs each of my sides 0..numberOfSides, inclusive, with the other panel's side from
        // convertSide. Pairs whose slot on the other panel is taken are skipped, and the rest are
        // measured point to point. Ties keep the lower side index. The indices come back as
        // Double, and callers convert them with toInt.
        var closestSide: Int? = null
        var closestOtherSide: Int? = null
        var closestDistance = Double.POSITIVE_INFINITY
        for (side in 0..numberOfSides) {
            val otherSide = otherPanel.convertSide(side, panelType, orientation)
            if (otherPanel.neighbors[otherSide] == null) {
                Log.d(TAG, "side:$side, other panel side: $otherSide")
                val distance = Helpers.getDistance(getTriangleSides()[side], otherPanel.sides[otherSide])
                Log.d(TAG, "distance:$distance")
                if (distance < closestDistance) {
                    closestSide = side
                    closestOtherSide = otherSide
                    closestDistance = distance
                }
            }
        }
        // A finite distance is only reached after both indices were assigned, which the non-null
        // assertions below rely on.
        if (closestDistance == Double.POSITIVE_INFINITY)
            return null
        return arrayOf(closestSide!!.toDouble(), closestOtherSide!!.toDouble(), closestDistance)
    }

    /**
     * Maps each of my sides to the two sides of the other triangle on the edge that can meet it:
     * 0/1 to 0/1, 2/3 to 4/5, and 4/5 to 2/3. Both parity branches return the same pairs, and an
     * index outside 0..5 gets (2, 3).
     */
    private fun convertTriSideToTriSides(triSide: Int): Pair<Int, Int> {
        return if (orientation /60 % 2 == 0) when (triSide) {
            0 -> Pair(0, 1)
            1 -> Pair(0, 1)
            2 -> Pair(4, 5)
            3 -> Pair(4, 5)
            4 -> Pair(2, 3)
            5 -> Pair(2, 3)
            else -> Pair(2, 3)
        } else when (triSide) {
            0 -> Pair(0, 1)
            1 -> Pair(0, 1)
            2 -> Pair(4, 5)
            3 -> Pair(4, 5)
            4 -> Pair(2, 3)
            5 -> Pair(2, 3)
            else -> Pair(2, 3)

        }
    }

    /// Find which of the two linked sides of the other triangle is closest to the given side
    private fun compareTriSideAndTriSides(triSide: Int, triLinkers: Pair<Int, Int>, targetIntentLocationPanel: ArUlpTrianglePanel? = null, triPanel: ArUlpTrianglePanel): Pair<Int, Double> {
        // Measures from the target panel's side point when a target is given, otherwise from this
        // panel's own. With equal distances the second candidate wins, because the test is strict.
        val firstDistance = Helpers.getDistance(targetIntentLocationPanel?.sides?.get(triSide) ?: getTriangleSides()[triSide], triPanel.sides[triLinkers.first])
        val secondDistance = Helpers.getDistance(targetIntentLocationPanel?.sides?.get(triSide) ?: getTriangleSides()[triSide], triPanel.sides[triLinkers.second])
        return if (firstDistance < secondDistance)
            Pair(triLinkers.first, firstDistance)
        else
            Pair(triLinkers.second, secondDistance)
    }

    private fun frame(): Rect
    {
        // A rectangle the size of the button, centred in the 150dp square and placed at this
        // view's x and y, so it is in the parent's coordinates. Before layout the button size is 0
        // and the rectangle collapses to the square's centre.
        val frameOrigin = intArrayOf(x.toInt() + Helpers.dpToPx(150f) / 2 - button.width / 2, y.toInt() + Helpers.dpToPx(150f) / 2 - button.height / 2)
        return Rect(frameOrigin[0], frameOrigin[1], frameOrigin[0] + button.width, frameOrigin[1] + button.height)
    }

    fun contains(event: MotionEvent): Boolean {
        // Compares event.x and event.y directly with that rectangle, so the event has to be in the
        // same coordinate space as x and y.
        return frame().contains(event.x.toInt(), event.y.toInt())
    }

    override fun panelButtonPressed() {
        // Does nothing when no listener is set.
        listener?.panelButtonPressed(this)
    }

    /**
     * Uses a fixed triangle in this view's own dp coordinates: for odd parity the apex is at 0dp
     * and the base row at 116dp.
     */
    override fun isTouchInPanel(event: MotionEvent, view: View): Boolean {
        // Triangle corners in view coordinates, flipped vertically for even orientations
        var firstVertexX = Helpers.dpToPx(0.0f).toFloat()
        var firstVertexY = Helpers.dpToPx(116.0f).toFloat()
        var secondVertexX = Helpers.dpToPx(75.0f).toFloat()
        var secondVertexY = Helpers.dpToPx(0.0f).toFloat()
        var thirdVertexX = Helpers.dpToPx(150.0f).toFloat()
        var thirdVertexY = Helpers.dpToPx(116.0f).toFloat()
        // Even parity mirrors the shape inside the 150dp square: the apex moves to 150dp and the
        // base row to 150 - 116 = 34dp.
        if (orientation / 60 % 2 == 0) {
            firstVertexX = Helpers.dpToPx(0.0f).toFloat()
            firstVertexY = Helpers.dpToPx(34.0f).toFloat()
            secondVertexX = Helpers.dpToPx(75.0f).toFloat()
            secondVertexY = Helpers.dpToPx(150.0f).toFloat()
            thirdVertexX = Helpers.dpToPx(150.0f).toFloat()
            thirdVertexY = Helpers.dpToPx(34.0f).toFloat()
        }

        // Each flag records whether crossProduct is negative for one edge, taken in the order
        // first, second, third and back to first. A result of exactly 0 counts as not negative.
        val d1 = crossProduct(event.x, event.y, firstVertexX, firstVertexY, secondVertexX, secondVertexY) < 0f
        val d2 = crossProduct(event.x, event.y, secondVertexX, secondVertexY, thirdVertexX, thirdVertexY) < 0f
        val d3 = crossProduct(event.x, event.y, thirdVertexX, thirdVertexY, firstVertexX, firstVertexY) < 0f

        // Inside when the point lies on the same side of all three edges
        return d1 == d2 && d2 == d3
    }
}
