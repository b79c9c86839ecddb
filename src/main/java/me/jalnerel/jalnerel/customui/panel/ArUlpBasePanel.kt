/*
 * An abstract, draggable panel view for a layout editor that also listens to its own touches,
 * turning down, move and up events into taps, long-press drags and release snaps reported to a
 * listener. Raw screen coordinates are first rotated back by the listener's rotation angle and
 * then divided by the panel view's scale factor. The gesture state (dX, dY, isLongPress, hasMoved)
 * is shared between onTouch and a delayed long-press runnable, so ACTION_DOWN must come first to
 * reset it and record the grip offset. For snapping, the class walks the neighbour list and picks
 * matching sides and orientations for hexagon, triangle and small-triangle pairs, leaving geometry
 * and drawing to subclasses.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.core.content.ContextCompat
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import java.util.Random
import kotlin.math.cos
import kotlin.math.sin

/**
 * The base class for all ULP panels.
 */
abstract class ArUlpBasePanel constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ArPanel(context, attrs, defStyleAttr), View.OnTouchListener {

    /**
     * Must be set before any touch arrives, because getRawRotatedX and getRawRotatedY dereference
     * it with !! on every event, before the action is even examined.
     */
    var listener: AuroraPanelListener? = null
    /**
     * Needed from ACTION_DOWN onward, where its scaleFactor is read with !!; a null value makes
     * taps and release snaps do nothing, since both check isAdding == false.
     */
    var panelView: ArPanelView? = null

    /**
     * Offset between the view position and the scaled, rotated touch point, taken at ACTION_DOWN
     * so a drag keeps the same grip point. For example, with scale 2, x = 100 and a rotated raw x
     * of 300, dX = 100 - 150 = -50; a finger at 320 then puts x at 160 - 50 = 110.
     */
    var dX: Float = 0.toFloat()
    var dY: Float = 0.toFloat()
    /**
     * Set only by mLongPressed, 300 ms after ACTION_DOWN; ACTION_MOVE drags the panel only while
     * this is true.
     */
    var isLongPress: Boolean = false
    /**
     * Becomes true at the end of each drag animation, so a late long-press callback is ignored and
     * ACTION_UP treats the release as a drag rather than a tap.
     */
    private var hasMoved = false
    var imageView: ImageView? = null
    var borderImageView: ImageView? = null

    /**
     * Each assignment re-tints the border image, using colours that are resolved lazily the first
     * time they are needed.
     */
    override var panelSelected: Boolean = false
        set(value) {
            field = value
            if (panelSelected) {
                borderImageView?.setColorFilter(selectedBorderColor)
            } else {
                borderImageView?.setColorFilter(defaultBorderColor)
            }
        }

    /**
     * Handler() binds to the looper of the thread that builds the panel; the long-press runnable
     * is posted to and removed from it.
     */
    private val ulpHandler = Handler()
    /**
     * Runs unless ACTION_UP, ACTION_CANCEL or a finished drag removes it first, and marks a long
     * press only while nothing has been dragged.
     */
    private val mLongPressed = Runnable {
        if (!hasMoved) {
            Log.i(TAG, "Long press!")
            isLongPress = true
        }
    }

    var orientation: Int = 0 //relative to normal orientation of each shape (triangle has two variations, point up or point down; theyre treated as the same though so it is for example 0 or 60)
        set(value) {
            field = value
            // Every assignment, including those from rotatePanel and setAppropriateOrientation,
            // redraws the panel through the subclass's setDrawable.
            setDrawable()
        }
    /**
     * Scales the start delay in hide, so panel 5 starts shrinking 5 × ADD_DELAY = 50 ms later.
     */
    var panelId = -1
    /**
     * When false, setOrigin leaves centre alone but still redraws.
     */
    var shouldSetAuroraLocation = true

    /**
     * Lazy, so the colour is read from the context only when panelSelected is first assigned.
     */
    private val defaultBorderColor: Int by lazy {
        ContextCompat.getColor(context, R.color.dashboardBorderLightGrey)
    }

    private val selectedBorderColor: Int by lazy {
        ContextCompat.getColor(context, R.color.tabSelected)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Only logs; the gesture handling lives in onTouch.
        Log.d(TAG, "touched")
        return super.onTouchEvent(event)
    }

