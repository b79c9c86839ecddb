/*
 * Draws one triangular panel for an Aurora model and decides whether a touch falls inside it.
 * setDrawable picks the image from the model's state: rhythm panels get one of six rhythm images
 * chosen by orientation, border panels get the border image, and other panels get the panel image
 * tinted by the model colour plus a controller overlay. Upright or downward orientation uses one
 * test, absolute orientation mod 120 equal to 60, which both flips the images and picks the
 * hit-test triangle. setSelected only swaps the image of plain panels.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Aurora

class AuroraPanel : Panel {
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Both arguments are force-unwrapped, so a null view or model throws NullPointerException
     * here.
     */
    constructor(panelView: PanelView?, aurora: Aurora?) : super(panelView!!, aurora!!)

    companion object {
        private const val TAG = "AuroraPanel"
    }

    /**
     * Stays null until the first setDrawable call on a plain, non-rhythm, non-border panel.
     */
    private var controllerImageView: ImageView? = null

    override fun setSelected(selected: Boolean) {
        // Rhythm and border panels keep the image setDrawable gave them when selection changes.
        if(!aurora!!.isRhythm && !isBorder) {
            // For example orientation -60 gives 60, so upside down, while 180 gives 0, so upright.
            val isUpsideDown = Math.abs(aurora!!.orientation.toInt()) % 120 == 60
            imageView.setImageResource(if (selected) R.drawable.aurora_up_selected else R.drawable.ic_aurora_panel)
            imageView.rotation = if (isUpsideDown) 180.0f else 0.0f
        }
    }

    override fun animationData(): String {
        return aurora!!.animationData()
    }

    override fun setDrawable() {
        if (aurora!!.isRhythm) {
            when {
                // modulo keeps negative orientations in range, so -120 becomes 240 and picks
                // rhythm_up_right. Any orientation that is not one of the five listed values falls
                // to the else branch.
                modulo(aurora!!.orientation.toInt(), 360) == 0 -> imageView.setImageResource(R.drawable.rhythm_up_left)
                modulo(aurora!!.orientation.toInt(), 360) == 60 -> imageView.setImageResource(R.drawable.rhythm_down_left)
                modulo(aurora!!.orientation.toInt(), 360) == 120 -> imageView.setImageResource(R.drawable.rhythm_up_bottom)
                modulo(aurora!!.orientation.toInt(), 360) == 180 -> imageView.setImageResource(R.drawable.rhythm_down_right)
                modulo(aurora!!.orientation.toInt(), 360) == 240 -> imageView.setImageResource(R.drawable.rhythm_up_right)
                else -> imageView.setImageResource(R.drawable.rhythm_down_top)
            }
            controllerImageView?.visibility = View.INVISIBLE
        } else {
            val isUpsideDown = Math.abs(aurora!!.orientation.toInt()) % 120 == 60
            if(isBorder) {
                imageView.setImageResource(R.drawable.ic_aurora_border)
                imageView.rotation = if (isUpsideDown) 180.0f else 0.0f
                controllerImageView?.visibility = View.INVISIBLE
            } else {
                // The overlay is built and added once; its rotation is set only here, and later
                // calls change only its visibility.
                if (controllerImageView == null) {
                    controllerImageView = ImageView(context).apply {
                        layoutParams = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                        )
                    }
                    controllerImageView!!.setImageResource(R.drawable.controller_up)
                    controllerImageView!!.rotation = if (isUpsideDown) 180.0f else 0.0f
                    addView(controllerImageView)
                }
                imageView.setImageResource(if (isTransparent) R.drawable.aurora_transparent_up else R.drawable.ic_aurora_panel)
                imageView.rotation = if (isUpsideDown) 180.0f else 0.0f
                if (aurora!!.showController) {
                    controllerImageView!!.visibility = View.VISIBLE
                } else {
                    controllerImageView!!.visibility = View.INVISIBLE
                }
                // MULTIPLY keeps the drawable's shading while taking on the model colour.
                imageView.setColorFilter(aurora!!.colour, PorterDuff.Mode.MULTIPLY)
            }
        }
        // Requests a redraw after the image and overlay changes.
        invalidate()
    }


    override fun isTouchInView(e: MotionEvent, view: View): Boolean {
        val isUpsideDown = Math.abs(aurora!!.orientation.toInt()) % 120 == 60
        return isTouchInTriangle(e, view, isUpsideDown)
    }

    // isUpsideDown: true for downward triangle, false for upward triangle
    private fun isTouchInTriangle(e: MotionEvent, view: View, isUpsideDown: Boolean): Boolean {
        // Upright triangle in dp: base corners at (0,116) and (150,116), apex at (75,0).
        var p1x = Helpers.dpToPx(0f)
        var p1y = Helpers.dpToPx(116f)
        var p2x = Helpers.dpToPx(75f)
        var p2y = Helpers.dpToPx(0f)
        var p3x = Helpers.dpToPx(150f)
        var p3y = Helpers.dpToPx(116f)

        // Downward triangle: base corners at (0,34) and (150,34), apex at (75,150).
        if (isUpsideDown) {
            p1x = Helpers.dpToPx(0f)
            p1y = Helpers.dpToPx(34f)
            p2x = Helpers.dpToPx(75f)
            p2y = Helpers.dpToPx(150f)
            p3x = Helpers.dpToPx(150f)
            p3y = Helpers.dpToPx(34f)
        }
        // Get the touch event coordinates
        val touchX = e.x
        val touchY = e.y

        // Check which side of each triangle edge the touch event is on
        val b1 = crossProduct(touchX, touchY, p1x, p1y, p2x, p2y) < 0.0f
        val b2 = crossProduct(touchX, touchY, p2x, p2y, p3x, p3y) < 0.0f
        val b3 = crossProduct(touchX, touchY, p3x, p3y, p1x, p1y) < 0.0f

        // Inside if the touch is on the same side of all edges
        return (b1 == b2) && (b2 == b3)
    }

    private fun modulo(number: Int, modulus: Int): Int {
        // For example modulo(-60, 360) gives -60 + 360 = 300, then 300 % 360 = 300.
        return (number % modulus + modulus) % modulus
    }
    private fun crossProduct(x1: Float, y1: Float, x2: Int, y2: Int, x3: Int, y3: Int): Float {
        // The sign tells which side of the line through (x2,y2) and (x3,y3) the point (x1,y1) is
        // on; zero means it lies on that line.
        return (x1 - x3) * (y2 - y3) - (x2 - x3) * (y1 - y3)
    }
}
