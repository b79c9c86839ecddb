/*
 * Draws and hit-tests one panel of a light layout. The shape type, orientation and mode of its Ulp
 * choose a drawable, a rotation, a scale and a color filter. The secondary constructor sets the
 * listener, the border flag and the mode and then calls setDrawable, which reads all three, so
 * they must be set first. In power supply mode setDrawable adds a linker child view, which
 * toggleLinker later shows or hides. The hexagon, sector and triangle touch tests all use
 * crossProductSign to find which side of a directed line a point lies on.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Light
import kotlin.math.sqrt

class UlpPanel : Panel {

    /**
     * Set only by addLinkers; toggleLinker dereferences it with !!, so calling toggleLinker before
     * any linker was added throws.
     */
    private var linkerView: View? = null

    /**
     * Built on first access, with the panel's context.
     */
    val apexKitesView: FrameLayout by lazy {
        FrameLayout(context)
    }

    var apexKites = hashMapOf<Int, UlpPanel>()

    var ulp: Ulp

    /**
     * Stores ulp but does not call setDrawable; only the secondary constructor does.
     */
    constructor(panelView: PanelView, ulp: Ulp): super(panelView, ulp) {
        this.ulp = ulp
    }

    constructor(panelView: PanelView,
                ulp: Ulp,
                listener: PanelListener,
                shape: Boolean,
                panelMode: PanelMode): this(panelView, ulp) {
        this.listener = listener
        this.isBorder = shape
        this.mode = panelMode
        this.ulp = ulp
        // Runs last because setDrawable reads isBorder, mode and ulp.
        setDrawable()
    }

    /**
     * Switches triangle and hex shapes to their filled drawable without reading isSelected. Rhythm
     * and border panels keep their current image. Triangles get the same 180 degree flip that
     * setDrawable applies.
     */
    override fun setSelected(isSelected: Boolean) {
        if (ulp.isRhythm || isBorder) {
            return
        }
        val shapeType = ulp.shapeType
        shapeType?.also {
            when (it) {
                Light.ShapeType.ULP_BIG_TRIANGLE -> {
                    // orientation / 60 % 2 is 0 at 0, 120 and 240 degrees: 120 / 60 = 2 and 2 % 2
                    // = 0, so the panel flips. At 60 the result is 1, and at 90 it is 1.5, so
                    // neither flips.
                    if (ulp.orientation / 60 % 2 == 0f) {
                        imageView.setRotation(180f)
                    }
                    imageView.setImageResource(R.drawable.ulp_big_triangle_fill_down)
                }
                Light.ShapeType.ULP_SMALL_TRIANGLE -> {
                    if (ulp.orientation / 60 % 2 == 0f) {
                        imageView.setRotation(180f)
                    }
                    imageView.setImageResource(R.drawable.ulp_small_triangle_fill_down)
                }
                Light.ShapeType.ULP_HEX -> imageView.setImageResource(R.drawable.ulp_hex_fill)
                Light.ShapeType.APEX_HEX -> {
                    imageView.setImageResource(R.drawable.ulp_hex_fill)
                }
                else -> {}
            }
        }
    }

    override fun animationData(): String {
        return ulp.animationData()
    }

    /**
     * Picks image, rotation and tint from shape, border flag, transparency and mode. Non-border
     * images get an 8 pixel padding, while border images are scaled to 102% instead.
     */
    override fun setDrawable() {
        if (!isBorder) {
            imageView.setPadding(8, 8, 8, 8)
        } else {
            imageView.setScaleX(1.02f)
            imageView.setScaleY(1.02f)
        }

        if (ulp.shapeType == Light.ShapeType.ULP_SMALL_TRIANGLE ||
            ulp.shapeType == Light.ShapeType.ULP_BIG_TRIANGLE) {
            // Triangles at every other 60 degree step are drawn upside down
            if (ulp.orientation / 60 % 2 == 0f) {
                imageView.setRotation(180f)
            }
        }

        // Transparent panels use the transparent drawable, or the border drawable when isBorder is
        // set. Kites get a left or right image, and every case is then masked by the light grey
        // filter.
        if (isTransparent) {
            val shapeType = ulp.shapeType
            shapeType?.also {
                when (it) {
                    Light.ShapeType.ULP_BIG_TRIANGLE -> imageView.setImageResource(
                            if (!isBorder) R.drawable.ulp_big_triangle_transparent_down
                            else R.drawable.ulp_big_triangle_border_down)
                    Light.ShapeType.ULP_SMALL_TRIANGLE -> imageView.setImageResource(
                            if (!isBorder) R.drawable.ulp_small_triangle_transparent_down
                            else R.drawable.ulp_small_triangle_border_down)
                    Light.ShapeType.ULP_HEX -> imageView.setImageResource(
                            if (!isBorder) R.drawable.ulp_hex_transparent
                            else R.drawable.ulp_hex_border)
                    Light.ShapeType.APEX_KITE -> {
                        if (!isBorder) {
                            // Reduces orientation to a 60 degree step. Steps from 2 through 4
                            // inclusive, meaning 120 to 240 degrees, pick the left image. For
                            // example, 150 gives 2.5 and picks left, while 300 gives 5 and picks
                            // right.
                            val transparentModOrientation = (ulp.orientation % 360) / 60
                            val greaterThan180 = transparentModOrientation in 2f..4f
                            imageView.setRotation(0f)
                            imageView.clearColorFilter()
                            imageView.setImageResource(if (greaterThan180) {
                                R.drawable.apex_transparent_left
                            } else {
                                R.drawable.apex_transparent_right
                            })
                        }
                    }
                    else -> {}
                }
            }
            // DST_IN keeps the image's own pixels, scaled by the alpha of the filter color. It
            // also applies to the kite whose filter was just cleared.
            imageView.setColorFilter(ContextCompat.getColor(context,
                    R.color.jalnerelLightGrey), PorterDuff.Mode.DST_IN)
        } else {
            val isDefaultMode = this.mode == PanelMode.DEFAULT_MODE
            val isSetupMode = this.mode == PanelMode.SET_UP_MODE
            val isHexApex = ulp.shapeType == Light.ShapeType.APEX_HEX
            // Setup mode always uses panelColor. Otherwise border panels use light grey, except
            // APEX_HEX borders, which use panelColor in default mode and emberFill in any other
            // mode. Non-border panels use panelColor in default mode and black in every other
            // mode.
            val color = if (isSetupMode) {
                ContextCompat.getColor(context, R.color.panelColor)
            } else {
                   ContextCompat.getColor(context, when {
                       isBorder -> {
                           if (isHexApex) {
                               if (isDefaultMode) R.color.panelColor else R.color.emberFill
                           } else {
                               R.color.jalnerelLightGrey
                           }
                       }
                       this.mode == PanelMode.DEFAULT_MODE -> R.color.panelColor
                       else -> R.color.black
                   })
            }

            ulp.shapeType?.also {
                when (it) {
                    Light.ShapeType.ULP_CONTROLLER -> {
                        imageView.setImageResource(R.drawable.ic_ulp_controller)
                        // Controller and power supply icons are counter-rotated by the panel
                        // orientation, and the controller gets an extra half turn.
                        imageView.setRotation(-ulp.orientation + 180)
                    }
                    Light.ShapeType.POWER_SUPPLY_42W -> {
                        imageView.setImageResource(R.drawable.ic_panel_power)
                        imageView.setRotation(-ulp.orientation)
                    }
                    Light.ShapeType.ULP_BIG_TRIANGLE -> {
                        if (isBorder) {
                            imageView.setImageResource(R.drawable.ulp_big_triangle_border_down)
                        } else {
                            imageView.setImageResource(R.drawable.ulp_big_triangle_fill_down)
                        }
                        // SRC_IN recolors the outline and keeps its alpha; SRC_ATOP paints the
                        // color only over the fill's opaque pixels.
                        imageView.setColorFilter(color, if (isBorder) PorterDuff.Mode.SRC_IN else PorterDuff.Mode.SRC_ATOP)

                        // Every setDrawable call in power supply mode on a filled panel adds one
                        // more linker view.
                        if (this.mode == PanelMode.POWER_SUPPLY_MODE && !isBorder) {
                            addLinkers()
                        }
                    }
                    Light.ShapeType.ULP_SMALL_TRIANGLE -> {
                        if (isBorder) {
                            imageView.setImageResource(R.drawable.ulp_small_triangle_border_down)
                        } else {
                            imageView.setImageResource(R.drawable.ulp_small_triangle_fill_down)
                        }
                        imageView.setColorFilter(color, if (isBorder) PorterDuff.Mode.SRC_IN else PorterDuff.Mode.SRC_ATOP)
                        if (this.mode == PanelMode.POWER_SUPPLY_MODE && !isBorder) {
                            addLinkers()
                        }
                    }
                    Light.ShapeType.ULP_HEX -> {
                        if (isBorder) {
                            imageView.setImageResource(R.drawable.ulp_hex_border)
                        } else {
                            imageView.setImageResource(R.drawable.ulp_hex_fill)
                            // Filled hexes are enlarged to 104%, on top of the 8 pixel padding set
                            // above.
                            imageView.setScaleX(1.04f)
                            imageView.setScaleY(1.04f)
                        }
                        imageView.setColorFilter(color, if (isBorder) PorterDuff.Mode.SRC_IN else PorterDuff.Mode.SRC_ATOP)
                        if (this.mode == PanelMode.POWER_SUPPLY_MODE && !isBorder) {
                            addLinkers()
                        }
                    }
                    Light.ShapeType.APEX_KITE -> {
                        // Only non-border kites outside default and setup mode get an image, and
                        // their color comes from R.color.black. If that color equals Color.BLACK,
                        // the image is cleared and the method returns early, skipping
                        // invalidate().
                        if (!isBorder && !isDefaultMode && !isSetupMode) {
                            imageView.setRotation(-ulp.orientation + 180)
                            if (color == Color.BLACK) {
                                imageView.setImageDrawable(null)
                                return
                            }
                            imageView.setImageResource(R.drawable.apex_gradient)
                        }
                    }
                    Light.ShapeType.APEX_HEX -> {
                        if (isBorder) {
                            // The outline becomes the panel background. The fill image sits inside
                            // it with a 10 pixel padding and is tinted through setColorFilter's
                            // default SRC_ATOP mode.
                            setBackgroundResource(R.drawable.ulp_hex_border)
                            imageView.setImageResource(R.drawable.ulp_hex_fill)
                            imageView.setColorFilter(color)
                            imageView.setPadding(10, 10, 10, 10)
                        } else {
                            imageView.run {
                                // The cast requires MarginLayoutParams. The 18 pixel margins
                                // shrink the grain image inside the panel, and its alpha drops to
                                // 80 of 255 outside default and setup modes.
                                val lp = layoutParams as ViewGroup.MarginLayoutParams
                                lp.setMargins(18, 18, 18, 18)
                                layoutParams = lp
                                setImageResource(R.drawable.hex_apex_grain)
                                imageAlpha = if (!isDefaultMode && !isSetupMode) {
                                    80
                                } else {
                                    255
                                }
                            }
                            imageView.setScaleX(1.04f)
                            imageView.setScaleY(1.04f)
                        }
                        if (this.mode == PanelMode.POWER_SUPPLY_MODE && !isBorder) {
                            addLinkers()
                        }
                    }
                    else -> {}
                }
            }
        }
        invalidate()
    }

    /**
     * Inclusive bounds test. left, top, right and bottom are in the parent's coordinates, so the
     * event must use those coordinates too.
     */
    override fun isTouchInView(event: MotionEvent, view: View): Boolean {
        return event.x >= view.left && event.x <= view.right &&
               event.y >= view.top && event.y <= view.bottom
    }

    /**
     * Treats view.right as the side of a square box and builds a flat-topped regular hexagon
     * centered in it, with radius size / 2. For size 200 the vertices are (50, 13.4), (0, 100),
     * (50, 186.6), (150, 186.6), (200, 100) and (150, 13.4).
     */
    fun isTouchInShape(event: MotionEvent, view: View): Boolean {
        val size = view.right.toFloat()
        val touchPoint = PointF(event.x, event.y)
        val topLeftVertex = PointF(size / 4, (size / 2) * (1 - sqrt(3.0).toFloat() / 2))
        val leftVertex = PointF(0f, size / 2)
        val bottomLeftVertex = PointF(size / 4, (size / 2) * (1 + sqrt(3.0).toFloat() / 2))
        val bottomRightVertex = PointF(3 * (size / 4), (size / 2) * (1 + sqrt(3.0).toFloat() / 2))
        val rightVertex = PointF(size, size / 2)
        val topRightVertex = PointF(3 * (size / 4), (size / 2) * (1 - sqrt(3.0).toFloat() / 2))

        // Should spit out the same result for each side
        val sidePositivity = arrayOf(
            crossProductSign(topLeftVertex, leftVertex, touchPoint),
            crossProductSign(leftVertex, bottomLeftVertex, touchPoint),
            crossProductSign(bottomLeftVertex, bottomRightVertex, touchPoint),
            crossProductSign(bottomRightVertex, rightVertex, touchPoint),
            crossProductSign(rightVertex, topRightVertex, touchPoint),
            crossProductSign(topRightVertex, topLeftVertex, touchPoint),
        )

        // A point inside the convex hexagon is on the same side of all six edges, listed in one
        // winding order. For the center (100, 100), the first edge gives (0-50)*(100-13.4) -
        // (100-13.4)*(100-50) = -8660, which is false, and the other five edges give false as
        // well.
        return !(sidePositivity[0] != sidePositivity[1] || sidePositivity[1] != sidePositivity[2] ||
                sidePositivity[2] != sidePositivity[3] || sidePositivity[3] != sidePositivity[4] ||
                sidePositivity[4] != sidePositivity[5])
    }

    /**
     * Splits the hexagon into six 60 degree sectors using three lines through the center: the
     * vertical line and two lines at plus and minus 30 degrees.
     */
    fun isTouchInApex(event: MotionEvent, view: View): Apex {
        if (!isTouchInShape(event, view)) {
            return Apex.OUTSIDE
        }

        val size = view.right.toFloat()
        val touchPoint = PointF(event.x, event.y)
        val top = PointF(size/2, 0f)
        val bottom = PointF(size/2, size)
        val topLeftBisector1 = PointF(0f, (size / 2) * (1 - sqrt(3.0).toFloat() / 3))
        val topLeftBisector2 = PointF(size, (size / 2) * (1 + sqrt(3.0).toFloat() / 3))
        val topRightBisector1 = PointF(size, (size / 2) * (1 - sqrt(3.0).toFloat() / 3))
        val topRightBisector2 = PointF(0f, (size / 2) * (1 + sqrt(3.0).toFloat() / 3))

        // Along top to bottom the sign reduces to x <= size / 2, so true means the left half.
        val positionRelativeToTop = crossProductSign(top, bottom, touchPoint)
        val positionRelativeToLeftBisector = crossProductSign(topLeftBisector1, topLeftBisector2, touchPoint)
        val positionRelativeToRightBisector = crossProductSign(topRightBisector1, topRightBisector2, touchPoint)

        // With size 200, the left bisector is y = 42.3 + 0.577x and the right bisector is y = 42.3
        // + 0.577(200 - x). (60, 30) lies above the left bisector and returns TOP_RIGHT. (20, 100)
        // lies between the two lines and returns TOP_LEFT. (20, 170) lies below both and returns
        // LEFT. (180, 100) returns BOTTOM_RIGHT.
        return when {
            positionRelativeToTop && !positionRelativeToLeftBisector -> Apex.TOP_RIGHT
            positionRelativeToTop && positionRelativeToRightBisector -> Apex.TOP_LEFT
            positionRelativeToTop && !positionRelativeToRightBisector -> Apex.LEFT
            !positionRelativeToTop && positionRelativeToRightBisector -> Apex.RIGHT
            !positionRelativeToTop && !positionRelativeToLeftBisector -> Apex.BOTTOM_RIGHT
            !positionRelativeToTop && positionRelativeToLeftBisector -> Apex.BOTTOM_LEFT
            else -> Apex.OUTSIDE
        }
    }

    /**
     * The triangle spans the full width. Its base is inset 15 pixels for small shapes and 30 for
     * big ones, and its apex is inset 30 or 45.
     */
    fun isTouchInTriangle(event: MotionEvent, view: View): Boolean {
        val triangleInset = if (ulp.shapeType == Light.ShapeType.ULP_SMALL_TRIANGLE) 15f else 30f
        val triangleHeightInset = if (ulp.shapeType == Light.ShapeType.ULP_SMALL_TRIANGLE) 30f else 45f
        val size = view.right.toFloat()
        val touchPoint = PointF(event.x, event.y)
        val vertices:Array<PointF>
        // Even 60 degree steps, the ones setDrawable flips, put the base at the bottom. For a
        // small triangle with size 200 the vertices are (0, 185), (200, 185) and (100, 30).
        if ((ulp.orientation / 60) % 2 == 0f) {
            vertices = arrayOf(
                PointF(0f, size - triangleInset),
                PointF(size, size - triangleInset),
                PointF(size/2, triangleHeightInset)
            )
        } else {
            vertices = arrayOf(
                PointF(0f, triangleInset),
                PointF(size, triangleInset),
                PointF(size/2, size - triangleHeightInset)
            )
        }

        val sideDirections = arrayOf(
            crossProductSign(vertices[0], vertices[1], touchPoint),
            crossProductSign(vertices[1], vertices[2], touchPoint),
            crossProductSign(vertices[2], vertices[0], touchPoint)
        )

        // For the point to be inside the triangle, all three "sides" need to give us the same sign direction
        return sideDirections[0] == sideDirections[1] && sideDirections[1] == sideDirections[2]
    }

    /**
     * Sector labels returned by isTouchInApex, with OUTSIDE for touches off the hexagon.
     */
    enum class Apex {
        BOTTOM_RIGHT,
        BOTTOM_LEFT,
        LEFT,
        TOP_LEFT,
        TOP_RIGHT,
        RIGHT,
        OUTSIDE
    }

    /**
     * Each call inflates and adds a new linker and overwrites linkerView, so only the latest
     * linker can be toggled.
     */
    fun addLinkers() {
        linkerView = View.inflate(context, R.layout.canvas_linker_view, null)
        addView(linkerView)
        // Counter-rotates the linker by the panel orientation, plus a quarter turn.
        linkerView!!.rotation = -ulp.orientation + 90
    }

    /**
     * GONE removes the linker from layout instead of only hiding it.
     */
    fun toggleLinker(show: Boolean) {
        linkerView!!.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * List dialog: item 0 calls onEdit, item 1 calls onSetPrimary, and any other index calls
     * onCancel.
     */
    class RemoveEditDialog (
        context: Context,
        title: String,
        actionCallback: RemoveEditListener?) {
        /**
         * Declared before the init block, so it is already built when init configures it.
         */
        private val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        fun show() {
            builder.show()
        }

        init {
            builder.setTitle(title)
                .setItems(R.array.remove_edit_options) { dialog, which ->
                    dialog.dismiss()
                    // The dialog is dismissed first. With a null callback, a tap only dismisses
                    // it.
                    actionCallback?.also { callback ->
                        when (which) {
                            0 -> callback.onEdit()
                            1 -> callback.onSetPrimary()
                            else -> callback.onCancel()
                        }
                    }
                }
        }

        interface RemoveEditListener {
            fun onEdit()
            fun onSetPrimary()
            fun onCancel()
        }
    }

    companion object {
        private const val TAG = "ULPPanel"

        /**
         * Sign of the z component of (v2 - v1) × (p - v1). With y pointing down on screen, true
         * means p is on or to the right of the travel from v1 to v2; for example, v1 = (0, 0), v2
         * = (1, 0) and p = (0, 1) give 1, which is true. Points on the line give 0, which also
         * counts as true.
         */
        fun crossProductSign(v1: PointF, v2: PointF, p: PointF): Boolean {
            return (v2.x - v1.x) * (p.y - v1.y) - (v2.y - v1.y) * (p.x - v1.x) >= 0
        }
    }

}
