/*
 * Shows a canvas light as a panel whose image is chosen from the canvas's shape type, the
 * transparency flag and the border flag. In power-supply mode it also adds a rotated linker
 * overlay. The five-argument constructor stores the listener, border flag and mode before calling
 * setDrawable, because drawing reads all three. Selection swaps between normal and selected images
 * for square and controller shapes. A nested dialog turns option-list taps into edit, set-primary
 * or cancel callbacks.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Light

class CanvasPanel : Panel {

    companion object {
        private const val TAG = "CanvasPanel"
    }

    /**
     * Stays null when the view is built from layout attributes. Then setSelected and setDrawable
     * draw nothing, while animationData dereferences it with !!.
     */
    private var canvas: Canvas? = null
    /**
     * Set only by addLinkers, so toggleLinker must not be called before a linker has been added.
     */
    private var linkerView: View? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    /**
     * Both arguments go through !! before reaching the base class, so a null panel view or canvas
     * throws before the canvas is stored.
     */
    constructor(panelView: PanelView?, canvas: Canvas?) : super(panelView!!, canvas!!) {
        this.canvas = canvas
    }

    constructor(
        panelView: PanelView?,
        canvas: Canvas?,
        listener: PanelListener?,
        isBorder: Boolean,
        mode: PanelMode?
    ) : this(panelView, canvas) {
        this.listener = listener
        this.isBorder = isBorder
        // Must be non-null. It is assigned before setDrawable, which checks it to decide whether
        // to add linkers.
        this.mode = mode!!
        setDrawable()
    }

    /**
     * The checks run in order: rhythm canvases and borders keep their current image whatever the
     * selection state.
     */
    override fun setSelected(isSelected: Boolean) {
        // Do not change image view for rhythm canvas
        if (canvas?.isRhythm == true) {
            return
        }

        // Do not change image view to selected for border
        if (isBorder) {
            return
        }

        // Nothing to draw without a canvas
        if (canvas == null) {
            return
        }

        when (canvas!!.getShapeType()) {
            Light.ShapeType.SQUARE, Light.ShapeType.CONTROL_SQUARE_SLAVE -> {
                imageView.setImageResource(if (isSelected) R.drawable.canvas_panel_selected else R.drawable.canvas_panel)
            }
            Light.ShapeType.CONTROL_SQUARE_MASTER -> {
                imageView.setImageResource(
                    if (isSelected) R.drawable.canvas_controller_selected else R.drawable.canvas_controller
                )
            }
            else -> {
                // Do nothing
            }
        }
    }

    override fun animationData(): String {
        return canvas!!.animationData()
    }

    override fun setDrawable() {
        if (canvas != null) {
            // Transparency wins over shape type, so borders get the border image and all other
            // panels get the transparent image.
            if (isTransparent) {
                imageView.setImageResource(
                    if (isBorder) R.drawable.canvas_border else R.drawable.canvas_transparent
                )
            } else {
                when (canvas!!.shapeType) {
                    Light.ShapeType.SQUARE, Light.ShapeType.CONTROL_SQUARE_SLAVE -> {
                        imageView.setImageResource(
                            if (isBorder) R.drawable.canvas_border else R.drawable.canvas_panel
                        )
                        // Linkers are added only to non-border panels in power-supply mode.
                        if (mode == PanelMode.POWER_SUPPLY_MODE && !isBorder) {
                            addLinkers()
                        }
                    }
                    Light.ShapeType.CONTROL_SQUARE_MASTER -> {
                        imageView.setImageResource(
                            if (isBorder) R.drawable.canvas_border else R.drawable.canvas_controller
                        )
                        if (mode == PanelMode.POWER_SUPPLY_MODE && !isBorder) {
                            addLinkers()
                        }
                    }
                    Light.ShapeType.POWER_SUPPLY_24W, Light.ShapeType.POWER_SUPPLY_65W -> {
                        imageView.setImageResource(R.drawable.ic_panel_power)
                        // The negated orientation counter-rotates the icon; for example, an
                        // orientation of 90 gives a rotation of -90.
                        imageView.rotation = -canvas!!.orientation
                    }
                    else -> {
                        // Do nothing
                    }
                }
            }
            // Requests a redraw after any image change, including the transparent case.
            invalidate()
        }
    }

    override fun isTouchInView(event: MotionEvent, view: View): Boolean {
        // The bounds are inclusive, so a touch exactly on an edge counts as inside.
        return event.x >= view.left && event.x <= view.right
                && event.y >= view.top && event.y <= view.bottom
    }

    private fun addLinkers() {
        linkerView = View.inflate(context, R.layout.canvas_linker_view, null)
        addView(linkerView)
        // Offset a quarter turn from the counter-rotation; for example, an orientation of 30 gives
        // a rotation of 60.
        linkerView!!.rotation = -canvas!!.orientation + 90
    }

    fun toggleLinker(show: Boolean) {
        linkerView!!.visibility = if (show) View.VISIBLE else View.GONE
    }

    @Suppress("ReturnCount")
    class RemoveEditDialog(context: Context?, title: String?, actionCallback: RemoveEditListener?) {
        private val builder: AlertDialog.Builder = AlertDialog.Builder(context!!)

        fun show() {
            builder.show()
        }

        interface RemoveEditListener {
            fun onEdit()
            fun onCancel()
            fun onSetPrimary()
        }

        init {
            builder.setTitle(title)
                .setItems(R.array.remove_edit_options) { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                    if (actionCallback == null) {
                        return@setItems
                    }

                    // Index 0 means edit and 1 means set primary. Any other index, including the
                    // last option, means cancel.
                    when (i) {
                        0 -> actionCallback.onEdit()
                        1 -> actionCallback.onSetPrimary()
                        else -> {
                            actionCallback.onCancel()
                        }
                    }
                }
        }
    }
}