    /**
     * Returns true only for a DOWN inside the shape and for MOVE events; UP, CANCEL and any other
     * action return false.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        JalnerelLog.d(TAG, "Got touch:" + event.x + ", " + event.y + ", " + listener?.getRotationAngle())
        val rawRotatedX = getRawRotatedX(event)
        val rawRotatedY = getRawRotatedY(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The shape test belongs to the subclass. A DOWN outside the outline is declined,
                // so the event goes on to the view's own onTouchEvent and no timer or offset is
                // set.
                if (!isTouchInPanel(event, v)) {
                    return false
                }
                isLongPress = false
                hasMoved = false
                // Starts the 300 ms long-press timer; moving before it fires does not cancel it,
                // because hasMoved changes only after a drag, which itself needs the long press.
                ulpHandler.postDelayed(mLongPressed, 300)

                dX = x - 1 / panelView!!.scaleFactor * rawRotatedX
                dY = y - 1 / panelView!!.scaleFactor * rawRotatedY
            }
            MotionEvent.ACTION_MOVE -> {
                if (listener != null) {
                    if (isLongPress && panelView != null) {
                        // Dragging is suppressed while the panel view is rotating or adding
                        // panels, even after a long press.
                        if (!panelView!!.isRotating() && !panelView!!.isAdding) {
                            // A zero-length animation moves the panel at once. Its start action
                            // detaches the panel from its neighbours, and its end action reports
                            // the move, marks hasMoved and clears the timer.
                            animate()
                                    .withStartAction { detachPanel() }
                                    .withEndAction {
                                        listener?.panelMoved(this@ArUlpBasePanel)
                                        JalnerelLog.d(TAG, "After move: " + x + ", " + y)
                                        hasMoved = true
                                        ulpHandler.removeCallbacks(mLongPressed)
                                    }
                                    .x(1 / panelView!!.scaleFactor * rawRotatedX + dX)
                                    .y(1 / panelView!!.scaleFactor * rawRotatedY + dY)
                                    .setDuration(0)
                                    .setStartDelay(0)
                                    .start()
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                JalnerelLog.d(TAG, "Going up")

                // A release, never a cancel, counts as a tap only when no long press fired and
                // nothing was dragged. A long press released without moving triggers neither a tap
                // nor a snap.
                if (event.actionMasked == MotionEvent.ACTION_UP && !hasMoved && !isLongPress) {
                    if (panelView?.isAdding == false && listener != null) {
                        panelButtonPressed()
                    }
                }

                // A snap is attempted only after a real drag; the running move animation is then
                // cancelled so no late end action repeats panelMoved.
                if (hasMoved && isLongPress && panelView?.isAdding == false) {
                    JalnerelLog.d(TAG, "Has been released so try and snap to near panel")
                    listener?.panelReleased(this@ArUlpBasePanel)
                    this.animate().cancel()
                }

                // Clears the gesture state and any pending long press, so a release before 300 ms
                // never turns into a long press.
                hasMoved = false
                isLongPress = false
                ulpHandler.removeCallbacks(mLongPressed)
                return false
            }
            else -> return false
        }
        return true
    }

    private fun getRawRotatedX(event: MotionEvent): Float {
        // Rotates the raw point by the negated rotation angle. At an angle of 90 degrees, cos is 0
        // and sin is -1, so x' = rawY and y' = -rawX.
        return event.rawX * cos(Math.toRadians(-listener!!.getRotationAngle().toDouble())).toFloat() - event.rawY * sin(Math.toRadians(-listener!!.getRotationAngle().toDouble())).toFloat()
    }

    private fun getRawRotatedY(event: MotionEvent): Float {
        return event.rawY * cos(Math.toRadians(-listener!!.getRotationAngle().toDouble())).toFloat() + event.rawX * sin(Math.toRadians(-listener!!.getRotationAngle().toDouble())).toFloat()
    }

    /**
     * Gets the position of the panel's centre.
     */
    fun getCentreToSave(): Point {
        // Uses the top-left position plus half the size; toInt truncates toward zero, so a centre
        // at 10.7 is saved as 10.
        return Point(
                (x + (width.toFloat() / 2)).toInt(),
                (y + (height.toFloat() / 2)).toInt())
    }

    fun isUnconnected(): Boolean {
        // True when every slot is null, which also covers an empty neighbour list.
        return neighbors.count { it == null } == neighbors.size
    }

    /**
     * Marks the panel and all connected panels as connected.
     */
    override fun markConnectedPanels() {
        // The flag is set before recursing, so a cycle of neighbours ends when the walk returns to
        // an already marked panel.
        isConnected = true

        //If my neighbour is not connected, mark my neighbour as connected.
        neighbors.forEach {
            if (it != null) {
                if (!it.isConnected) {
                    it.markConnectedPanels()
                }
            }
        }
    }

