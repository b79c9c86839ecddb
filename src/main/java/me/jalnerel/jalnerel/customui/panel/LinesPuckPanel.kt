/*
 * Shows one puck of a Lines layout as a panel. It picks the puck's picture from the shape type,
 * the isButton flag, dark mode, paint mode and control-panel-preview state, and it tests touches
 * against the view's bounds or against a hexagon. The full constructor copies the dark-mode and
 * preview flags from the LinesView it gets and then draws once. So isButton, which this class
 * never sets, only takes effect when setDrawable runs again after it changes. A nested dialog
 * offers edit, set-primary and cancel choices through a listener, and the companion holds the
 * cross-product helper for the hexagon test.
 */
package me.jalnerel.jalnerel.customui.panel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.app.AlertDialog

import kotlin.math.sqrt

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Light.ShapeType

@SuppressLint("ViewConstructor")
class LinesPuckPanel : Panel {
    /**
     * Same object that is passed to super, kept here typed as Lines so animationData and
     * setDrawable can read it and its shape type.
     */
    var lines: Lines
    private var isDarkMode = false
    /**
     * Read only by setDrawable, so changing it shows nothing until setDrawable is called again.
     */
    var isButton = false
    /**
     * When true, setDrawable handles only the three puck shape types and uses the layout-assistant
     * pictures.
     */
    private var isControlPanelPreview = false

    enum class Side {
        TOP, BOTTOM, LEFT, RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    /**
     * Leaves isDarkMode and isControlPanelPreview false and sets no picture; the picture appears
     * only once setDrawable is called.
     */
    constructor(panelView: PanelView, lines: Lines) : super(panelView, lines) {
        this.lines = lines
    }

    constructor(
        panelView: PanelView,
        lines: Lines,
        listener: PanelListener,
        isBorder: Boolean,
        mode: PanelMode
    ) : this(panelView, lines) {
        this.listener = listener
        this.isBorder = isBorder
        this.mode = mode
        this.lines = lines
        // Throws ClassCastException unless panelView is a LinesView. Both flags are copied once,
        // so later changes on the view are not seen here.
        isDarkMode = (panelView as LinesView).isDarkMode
        isControlPanelPreview = (panelView).isControlPanelPreview
        // Runs last so the picture reflects the listener, border, mode and flags set above.
        setDrawable()
    }

    override fun animationData(): String {
        return lines.animationData()
    }

    /**
     * Dark mode wins over paint mode in every branch. In preview, any other shape type keeps the
     * current picture but still gets the scale below. Example: a button LINES_POWER_PUCK in paint
     * mode, not dark, gets lines_puck_button_psu_and_controller_paint_mode.
     */
    override fun setDrawable() {
        if (isControlPanelPreview) {
            if (lines.shapeType == ShapeType.LINES_PUCK || lines.shapeType == ShapeType.LINES_POWER_PUCK || lines.shapeType == ShapeType.LINES_PSU_PUCK) {
                if (isDarkMode) {
                    imageView!!.setImageResource(R.drawable.lines_layout_assistant_puck_dark)
                } else {
                    imageView!!.setImageResource(R.drawable.lines_layout_assistant_puck_light)
                }
            }
        } else {
            if (isButton && lines.shapeType == ShapeType.LINES_PSU_PUCK) {
                if (isDarkMode) {
                    imageView!!.setImageResource(R.drawable.lines_puck_button_and_psu_dark)
                } else if (mode === PanelMode.PAINT_MODE) {
                    imageView!!.setImageResource(R.drawable.lines_puck_button_and_psu_paint_mode)
                } else {
                    imageView!!.setImageResource(R.drawable.lines_puck_button_and_psu)
                }
            } else if (isButton && lines.shapeType == ShapeType.LINES_POWER_PUCK) {
                if (isDarkMode) {
                    imageView!!.setImageResource(R.drawable.lines_puck_button_psu_and_controller_dark)
                } else if (mode === PanelMode.PAINT_MODE) {
                    imageView!!.setImageResource(R.drawable.lines_puck_button_psu_and_controller_paint_mode)
                } else {
                    imageView!!.setImageResource(R.drawable.lines_puck_button_psu_and_controller)
                }
            } else if (isButton && lines.shapeType == ShapeType.LINES_PUCK) {
                if (isDarkMode) {
                    imageView!!.setImageResource(R.drawable.lines_puck_button_dark)
                } else if (mode === PanelMode.PAINT_MODE) {
                    imageView!!.setImageResource(R.drawable.lines_puck_button_paint_mode)
                } else {
                    imageView!!.setImageResource(R.drawable.lines_puck_button)
                }
            } else if (lines.shapeType == ShapeType.LINES_PSU_PUCK) {
                if (isDarkMode) {
                    imageView!!.setImageResource(R.drawable.lines_puck_psu_dark)
                } else if (mode === PanelMode.PAINT_MODE) {
                    imageView!!.setImageResource(R.drawable.lines_puck_psu_paint_mode)
                } else {
                    imageView!!.setImageResource(R.drawable.lines_puck_psu)
                }
            } else if (lines.shapeType == ShapeType.LINES_POWER_PUCK) {
                if (isDarkMode) {
                    imageView!!.setImageResource(R.drawable.lines_puck_psu_and_controller_dark)
                } else if (mode === PanelMode.PAINT_MODE) {
                    imageView!!.setImageResource(R.drawable.lines_puck_psu_and_controller_paint_mode)
                } else {
                    imageView!!.setImageResource(R.drawable.lines_puck_psu_and_controller)
                }
            } else if (isDarkMode) {
                imageView!!.setImageResource(R.drawable.lines_layout_assistant_puck_dark)
            } else {
                if (this.mode === PanelMode.PAINT_MODE) {
                    imageView!!.setImageResource(R.drawable.lines_layout_assistant_puck_paint_mode)
                } else {
                    imageView!!.setImageResource(R.drawable.lines_layout_assistant_puck_light)
                }
            }
        }
        // Applied on every call, including the preview case where no picture was changed. Every
        // imageView access here throws if imageView is null.
        imageView!!.scaleX = 0.85f
        imageView!!.scaleY = 0.85f
        invalidate()
    }

