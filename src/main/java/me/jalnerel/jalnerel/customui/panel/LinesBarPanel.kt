/*
 * Draws a lines bar from an inflated layout, rotated to the shape's orientation: a variant with
 * two colour zones in paint mode and a plain bar otherwise. Up to two zone panels are attached
 * through addZone, the bottom first and then the top. A tap on a zone image goes to that zone
 * while it is painting or cleaning, and the zone is then redrawn with the parent's selected
 * colour. The secondary constructor inflates the layout and wires the listeners; with only the
 * primary constructor every view field stays null and the drawing calls do nothing.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Light
import kotlin.math.cos
import kotlin.math.sin

class LinesBarPanel(panelView: PanelView, lines: Lines) :
    Panel(panelView, lines) {

    public enum class Side {
        TOP, BOTTOM
    }

    /**
     * Wraps a list dialog whose chosen item index is turned into one of three listener calls.
     */
    class RemoveEditDialog(
        context: Context,
        title: String,
        actionCallback: RemoveEditListener?
    ) {
        private val builder = AlertDialog.Builder(context)

        interface RemoveEditListener {
            fun onEdit()
            fun onSetPrimary()
            fun onCancel()
        }


        init {
            builder.setTitle(title)
                .setItems(
                    R.array.remove_edit_options,
                    { dialog, which ->
                        dialog.dismiss()

                        // Index 0 edits, 1 sets primary, and any other index cancels; the dialog
                        // is already dismissed, and a null listener means a choice only closes it.
                        when (which) {
                            0 -> {
                                actionCallback?.onEdit()
                            }
                            1 -> {
                                actionCallback?.onSetPrimary()
                            }
                            else -> {
                                actionCallback?.onCancel()
                            }
                        }
                    })
        }

        fun show() {
            builder.show()
        }
    }


    var lines: Lines = lines

    /**
     * Both sides start open and addZone closes each one once; nothing shown reopens them.
     */
    private var isTopOpen = true
    private var isBottomOpen = true

    private var bottomZone: LinesZonePanel? = null
    private var topZone: LinesZonePanel? = null
    /**
     * Recomputed on every read from the centre and the image rotation, so the empty default is
     * never returned. Width is a half-width along the bar's short axis and height a half-length
     * along its long axis.
     */
    var vertices: List<Point> = emptyList()
        get() {
            var centre = lines.centre
            // Calculate width and height
            var rotation = imageView.rotation
            var width = 25.0
            var height = LINES_ZONE_SIDE_LENGTH.toDouble()

            // Determine bottom vertices
            var angle = 90 - rotation
            // With rotation 0, angle is 90, so this is (0, 25); the offset below is (75, 0), and
            // the corners become (cx-75, cy-25), (cx+75, cy-25), (cx+75, cy+25), (cx-75, cy+25), a
            // 150 by 50 box.
            var bottomVertex = Point(
                (width * cos(Math.toRadians(angle.toDouble()))).toInt(),
                (width * sin(Math.toRadians(angle.toDouble()))).toInt()
            )
            var bottomLeftVertex = Point(
                centre.x - bottomVertex.x,
                centre.y - bottomVertex.y
            )
            var bottomRightVertex = Point(
                centre.x + bottomVertex.x,
                centre.y + bottomVertex.y
            )

            // Determine offset for top vertices
            var offset = Point(
                (height * cos(Math.toRadians(rotation.toDouble()))).toInt(),
                (height * sin(Math.toRadians(rotation.toDouble()))).toInt()
            )
            // Corners are listed in order around the box, so each consecutive pair, wrapping from
            // the last back to the first, forms one edge.
            return listOf(
                // Top vertices
                Point(
                    bottomLeftVertex.x - offset.x,
                    bottomLeftVertex.y + offset.y
                ),
                Point(
                    bottomLeftVertex.x + offset.x,
                    bottomLeftVertex.y - offset.y
                ),
                // Bottom vertices
                Point(
                    bottomRightVertex.x + offset.x,
                    bottomRightVertex.y - offset.y
                ),
                Point(
                    bottomRightVertex.x - offset.x,
                    bottomRightVertex.y + offset.y
                )
            )
        }


    /**
     * Read once at construction; if panelView is not a LinesView, the cast throws.
     */
    private var isDarkMode = (panelView as LinesView).isDarkMode

    private var linesBarLayout: ConstraintLayout? = null
    private var topZoneImageView: ImageView? = null
    private var bottomZoneImageView: ImageView? = null
    private var topZoneGradientView: ImageView? = null
    private var bottomZoneGradientView: ImageView? = null

    private var linesBarWithZone: ConstraintLayout? = null
    private var linesBarNoZone: ImageView? = null

    companion object {
        private const val LINES_BAR_SIDE_LENGTH = 150.0f
        private const val LINES_ZONE_SIDE_LENGTH = 75.0f
        private const val TAG = "LinesBarPanel"

        /**
         * Returns true when the cross product of v1→v2 and v1→p is zero or positive, so a point on
         * the line counts as true; for example v1 (0,0), v2 (1,0), p (0,1) gives 1.
         */
        fun crossProductSign(v1: PointF, v2: PointF, p: PointF): Boolean {
            return (v2.x - v1.x) * (p.y - v1.y) - ((v2.y - v1.y) * (p.x - v1.x)) >= 0
        }
    }

    constructor(panelView: PanelView, lines: Lines, listener: PanelListener, isBorder: Boolean, mode: PanelMode): this(panelView, lines) {
        this.listener = listener
        this.isBorder = isBorder
        this.mode = mode

        // Clears any earlier children so that inflating does not stack a second copy of the
        // layout.
        removeAllViews()
        RelativeLayout.inflate(context, R.layout.custom_lines_bar_layout, this)
        linesBarLayout = findViewById(R.id.lines_bar_layout)
        topZoneImageView = findViewById(R.id.lines_top_zone_image_view)
        bottomZoneImageView = findViewById(R.id.lines_bottom_zone_image_view)
        topZoneGradientView = findViewById(R.id.lines_top_zone_gradient)
        bottomZoneGradientView = findViewById(R.id.lines_bottom_zone_gradient)
        linesBarWithZone = findViewById(R.id.lines_bar_with_zone)
        linesBarNoZone = findViewById(R.id.lines_bar_no_zone)

        // Zone taps only act while painting or cleaning
        topZoneImageView?.setOnClickListener {
            // A zone that has not been attached yields a null mode, which fails both checks, so
            // the tap is ignored.
            if (topZone?.mode != PanelMode.PAINT_MODE && topZone?.mode != PanelMode.CLEAN_MODE) {
                return@setOnClickListener
            }
            topZone?.panelButtonPressed()
            val parent = parentPanelView
            if (parent != null) {
                setDrawableForZone(Side.TOP, parent.selectedColour)
            }
            invalidate()
        }
        bottomZoneImageView?.setOnClickListener {
            if (bottomZone?.mode != PanelMode.PAINT_MODE && bottomZone?.mode != PanelMode.CLEAN_MODE) {
                return@setOnClickListener
            }
            bottomZone?.panelButtonPressed()
            val parent = parentPanelView
            if (parent != null) {
                setDrawableForZone(Side.BOTTOM, parent.selectedColour)
            }
            invalidate()
        }

        // Runs only after the views above are found, since it writes to them.
        setDrawable()
    }

    /**
     * Deliberately does nothing, so selection never changes how the bar looks.
     */
    override fun setSelected(isSelected: Boolean) {}

    fun setDrawableForZone(side: Side, color: Int?) {
        val zone = when (side) {
            Side.TOP -> this.topZone
            Side.BOTTOM -> this.bottomZone
        }

        val gradientView = when (side) {
            Side.TOP -> this.topZoneGradientView
            Side.BOTTOM -> this.bottomZoneGradientView
        }

        val zoneImageView = when (side) {
            Side.TOP -> this.topZoneImageView
            Side.BOTTOM -> this.bottomZoneImageView
        }

        // The gradient is hidden for a transparent zone, black, set-up mode, or default mode with
        // fill turned off. Otherwise a null colour leaves the gradient as it was, so setDrawable's
        // null calls can hide it but never show it.
        if ((zone != null && zone.isTransparent)
                || color == Color.BLACK
                || this.parentPanelView?.mode == PanelMode.SET_UP_MODE
                || (this.parentPanelView?.mode == PanelMode.DEFAULT_MODE
                        && parentPanelView?.fillEnabled == false)
        ) {
            // Hide the colour zone
            gradientView?.visibility = ImageView.GONE
        } else {
            if (color != null) {
                if (gradientView != null) {
                    gradientView.visibility = ImageView.VISIBLE
                }
                if (gradientView != null) {
                    gradientView.setColorFilter(color)
                }
            }
        }

        // A transparent zone takes priority over the dark or light zone image.
        if (zone != null && zone.isTransparent) {
            if (zoneImageView != null) {
                zoneImageView.setImageResource(R.drawable.lines_transparent_zone)
            }
        } else {
            if (this.isDarkMode) {
                if (zoneImageView != null) {
                    zoneImageView.setImageResource(R.drawable.lines_zone_dark)
                }
            } else {
                if (zoneImageView != null) {
                    zoneImageView.setImageResource(R.drawable.lines_zone)
                }
            }
        }

        invalidate()
    }

    override fun setDrawable() {
        // Rotation is applied only for the LINES_BAR shape type; other types keep the layout's
        // current rotation.
        if (this.lines.shapeType == Light.ShapeType.LINES_BAR) {
            if (this.linesBarLayout != null) {
                this.linesBarLayout?.rotation = this.lines.orientation
            }
        }
        // Paint mode shows the bar with zones and refreshes both sides; every other mode shows the
        // plain bar in the theme's image.
        if (this.mode == PanelMode.PAINT_MODE) {
            if (this.linesBarWithZone != null) {
                this.linesBarWithZone?.visibility = ConstraintLayout.VISIBLE
            }
            if (this.linesBarNoZone != null) {
                this.linesBarNoZone?.visibility = ConstraintLayout.GONE
            }
            setDrawableForZone(Side.TOP, null)
            setDrawableForZone(Side.BOTTOM, null)
        }
        else {
            if (this.linesBarWithZone != null){
                this.linesBarWithZone?.visibility = ConstraintLayout.GONE
            }
            if (this.linesBarNoZone != null) {
                this.linesBarNoZone?.visibility = ConstraintLayout.VISIBLE
            }
            if (this.isDarkMode) {
                if (this.linesBarNoZone != null) {
                    this.linesBarNoZone?.setImageResource(R.drawable.lines_bar_no_zone_dark)
                }
            } else {
                if (this.linesBarNoZone != null) {
                    this.linesBarNoZone?.setImageResource(R.drawable.lines_bar_no_zone_light)
                }
            }
            this.invalidate()
        }
    }

    override fun isTouchInView(event: MotionEvent, view: View): Boolean {
        // The touch is turned back by the rotation set in setDrawable, about the layout's pivot,
        // then tested against the layout's left/top/right/bottom in parent coordinates.
        val layout = this.linesBarLayout ?: return false
        // The pivot is moved into parent coordinates because the event coordinates are tested
        // against left, top, right and bottom.
        val pivotX = layout.left + layout.pivotX
        val pivotY = layout.top + layout.pivotY
        val angle = Math.toRadians(-layout.rotation.toDouble())
        val dx = event.x - pivotX
        val dy = event.y - pivotY
        // With rotation 90, pivot (100,100) and a touch at (100,150), dx is 0, dy is 50 and the
        // angle is -90°, so the point maps back to (150,100).
        val x = pivotX + dx * cos(angle) - dy * sin(angle)
        val y = pivotY + dx * sin(angle) + dy * cos(angle)
        return (x >= layout.left
                && x <= layout.right
                && y >= layout.top
                && y <= layout.bottom)
    }

    /**
     * Passes the animation string straight through from the lines model.
     */
    override fun animationData(): String {
        return lines.animationData()
    }

    /**
     * Fills the bottom first and then the top. A third call returns null and does not store the
     * zone.
     */
    fun addZone(zone: LinesZonePanel): Side? {
        if (this.isBottomOpen) {
            this.bottomZone = zone
            this.isBottomOpen = false
            return Side.BOTTOM
        }
        if (this.isTopOpen) {
            this.topZone = zone
            this.isTopOpen = false
            return Side.TOP
        }
        return null
    }

}
