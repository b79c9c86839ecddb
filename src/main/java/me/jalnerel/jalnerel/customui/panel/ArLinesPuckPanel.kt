/*
 * A puck view with six corners that bar panels attach to by side: it inflates its own layout,
 * picks a light or dark image, and keeps attached bars in a map keyed by Side. centre converts
 * between the view's top-left x/y and its middle, and vertices derive the corner points from that
 * centre. openSides, isFloatingPuck and markConnectedPanels all read the same side map, so attach,
 * detach and detachLightPanel decide what they report.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import kotlin.math.cos
import kotlin.math.sin

class ArLinesPuckPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): ArPanel(context, attrs, defStyleAttr), View.OnTouchListener {

    override val panelType: PanelType = PanelType.LinesPuck

    var panelView: ArLinesView? = null

    var panelId = -1

    private lateinit var imageView: ImageView

    val orientation = 0
    lateinit var attachedBarPanelsHashMap: HashMap<Side, ArLinesBarPanel>

    /**
     * Reads and writes x/y through a fixed box of 65 by 55 dp, so setting and then getting returns
     * the same point up to integer truncation; e.g. if 65 dp were 130 px, x = 10 gives centre.x =
     * 75.
     */
    var centre: Point
        get() = Point((x + Helpers.dpToPx(65F) / 2).toInt(), (y + Helpers.dpToPx(55F) / 2).toInt())
        set(point) {
            x = (point.x - Helpers.dpToPx(65F) / 2).toFloat()
            y = (point.y - Helpers.dpToPx(55F) / 2).toFloat()
        }

    /**
     * Built fresh on each read as every Side with no bar in the map, in enum order, so an empty
     * map yields all six sides.
     */
    val openSides: ArrayList<Side>
        get() {
            val sidesSet = ArrayList<Side>()

            Side.values().forEach {
                if (!attachedBarPanelsHashMap.containsKey(it)) sidesSet.add(it)
            }

            return sidesSet
        }

    // Six corners of the puck, every 60 degrees around the centre
    var vertices = listOf<Point>()
        get() {
            // Radius is half the 65 dp width; with centre (100, 100) and radius 50, the 60-degree
            // corner is (125, 143), which lies below and to the right because view y grows
            // downward.
            val radius = (Helpers.dpToPx(65F) / 2).toDouble()
            return listOf(Point((centre.x + radius * cos(Math.toRadians(0.0))).toInt(), (centre.y + radius * sin(Math.toRadians(0.0))).toInt()),
                    Point((centre.x + radius * cos(Math.toRadians(60.0))).toInt(), (centre.y + radius * sin(Math.toRadians(60.0))).toInt()),
                    Point((centre.x + radius * cos(Math.toRadians(120.0))).toInt(), (centre.y + radius * sin(Math.toRadians(120.0))).toInt()),
                    Point((centre.x + radius * cos(Math.toRadians(180.0))).toInt(), (centre.y + radius * sin(Math.toRadians(180.0))).toInt()),
                    Point((centre.x + radius * cos(Math.toRadians(240.0))).toInt(), (centre.y + radius * sin(Math.toRadians(240.0))).toInt()),
                    Point((centre.x + radius * cos(Math.toRadians(300.0))).toInt(), (centre.y + radius * sin(Math.toRadians(300.0))).toInt()))
        }

    override fun markConnectedPanels() {
        isConnected = true

        // Skipping bars whose isConnected is already true keeps the walk from visiting them again.
        attachedBarPanelsHashMap.forEach {
            if (!it.value.isConnected) {
                it.value.markConnectedPanels()
            }
        }
    }

    fun isFloatingPuck(): Boolean {
        return attachedBarPanelsHashMap.keys.size == 0
    }

    enum class Side {
        TOP, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    fun setDrawable() {
        if (Helpers.isNightMode(context)) {
            imageView.setImageResource(R.drawable.lines_layout_assistant_puck_dark)
        } else {
            imageView.setImageResource(R.drawable.lines_layout_assistant_puck_light)
        }
    }

    fun attach(barPanel: ArLinesBarPanel, side: Side) {
        attachedBarPanelsHashMap[side] = barPanel
    }

    /**
     * Matches by getPanelId rather than by identity and removes only the first side found; the
     * break leaves the loop right after the removal, before the key iterator is advanced again.
     */
    fun detach(barPanel: ArLinesBarPanel) {
        for (side in attachedBarPanelsHashMap.keys) {
            if (attachedBarPanelsHashMap[side]!!.getPanelId() == barPanel.getPanelId()) {
                attachedBarPanelsHashMap.remove(side)
                break
            }
        }
    }

    /**
     * Resets the scale before animating so each call grows from zero, wherever an earlier
     * animation stopped; hide mirrors this from one down to zero.
     */
    override fun show() {
        scaleX = 0F
        scaleY = 0F

        animate().scaleX(1F).scaleY(1F).setDuration(ANIM_DURATION).start()
    }

    override fun hide() {
        scaleX = 1F
        scaleY = 1F

        animate().scaleX(0F).scaleY(0F).setDuration(ANIM_DURATION).start()
    }

    override fun detachLightPanel() {
        Side.values().forEach {
            attachedBarPanelsHashMap.remove(it)
        }
    }

    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        return false
    }

    /**
     * The layout must be inflated and imageView found before setDrawable runs, because it sets the
     * image on that view.
     */
    init {
        RelativeLayout.inflate(context, R.layout.custom_layout_assistant_lines_puck_layout, this)
        imageView = findViewById(R.id.lines_layout_assistant_puck)

        setDrawable()

        attachedBarPanelsHashMap = HashMap()
    }

    companion object {
        private const val TAG = "ARLinesPuckPanel"

        /**
         * Milliseconds, the unit ViewPropertyAnimator.setDuration takes, shared by show and hide.
         */
        const val ANIM_DURATION = 200.toLong()

        const val ADD_DELAY = 10.toLong()
    }
}
