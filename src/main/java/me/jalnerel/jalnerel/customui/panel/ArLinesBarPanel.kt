/*
 * A draggable bar panel for an AR lines view, which can hold one puck panel at its top end and one
 * at its bottom end. A touch on the inner image records the finger's offset and starts a 300 ms
 * long-press timer. When the timer fires, it marks a long press and asks the panel view to detach
 * and select the bar. Later moves reposition the bar and report panelMoved. Releasing after such a
 * drag asks the view to snap the bar to the nearest puck, while a plain tap only selects it. The
 * open flags and attached-puck references for each side change together in attach and detach, and
 * markConnectedPanels spreads the connected mark through the attached pucks.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import kotlin.math.cos
import kotlin.math.sin

/**
 * Touch handling lives in the listener installed on the image view in the first init block; this
 * class's own onTouch returns false.
 */
class ArLinesBarPanel @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ArPanel(context, attrs, defStyleAttr), View.OnTouchListener {
    companion object {
        private const val TAG = "ARLinesBarPanel"
        const val ANIM_DURATION: Long = 200L
        const val ADD_DELAY: Long = 10L
    }

    enum class Side {
        TOP, BOTTOM
    }

    private var imageView: ImageView
    /**
     * Stays -1 until setPanelId is called.
     */
    private var panelId: Int = -1
    override val panelType: PanelType = PanelType.LinesBar

    /**
     * Attach clears a side's open flag and sets its puck; detach does the reverse, so open is true
     * exactly when that side holds no puck.
     */
    private var isTopOpen: Boolean = false
    private var isBottomOpen: Boolean = false
    private var topAttachedPuck: ArLinesPuckPanel? = null
    private var bottomAttachedPuck: ArLinesPuckPanel? = null