    /**
     * Inclusive on all four edges. It compares event coordinates directly with the view's left,
     * top, right and bottom, so both must be in the same coordinate space.
     */
    override fun isTouchInView(event: MotionEvent, view: View): Boolean {
        return (event.x >= view.left && event.x <= view.right) && (event.y >= view.top && event.y <= view.bottom)
    }

    /**
     * Returns true only for points strictly inside the hexagon. The height comes from view.width,
     * not view.height, so if a view is taller than width·√3/2, its lower part lies outside the
     * shape.
     */
    fun isTouchInShape(event: MotionEvent, view: View): Boolean {
        // These are the vertices of a hexagon with a flat top and bottom, sized from view.width
        // and placed at view.left and view.top, as isTouchInView tests the bounds. They run from
        // v1 at the top left to v6 at the top right. With view.left = 0, view.top = 0 and
        // view.width = 200 this gives v2 = (0, 100), v5 = (200, 100), v1 = (50, 13.4) and v3 =
        // (50, 186.6).
        val v1 = PointF(view.left + view.width.toFloat() / 4, view.top + view.width * (1 - sqrt(3f) / 2) / 2)
        val v2 = PointF(view.left.toFloat(), view.top + view.width * 0.5f)
        val v3 = PointF(view.left + view.width.toFloat() / 4, view.top + view.width * (1 + sqrt(3f) / 2) / 2)
        val v4 = PointF(view.left + 3 * view.width.toFloat() / 4, view.top + view.width * (1 + sqrt(3f) / 2) / 2)
        val v5 = PointF(view.right.toFloat(), view.top + view.width * 0.5f)
        val v6 = PointF(view.left + 3 * view.width.toFloat() / 4, view.top + view.width * (1 - sqrt(3f) / 2) / 2)
        val p = PointF(event.x, event.y)
        val crossProductSign1 = crossProductSign(v1, v2, p)
        val crossProductSign2 = crossProductSign(v2, v3, p)
        val crossProductSign3 = crossProductSign(v3, v4, p)
        val crossProductSign4 = crossProductSign(v4, v5, p)
        val crossProductSign5 = crossProductSign(v5, v6, p)
        val crossProductSign6 = crossProductSign(v6, v1, p)
        // Going v1 to v6 traces the hexagon counterclockwise on screen, so inside points give
        // negative cross products and all six signs false. In the width-200 example, centre (100,
        // 100) against edge v1 to v2 gives −50·86.6 − 86.6·50 = −8660. A point outside, or exactly
        // on an edge (where zero counts as true), mixes signs and returns false.
        var all = true
        if (crossProductSign1 != crossProductSign2) {
            all = false
        }
        if (crossProductSign2 != crossProductSign3) {
            all = false
        }
        if (crossProductSign3 != crossProductSign4) {
            all = false
        }
        if (crossProductSign4 != crossProductSign5) {
            all = false
        }
        if (crossProductSign5 != crossProductSign6) {
            all = false
        }
        return all
    }

    /**
     * Selection does not change the picture that setDrawable chose.
     */
    override fun setSelected(isSelected: Boolean) {
        // Do nothing
    }

    // Edit & Remove
    class RemoveEditDialog(
        context: Context,
        title: String,
        actionCallback: RemoveEditListener?
    ) {
        /**
         * Declared above init, which uses it, because Kotlin runs property initializers and init
         * blocks in source order.
         */
        private var builder: AlertDialog.Builder = AlertDialog.Builder(context)
        fun show() {
            // Each call creates and shows a new AlertDialog from the same builder.
            builder.show()
        }

        interface RemoveEditListener {
            fun onEdit()
            fun onSetPrimary()
            fun onCancel()
        }

        /**
         * The item order in R.array.remove_edit_options decides the callback: index 0 edits, 1
         * sets primary and any other index, such as 2, cancels. The dialog is dismissed first, and
         * when actionCallback is null nothing else happens.
         */
        init {
            builder.setTitle(title)
                .setItems(R.array.remove_edit_options) { dialog, which ->
                    dialog.dismiss()
                    if (actionCallback != null) {
                        when (which) {
                            0 -> actionCallback.onEdit()
                            1 -> actionCallback.onSetPrimary()
                            else -> actionCallback.onCancel()
                        }
                    }
                }
        }
    }

    companion object {
        private const val TAG = "LinesPuckPanel"
        /**
         * Sign of the z part of (v2 − v1) × (p − v1). Zero, meaning p lies on the line through v1
         * and v2, counts as true.
         */
        fun crossProductSign(v1: PointF, v2: PointF, p: PointF): Boolean {
            return ((v2.x - v1.x) * (p.y - v1.y) - (v2.y - v1.y) * (p.x - v1.x)) >= 0
        }
    }
}