    override fun hide() {
        JalnerelLog.d(TAG, "Hiding panel")
        // Resets the scale to full first, so the shrink always runs the whole 200 ms from size 1
        // to 0.
        scaleX = 1.0F
        scaleY = 1.0F
        animate()
                .scaleX(0.0F)
                .scaleY(0.0F)
                .setDuration(ANIM_DURATION)
                .setStartDelay(panelId * ADD_DELAY)
                .start()
    }

    override fun show() {
        JalnerelLog.d(TAG, "Showing panel")
        // Starts from zero scale and grows to full size with no delay, the reverse of hide.
        scaleX = 0.0F
        scaleY = 0.0F
        animate()
                .scaleX(1.0F)
                .scaleY(1.0F)
                .setDuration(ANIM_DURATION)
                .setStartDelay(0)
                .start()
    }

    /**
     * Snaps this panel to the given side of randomPanel if that side is free,
     * picking a matching side and orientation for this panel.
     */
    fun canAddSnap(randomPanel: ArUlpBasePanel, randomSide: Int): Point? {
        // An occupied side returns null and leaves this panel's orientation unchanged. Otherwise
        // the orientation is set before canSnap runs and stays set even if canSnap returns null.
        if (randomPanel.neighbors[randomSide] == null) {
            val sideToSnapTo = convertSide(randomSide, randomPanel.panelType, randomPanel.orientation)
            setAppropriateOrientation(randomSide, randomPanel.panelType, randomPanel.orientation)
            return canSnap(randomPanel, randomSide, sideToSnapTo)
        }
        return null
    }

    /**
     * Same as 'canAddSnap' function but snaps using the given side of this panel
     * instead of a converted one.
     */
    fun canReleaseSnap(targetPanel: ArUlpBasePanel, otherSide: Int, mySide: Int): Point? {
        // Uses the caller's side for this panel, such as a pair from findClosestSide, instead of
        // converting it and picking one at random.
        if (targetPanel.neighbors[otherSide] == null) {
            setAppropriateOrientation(otherSide, targetPanel.panelType, targetPanel.orientation)
            return canSnap(targetPanel, otherSide, mySide)
        }
        return null
    }