    /**
     * This block only installs the listener; the fields it reads, such as linesHandler and
     * panelView, are declared later but are initialised before construction ends, so before any
     * touch arrives.
     */
    init {
        RelativeLayout.inflate(context, R.layout.custom_layout_assistant_lines_bar_layout, this)
        imageView = findViewById(R.id.lines_layout_assistant_bar)

        imageView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // These are raw screen coordinates rotated back by the panel view's angle, so
                // panelView must be set before the first touch.
                val x = getRawRotatedX(event)
                val y = getRawRotatedY(event)
                return when (event.actionMasked) {
                    ACTION_DOWN -> {
                        isLongPress = false
                        hasMoved = false
                        // If the finger is still down after 300 ms, mLongPressed runs and the drag
                        // mode begins.
                        linesHandler.postDelayed(mLongPressed, 300)
                        // Offset between the panel position and the touch point in panel-view scale
                        dX = (this@ArLinesBarPanel.x) - 1f/panelView!!.getScaleFactor()*x
                        dY = (this@ArLinesBarPanel.y) - 1f/panelView!!.getScaleFactor()*y
                        true
                    }

                    ACTION_CANCEL, ACTION_UP -> {
                        JalnerelLog.d(TAG, "Going up")
                        // A plain tap selects the bar, a cancel never does; a tap while panels
                        // are being added does nothing.
                        if (event.actionMasked == ACTION_UP && !hasMoved && !isLongPress && panelView != null && !panelView!!.isAdding) {
                            panelView!!.setSelectedArPanel(this@ArLinesBarPanel)
                        }

                        // Snapping happens only after a long press followed by at least one
                        // completed move.
                        if (hasMoved && isLongPress && panelView != null && !panelView!!.isAdding) {
                            JalnerelLog.d(TAG, "Has been released so try and snap to near panel")
                            panelView!!.snapToNearestPuck(this@ArLinesBarPanel)
                            animate().cancel()
                        }
                        hasMoved = false
                        isLongPress = false
                        // Removing the pending timer stops a long press from firing after the
                        // finger has already lifted.
                        linesHandler.removeCallbacks(mLongPressed)

                        false
                    }

                    ACTION_MOVE -> {
                        // Outside drag mode, moves are still consumed by returning true, so the
                        // rest of the gesture keeps arriving here.
                        if (isLongPress && panelView != null && !(panelView!!.isRotating) && panelView != null && !panelView!!.isAdding) {
                            // hasMoved is set in the end action, so it only becomes true after the
                            // first zero-duration move has completed.
                            animate().withEndAction(object : Runnable {
                                override fun run() {
                                    panelView!!.panelMoved(this@ArLinesBarPanel)
                                    JalnerelLog.d(TAG, "After move: ${this@ArLinesBarPanel.x}, ${this@ArLinesBarPanel.y}")
                                    hasMoved = true
                                    linesHandler.removeCallbacks(mLongPressed)
                                }
                            }).x(1f / panelView!!.getScaleFactor() * x + dX).y(1f / panelView!!.getScaleFactor() * y + dY)
                                .setDuration(0).start()
                            true
                        } else {
                            true
                        }
                    }

                    else -> false
                }
            }

        })
    }


    fun getPanelView(): ArLinesView? {
        return panelView
    }

    fun setPanelView(panelView: ArLinesView?) {
        this.panelView = panelView
    }

    fun getPanelId(): Int {
        return panelId
    }

    fun setPanelId(panelId: Int) {
        this.panelId = panelId
    }

    fun isTopOpen(): Boolean {
        return isTopOpen
    }

    fun setTopOpen(topOpen: Boolean) {
        isTopOpen = topOpen
    }

    fun isBottomOpen(): Boolean {
        return isBottomOpen
    }

    fun setBottomOpen(bottomOpen: Boolean) {
        isBottomOpen = bottomOpen
    }

    fun getTopAttachedPuck(): ArLinesPuckPanel? {
        return topAttachedPuck
    }

    fun setTopAttachedPuck(topAttachedPuck: ArLinesPuckPanel?) {
        this.topAttachedPuck = topAttachedPuck
    }

    fun getBottomAttachedPuck(): ArLinesPuckPanel? {
        return bottomAttachedPuck
    }

    fun setBottomAttachedPuck(bottomAttachedPuck: ArLinesPuckPanel?) {
        this.bottomAttachedPuck = bottomAttachedPuck
    }

    fun isLongPress(): Boolean {
        return isLongPress
    }

    fun setLongPress(longPress: Boolean) {
        isLongPress = longPress
    }

    fun getHasMoved(): Boolean {
        return hasMoved
    }

    fun setHasMoved(hasMoved: Boolean) {
        this.hasMoved = hasMoved
    }

    fun getDX(): Float {
        return dX
    }

    fun setDX(dX: Float) {
        this.dX = dX
    }

    fun getDY(): Float {
        return dY
    }

    fun setDY(dY: Float) {
        this.dY = dY
    }

    fun getOrientation(): Int {
        return orientation
    }

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
        setDrawable()
    }

    private var linesBarConstraintLayout: ConstraintLayout
    private var isLongPress: Boolean = false
    private var orientation: Int = 0
    private var hasMoved: Boolean = false
    private var dX: Float = 0f
    private var dY: Float = 0f
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view.
     */
    var linesHandler: Handler = Handler()
    private var panelView: ArLinesView? = null


    /**
     * The centre is the top-left corner offset by half of a 30 by 130 dp footprint; if dpToPx(30f)
     * gave 60, then x = 100 would give centre.x = 130. The setter applies the inverse offset.
     */
    var centre: Point
        get() {
            return Point(
                (x + Helpers.dpToPx(30f) / 2).toInt(),
                (y + Helpers.dpToPx(130f) / 2).toInt()
            )
        }
        set(point) {
            x = point.x.toFloat() - Helpers.dpToPx(30f) / 2
            y = point.y.toFloat() - Helpers.dpToPx(130f) / 2
        }

    init {
        // This must run after the inflation in the first init block, because that inflation
        // creates the layout being looked up.
        linesBarConstraintLayout = this.findViewById(R.id.lines_bar_layout)

        isTopOpen = true
        isBottomOpen = true
    }

    private var vertices: List<Point> = emptyList()

    fun setVertices(vertices: List<Point>) {
        this.vertices = vertices
    }

    // Corners of the bar, rotated by the rotation of the bar layout
    fun getVertices(): List<Point> {
        val x = centre.x
        val y = centre.y
        val angle = linesBarConstraintLayout.rotation

        // At angle 0, sin(90°) is 1, so dx is 15 dp and dy is 0, and p1 and p2 lie left and right
        // of the centre. With w = 0 and h = 65 dp, s1 to s4 run top-left, top-right, bottom-right
        // and bottom-left. Results are truncated to whole pixels.
        val dx = (Helpers.dpToPx(30f) / 2 * sin(Math.toRadians((90 - angle).toDouble()))).toInt()
        val dy = (Helpers.dpToPx(30f) / 2 * cos(Math.toRadians((90 - angle).toDouble()))).toInt()

        val p1 = Point(x - dx, y - dy)

        val p2 = Point(x + dx, y + dy)

        val w = (Helpers.dpToPx(130f) / 2 * cos(Math.toRadians((90 - angle).toDouble()))).toInt()
        val h = (Helpers.dpToPx(130f) / 2 * sin(Math.toRadians((90 - angle).toDouble()))).toInt()

        val s1 = Point(p1.x + w, p1.y - h)
        val s2 = Point(p2.x + w, p2.y - h)
        val s3 = Point(p2.x - w, p2.y + h)
        val s4 = Point(p1.x - w, p1.y + h)

        return listOf(s1, s2, s3, s4)
    }

    /**
     * Any puck already held on that side is replaced without notice.
     */
    fun attach(puckPanel: ArLinesPuckPanel, barSide: Side) {
        if (barSide == Side.TOP) {
            isTopOpen = false
            topAttachedPuck = puckPanel
        } else {
            isBottomOpen = false
            bottomAttachedPuck = puckPanel
        }
    }

    /**
     * The puck is matched by panelId and the top side is checked first. A puck attached to neither
     * side leaves the state unchanged.
     */
    fun detach(puckPanel: ArLinesPuckPanel) {
        if (topAttachedPuck != null && topAttachedPuck!!.panelId == puckPanel.panelId) {
            topAttachedPuck = null
            isTopOpen = true
        } else if (bottomAttachedPuck != null && bottomAttachedPuck!!.panelId == puckPanel.panelId) {
            bottomAttachedPuck = null
            isBottomOpen = true
        }
    }

    /**
     * The isConnected check on each puck stops the walk from looping back through bars and pucks
     * that are already marked.
     */
    override fun markConnectedPanels() {
        isConnected = true
        if(topAttachedPuck != null && !topAttachedPuck!!.isConnected){
            topAttachedPuck!!.markConnectedPanels()
        }
        if(bottomAttachedPuck != null && !bottomAttachedPuck!!.isConnected){
            bottomAttachedPuck!!.markConnectedPanels()
        }
    }

    /**
     * Any side other than TOP maps to the bottom.
     */
    fun getPuckAttached(barSide: Side): ArLinesPuckPanel? {
        if (barSide == Side.TOP) {
            return topAttachedPuck
        }
        return bottomAttachedPuck
    }

    fun isSideOpen(side: Side): Boolean {
        if (side == Side.TOP) {
            return isTopOpen
        }
        return isBottomOpen
    }

    // Raw touch coordinates rotated back by the rotation of the panel view
    private fun getRawRotatedX(event: MotionEvent): Float {
        // This is a standard 2D rotation of (rawX, rawY) by minus the panel view's rotation angle;
        // getRawRotatedY supplies the matching y component.
        return (event.rawX * cos(Math.toRadians(-panelView!!.getRotationAngle().toDouble())).toFloat() - event.rawY * sin(
            Math.toRadians(-panelView!!.getRotationAngle().toDouble())
        ).toFloat())
    }

    private fun getRawRotatedY(event: MotionEvent): Float {
        return (event.rawY * cos(Math.toRadians(-panelView!!.getRotationAngle().toDouble())).toFloat() + event.rawX * sin(
            Math.toRadians(-panelView!!.getRotationAngle().toDouble())
        ).toFloat())
    }


    /**
     * Orientation rotates only the inner layout, and getVertices reads that rotation. The image is
     * chosen by selection state and night mode.
     */
    fun setDrawable() {
        linesBarConstraintLayout.rotation = this.orientation.toFloat()
        if (panelSelected) {
            if (Helpers.isNightMode(context)) imageView.setImageResource(R.drawable.lines_bar_no_zone_selected_dark)
            else imageView.setImageResource(R.drawable.lines_bar_no_zone_selected_light)
        } else {
            if (Helpers.isNightMode(context)) imageView.setImageResource(R.drawable.lines_bar_no_zone_dark)
            else imageView.setImageResource(R.drawable.lines_bar_no_zone_light)
        }
    }

    /**
     * Setting full scale first makes the shrink always start from full size, even if a show
     * animation is still running; show does the reverse.
     */
    override fun hide() {
        scaleX = 1f
        scaleY = 1f
        animate().scaleX(0f).scaleY(0f).setDuration(ANIM_DURATION).start()
    }

    override fun show() {
        scaleX = 0f
        scaleY = 0f
        animate().scaleX(1f).scaleY(1f).setDuration(ANIM_DURATION).start()
    }

    /**
     * Each attached puck is told to drop this bar, but the bar's own puck references and open
     * flags are left unchanged here.
     */
    override fun detachLightPanel() {
        topAttachedPuck?.detach(this)
        bottomAttachedPuck?.detach(this)
        hide()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return false
    }

    /**
     * This is posted on touch down and removed on release; the hasMoved check skips the long press
     * if a move has already been recorded.
     */
    val mLongPressed: Runnable = object : Runnable {
        override fun run() {
            if (!hasMoved) {
                Log.i(TAG, "Long press!")
                isLongPress = true
                panelView!!.detachBar(this@ArLinesBarPanel)
                panelView!!.setSelectedArPanel(this@ArLinesBarPanel)
            }
        }
    }
}
