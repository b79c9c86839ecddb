/*
 * Represents one zone of a Lines bar as a panel that draws nothing itself. After addBar links it
 * to a LinesBarPanel and a side, both setDrawable and setSelected ask that bar to repaint the zone
 * in the panel's color. Touches are tested against the image view's bounds or against the same
 * hexagon as the puck panel. A button press starts painting and notifies the listener, unless the
 * panel is a border or the aurora is in rhythm mode. It also carries its own edit, set-primary and
 * cancel dialog.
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

@SuppressLint("ViewConstructor")
class LinesZonePanel : Panel {
    /**
     * Both stay null until addBar runs, and while either is null, setDrawable and setSelected do
     * nothing.
     */
    private var bar: LinesBarPanel? = null
    private var side: LinesBarPanel.Side? = null
    var lines: Lines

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
        // Draws only if bar and side are already known; otherwise the zone is painted once addBar
        // is followed by setDrawable or setSelected.
        setDrawable()
    }

    /**
     * Border panels and rhythm auroras ignore presses. With no listener nothing happens and
     * isPainting is left unchanged. It throws if aurora is null on a non-border panel, or if
     * parentPanelView is null when a listener is set.
     */
    fun panelButtonPressed() {
        if (!isBorder) {
            if (aurora!!.isRhythm) {
                // Do nothing
            } else if (listener != null) {
                // Set before the listener runs, so the parent view is already in painting state
                // during the callback.
                parentPanelView!!.isPainting = true
                listener!!.panelButtonPressed(this)
            }
        }
    }

    /**
     * Replaces any earlier bar and side but does not repaint; setDrawable must run afterwards to
     * show the zone.
     */
    fun addBar(bar: LinesBarPanel, side: LinesBarPanel.Side?) {
        this.bar = bar
        this.side = side
    }

    override fun animationData(): String {
        return lines.animationData()
    }

    override fun setDrawable() {
        if (side != null && bar != null) {
            bar!!.setDrawableForZone(side!!, color)
        }
    }

    /**
     * Ignores the view argument and tests the inclusive bounds of imageView instead. Throws if
     * imageView is null.
     */
    override fun isTouchInView(event: MotionEvent, view: View): Boolean {
        return (event.x >= imageView!!.left && event.x <= imageView!!.right) && (event.y >= imageView!!.top && event.y <= imageView!!.bottom)
    }

    /**
     * The isSelected value is not passed on; the zone is redrawn in its current color either way.
     */
    override fun setSelected(isSelected: Boolean) {
        if (side != null && bar != null) {
            bar!!.setDrawableForZone(side!!, color)
        }
    }

    /**
     * This is the same hexagon test as LinesPuckPanel.isTouchInShape, sized from view.width and
     * placed at view.left and view.top.
     */
    fun isTouchInShape(event: MotionEvent, view: View): Boolean {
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
        // Inside points give all six signs false, while outside or on-edge points mix signs, so
        // only strictly inside points return true.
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

    // Remove & Edit
    class RemoveEditDialog(
        context: Context,
        title: String,
        actionCallback: RemoveEditListener?
    ) {
        private var builder: AlertDialog.Builder = AlertDialog.Builder(context)

        fun show() {
            builder.show()
        }

        interface RemoveEditListener {
            fun onEdit()
            fun onSetPrimary()
            fun onCancel()
        }

        init {
            // Index 0 edits, 1 sets primary and anything else cancels. The dialog is dismissed
            // before the callback, or on its own when actionCallback is null.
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
        private const val TAG = "LinesZonePanel"

        // Dimensions
        private const val LINES_BAR_SIDE_LENGTH = 150f
        private const val LINES_ZONE_SIDE_LENGTH = 75f
        /**
         * A zero cross product, meaning p lies on the line through v1 and v2, counts as true.
         */
        fun crossProductSign(v1: PointF, v2: PointF, p: PointF): Boolean {
            return ((v2.x - v1.x) * (p.y - v1.y) - (v2.y - v1.y) * (p.x - v1.x)) >= 0
        }
    }
}