    /**
     * Takes in the side of a panel and how it relates to another panel, then converts
     * that side to the appropriate side of this panel.
     */
    fun convertSide(otherSide: Int, otherType: PanelType, otherPanelOrientation: Int = 0): Int {
        // A fresh Random is made on each call; randomValue picks one of the two triangle indices
        // in each pair below.
        val random = Random()
        val randomValue = random.nextInt(2)

        if (otherType is PanelType.Hexagon && panelType is PanelType.Hexagon) {
            // For two hexagons, sides pair up as 0↔1, 2↔3 and 4↔5: side 2 gives 3 and side 5 gives
            // 4.
            return when (otherSide % 2) {
                0 -> otherSide + 1
                else -> otherSide - 1
            }
        } else if (otherType is PanelType.Hexagon && panelType is PanelType.Triangle) {
            // Triangle side indices come in pairs (0/1, 2/3, 4/5), and the random value chooses
            // within a pair; hexagon side 3, for example, gives 2 or 3.
            return when (otherSide) {
                0 -> when (randomValue) {
                    0 -> 0
                    else -> 1
                }
                1 -> when (randomValue) {
                    0 -> 0
                    else -> 1
                }
                2 -> when (randomValue) {
                    0 -> 4
                    else -> 5
                }
                3 -> when (randomValue) {
                    0 -> 2
                    else -> 3
                }
                4 -> when (randomValue) {
                    0 -> 2
                    else -> 3
                }
                5 -> when (randomValue) {
                    0 -> 4
                    else -> 5
                }
                else -> {
                    // An unknown hexagon side falls back to 0, as do the other else branches
                    // below.
                    0
                }
            }
        } else if (otherType is PanelType.Triangle && panelType is PanelType.Hexagon) {
            // Only the parity of orientation / 60 matters: 0 or 120 gives branch 0, while 60 or
            // 180 gives branch 1, since 60 / 60 = 1 is odd.
            when ((otherPanelOrientation / 60) % 2) {
                0 -> {
                    return when (otherSide) {
                        0, 1 -> 0
                        2, 3 -> 3
                        4, 5 -> 5
                        else -> 0
                    }
                }
                else -> {
                    return when (otherSide) {
                        0, 1 -> 1
                        2, 3 -> 4
                        4, 5 -> 2
                        else -> 0
                    }
                }
            }
        } else if (otherType is PanelType.Triangle && panelType is PanelType.Triangle) {
            // The two branches differ only in which pair, 2/3 or 4/5, answers other sides 2/3 and
            // 4/5.
            when ((otherPanelOrientation / 60) % 2) {
                0 -> {
                    return when (otherSide) {
                        0, 1 -> when (randomValue) {
                            0 -> 0
                            else -> 1
                        }
                        4, 5 -> when (randomValue) {
                            0 -> 2
                            else -> 3
                        }
                        2, 3 -> when (randomValue) {
                            0 -> 4
                            else -> 5
                        }
                        else -> 0
                    }
                }
                else -> {
                    return when (otherSide) {
                        0, 1 -> when (randomValue) {
                            0 -> 0
                            else -> 1
                        }
                        2, 3 -> when (randomValue) {
                            0 -> 4
                            else -> 5
                        }
                        4, 5 -> when (randomValue) {
                            0 -> 2
                            else -> 3
                        }
                        else -> 0
                    }
                }
            }
        } else if (otherType is PanelType.Hexagon && panelType is PanelType.SmallTriangle) {
            // A small triangle uses side indices 0 to 2; hexagon side 4 falls into else and gives
            // 0.
            return when (otherSide) {
                0 -> 2
                5 -> 1
                3 -> 0
                1 -> 2
                2 -> 1
                else -> 0
            }
        } else if (otherType is PanelType.SmallTriangle && panelType is PanelType.Hexagon) {
            // Only some small-triangle sides are listed per orientation; side 2 with an even
            // orientation gives 0.
            when ((otherPanelOrientation / 60) % 2) {
                0 -> {
                    return when (otherSide) {
                        0 -> 3
                        1 -> 5
                        else -> 0
                    }
                }
                else -> {
                    return when (otherSide) {
                        0 -> 4
                        1 -> 2
                        2 -> 1
                        else -> 0
                    }
                }
            }
        } else if (otherType is PanelType.SmallTriangle && panelType is PanelType.Triangle) {
            // Both orientation branches give the same pairs, so the other panel's orientation does
            // not change the result here.
            when ((otherPanelOrientation / 60) % 2) {
                0 -> {
                    return when (otherSide) {
                        0 -> when (randomValue) {
                            0 -> 4
                            else -> 5
                        }
                        1 -> when (randomValue) {
                            0 -> 2
                            else -> 3
                        }
                        2 -> when (randomValue) {
                            0 -> 0
                            else -> 1
                        }
                        else -> 0
                    }
                }
                else -> {
                    return when (otherSide) {
                        0 -> when (randomValue) {
                            0 -> 4
                            else -> 5
                        }
                        1 -> when (randomValue) {
                            0 -> 2
                            else -> 3
                        }
                        2 -> when (randomValue) {
                            0 -> 0
                            else -> 1
                        }
                        else -> 0
                    }
                }
            }
        } else if (otherType is PanelType.Triangle && panelType is PanelType.SmallTriangle) {
            // Both branches are identical: triangle sides 0/1 give 2, 2/3 give 1, and 4/5 fall to
            // 0.
            when ((otherPanelOrientation / 60) % 2) {
                0 -> {
                    return when (otherSide) {
                        0, 1 -> 2
                        2, 3 -> 1
                        else -> 0
                    }
                }
                else -> {
                    return when (otherSide) {
                        0, 1 -> 2
                        2, 3 -> 1
                        else -> 0
                    }
                }
            }
        } else if (otherType is PanelType.SmallTriangle && panelType is PanelType.SmallTriangle) {
            // Sides 0 and 1 swap and side 2 maps to itself, whatever the orientation.
            when ((otherPanelOrientation / 60) % 2) {
                0 -> {
                    return when (otherSide) {
                        0 -> 1
                        1 -> 0
                        2 -> 2
                        else -> 0
                    }
                }
                else -> {
                    return when (otherSide) {
                        0 -> 1
                        1 -> 0
                        2 -> 2
                        else -> 0
                    }
                }
            }
        }
        // A type pair that none of the branches match gives side 0.
        return 0
    }

    /**
     * Sets the panel's centre to the given dp position after the next layout pass.
     */
    fun setOrigin(originX: Float, originY: Float) {
        // Defers placement to the next global layout; the listener removes itself on its first
        // call, so the placement runs only once.
        val viewTreeObserver = viewTreeObserver
        if (viewTreeObserver.isAlive) {
            this@ArUlpBasePanel.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    this@ArUlpBasePanel.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    if (shouldSetAuroraLocation) {
                        // The given origin is in dp and is converted to pixels before being stored
                        // as the centre.
                        centre = Point(
                                Helpers.dpToPx(originX),
                                Helpers.dpToPx(originY))
                    }
                    JalnerelLog.d(TAG, "Added panel: " + x + ", " + y)
                    setDrawable()
                }
            })
        }
    }

    fun hasOpenSides(): Boolean {
        return neighbors.any { it == null }
    }

    override fun detachLightPanel() {
        // Detaches from neighbours first, then plays the staggered shrink.
        detachPanel()
        hide()
    }

    /**
     * Rotates triangle panels by sixty degrees.
     */
    fun rotatePanel() {
        // Orientation keeps growing past 360 (0, 60, 120, …); the snapping code reads only the
        // parity of orientation / 60.
        if (panelType is PanelType.Triangle || panelType is PanelType.SmallTriangle){
            orientation = orientation + 60
        }
    }

    /**
     * sets the appropriate orientation depending on the shape panel being added
     */
    fun setAppropriateOrientation(otherPanelSide: Int, otherPanelType: PanelType, otherPanelOrientation: Int = 0) {
        // Hexagons always get orientation 0, whatever they attach to.
        if (panelType is PanelType.Hexagon) {
            orientation = 0
        } else if (otherPanelType is PanelType.Hexagon && (panelType is PanelType.Triangle || panelType is PanelType.SmallTriangle)) {
            // Attached to hexagon sides 0, 3 or 5, a triangle gets 0; on any other side it gets
            // 60.
            when (otherPanelSide) {
                0, 3, 5 -> orientation = 0
                else -> orientation = 60
            }
        } else if ((otherPanelType is PanelType.Triangle || otherPanelType is PanelType.SmallTriangle) && (panelType is PanelType.Triangle || panelType is PanelType.SmallTriangle)) {
            // A triangle takes the opposite parity to the triangle it meets: a neighbour at 0 or
            // 120 gives 60, and one at 60 gives 0.
            when ((otherPanelOrientation / 60) % 2) {
                0 -> {
                    orientation = 60
                }
                else -> {
                    orientation = 0
                }
            }
        }
    }

    abstract fun setDrawable()

    abstract var centre: Point

    abstract val neighbors: List<ArUlpBasePanel?>

    abstract fun setNeighboursOnSnap(neighbours: Map<Int, Pair<Int, ArUlpBasePanel?>?>)

    abstract fun setNeighbor(neighbour: ArUlpBasePanel?, side: Int)

    abstract fun isNeighbour(otherPanel: ArUlpBasePanel, intentLocation: ArUlpBasePanel): Pair<Int, Int>?

    abstract val vertices: List<Point>

    abstract fun isTouchInPanel(event: MotionEvent, view: View): Boolean

    abstract fun panelButtonPressed()

    abstract fun detachPanel()

    abstract val sides: List<Point>

    /**
     * Returns the cross product of (x1, y1) - (x3, y3) and (x2, y2) - (x3, y3);
     * its sign tells on which side of the line through the first two points
     * the third point lies.
     */
    internal fun crossProduct(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float): Float {
        // For (0,0), (1,0) and (0,1) this gives 0·(−1) − 1·(−1) = 1; a zero result means the three
        // points are collinear.
        return (x1 - x3) * (y2 - y3) - (x2 - x3) * (y1 - y3)
    }

    abstract fun canSnap(otherPanel: ArUlpBasePanel, otherSide: Int, mySideIndex: Int): Point?

    /**
     * finds the closest pair of sides between two panels
     */
    abstract fun findClosestSide(otherPanel: ArUlpBasePanel): Pair<Int, Int>?

    interface AuroraPanelListener {
        fun panelMoved(panel: ArUlpBasePanel)
        fun panelReleased(panel: ArUlpBasePanel)
        fun panelButtonPressed(panel: ArUlpBasePanel)
        fun getRotationAngle(): Float
    }

    companion object {
        /**
         * Per-panel stagger, in milliseconds, that hide multiplies by panelId.
         */
        const val ADD_DELAY: Long = 10
        /**
         * Length of the hide and show scale animations, in milliseconds.
         */
        const val ANIM_DURATION: Long = 200
        private const val TAG = "ARULPBasePanel"
    }

    protected data class Vector(val dX: Int, val dY: Int)
}
