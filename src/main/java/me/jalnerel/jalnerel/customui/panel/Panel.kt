package me.jalnerel.jalnerel.customui.panel

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Aurora
import me.jalnerel.jalnerel.models.Light

/**
 * Panels inherit from this class.
 */
abstract class Panel
/**
 * Constructor
 *
 * @param context  app context
 * @param attrs    constructor stuff
 * @param defStyle constructor stuff
 */
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0) : RelativeLayout(context, attrs, defStyle, defStyleRes), View.OnTouchListener {

    //The PanelView which contains this panel
    var parentPanelView: PanelView? = null

    //The ImageView which contains the panels colour filter image
    lateinit var imageView: ImageView

    //Button spanning the entire panels
    var button: Button? = null

    //Whether or not this Panel is a border, default: false
    var isBorder = false
        set(border) {
            // Redraws as soon as the border flag changes.
            field = border
            setDrawable()
        }

    var wasTransparent: Boolean = false

    //Whether we are changing brightness with this panel
    var isChangingBrightness = false

    //The interface which allows us to communicate with the parent panel view/activity such as who has been touched, did long press happen, etc
    var listener: PanelListener? = null

    //The Aurora object/data which represents this Panel
    var aurora: Aurora? = null
        set(aurora) {
            // Assigning null is ignored and keeps the previous aurora. On replacement, setDrawable
            // runs before the new value is stored.
            aurora?.let {
                if (field != null) {
                    setDrawable() //don't do this on field initialization
                }
                field = it

                // The view is placed by its top-left corner: centre minus half the side length, in
                // dp. A centre x of 100 with side length 60 puts x at dpToPx(70).
                x = Helpers.dpToPx(it.centre.x - it.sideLength / 2).toFloat()
                y = Helpers.dpToPx(it.centre.y - it.sideLength / 2).toFloat()

                invalidate()
            }
        }

    var isTransparent: Boolean = false

    //Prevents panelButtonPressed from firing too quickly
    private var recentlyUpdated: Boolean = false

    // Long-press action. It only starts a brightness change if the finger has not been lifted
    // since the down (hasMoved is set on ACTION_UP), the parent is not painting, and no change is
    // already running.
    private val mLongPressed = object : Runnable {
        override fun run() {
            if (!hasMoved && parentPanelView != null && !parentPanelView!!.isPainting && !isChangingBrightness) {
                Log.i(TAG, "Long press!")
                isChangingBrightness = true
                // Clearing isPainting is what sends later ACTION_MOVE events into the brightness
                // branch rather than the painting branch.
                parentPanelView!!.isPainting = false
                aurora!!.brightness = 50f
                button!!.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)

                //panel long pressed
                listener?.panelBrightnessStarted(aurora!!)
            }
        }
    }

    /**
     * The current panel mode.
     */
    enum class PanelMode {
        DEFAULT_MODE, PAINT_MODE, CALIBRATE_MODE, POWER_SUPPLY_MODE, CLEAN_MODE, SET_UP_MODE
    }

    // The mode selects the touch handling in onTouch and, for white, the colour filter mode.
    var mode = PanelMode.DEFAULT_MODE

    /**
     * Constructor
     * @param parentPanelView The panel's parent in Android view hierarchy
     */
    constructor(parentPanelView: PanelView) : this(parentPanelView.context) {
        this.parentPanelView = parentPanelView
    }

    /**
     * Constructor
     * @param parentPanelView The panel's parent in Android view hierarchy
     * @param aurora Contains all the panel's properties
     */
    constructor(parentPanelView: PanelView, aurora: Aurora) : this(parentPanelView) {
        layoutParams = RelativeLayout.LayoutParams(Helpers.dpToPx(aurora.sideLength), Helpers.dpToPx(aurora.sideLength))

        /* Create our imageview that will contain the panel */
        imageView = ImageView(parentPanelView.context)
        imageView.layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(imageView)

        /*
        This non-clickable button receives the touch events and handles press and hold events.
        */
        val button = Button(parentPanelView.context)
        // The button only carries touch events to this listener. It is not clickable and has no
        // background, so it draws nothing.
        button.isClickable = false
        val params = RelativeLayout.LayoutParams(Helpers.dpToPx(aurora.sideLength), Helpers.dpToPx(aurora.sideLength))
        params.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE)
        button.layoutParams = params
        button.setOnTouchListener(this)
        button.background = null

        addView(button)
        this.button = button

        // This is the first assignment, so the setter positions the panel but skips setDrawable.
        this.aurora = aurora
    }

    fun setTransparent() {
        isTransparent = true
        setDrawable()
    }

    /**
     * Hides panel with scale animation
     */
    fun hide() {
        JalnerelLog.d(TAG, "hiding aurora")
        if (!isBorder) {
            // Borders are not animated. The scale only moves between 0.99 and 1, and the start is
            // staggered by panel index.
            val scaleX = ObjectAnimator.ofFloat(this, View.SCALE_X, 1f, .99f)
            scaleX.duration = ANIMATION_DURATION
            // With index 4 the start is delayed by 200 ms, so the 200 ms animation ends at 400 ms.
            scaleX.startDelay = ANIMATION_DELAY * aurora!!.index
            scaleX.start()

            val scaleY = ObjectAnimator.ofFloat(this, View.SCALE_Y, 1f, .99f)
            scaleY.duration = ANIMATION_DURATION
            scaleY.startDelay = ANIMATION_DELAY * aurora!!.index
            scaleY.start()
        }
    }

    /**
     * Shows panel with scale animation
     */
    fun show() {
        JalnerelLog.d(TAG, "showing aurora")
        if (!isBorder) {
            val scaleX = ObjectAnimator.ofFloat(this, View.SCALE_X, .99f, 1f)
            scaleX.duration = ANIMATION_DURATION
            scaleX.startDelay = ANIMATION_DELAY * aurora!!.index
            scaleX.start()

            val scaleY = ObjectAnimator.ofFloat(this, View.SCALE_Y, .99f, 1f)
            scaleY.duration = ANIMATION_DURATION
            scaleY.startDelay = ANIMATION_DELAY * aurora!!.index
            scaleY.start()

        }
    }

    /**
     * @return String representation of panel's current animation data
     */
    open fun animationData(): String {
        return aurora!!.animationData()
    }

    /**
     * Checks if given point is inside the panel's view
     * @param event Android motion event that contains screen coordinates
     * @param view Contains view top left coordinates
     * @return True if/if not touch is in view
     */
    abstract fun isTouchInView(event: MotionEvent, view: View): Boolean

    /**
     * Resets the drawable colour filer and shape stroke
     */
    abstract fun setDrawable()

    /**
     * Sets whether panel is selected, which affects white panel colour and shape stroke
     * @param selected True if/if not the panel is selected
     */
    abstract override fun setSelected(selected: Boolean)

    /**
     * Tells the panel what to do when it is touched. Events are handled differently depending on the current PanelMode.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Controllers and apex kites never take touches directly. Returning false leaves the event
        // unconsumed. Kites are pressed only through their apex hex.
        if (this is UlpPanel) {
            if (this.ulp.shapeType == Light.ShapeType.ULP_CONTROLLER ||
                    this.ulp.shapeType == Light.ShapeType.APEX_KITE) {
                return false
            }
        }

        // onTouch requires aurora to be set.
        if (aurora!!.isRhythm ||
                mode == PanelMode.POWER_SUPPLY_MODE ||
                this is LinesPuckPanel) {
            //Ignoring touch for: rhythm, power supply mode, line pucks

            return false
        } else if (mode == PanelMode.PAINT_MODE || mode == PanelMode.CALIBRATE_MODE) {
            // Touch position from rawX/rawY and the listener's rotationAngle. At angle 0, xOffset
            // equals rawX and yOffset equals rawY. Both modes here require listener to be set.
            val xOffset = event.rawX * Math.cos(Math.toRadians((-listener!!.rotationAngle).toDouble())).toFloat() - event.rawY * Math.sin(Math.toRadians((-listener!!.rotationAngle).toDouble())).toFloat()
            val yOffset = event.rawY * Math.cos(Math.toRadians((-listener!!.rotationAngle).toDouble())).toFloat() + event.rawX * Math.sin(Math.toRadians((-listener!!.rotationAngle).toDouble())).toFloat()
            // Vertical drag distance from the finger-down point, clamped to plus or minus 50 dp.
            // If dpToPx(50f) is 150, the finger at its starting point gives 0, a 150 px drag down
            // or more gives -150, and a 150 px drag up or more gives 150.
            val clampedOffset = Helpers.clamp((originalBrightnessY - yOffset), -Helpers.dpToPx(50f).toFloat(), Helpers.dpToPx(50f).toFloat())

            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    Log.d(TAG, "finger down")

                    // Reset on every down so a long-press posted now can fire. ACTION_UP sets it
                    // again to disarm any late run.
                    hasMoved = false

                    if (!parentPanelView!!.isPainting) {
                        originalBrightnessX = xOffset
                        originalBrightnessY = yOffset

                        // Scheduled before the in-view check; a down outside this panel's outline
                        // is not consumed, so it removes this post again before returning.
                        handler.postDelayed(mLongPressed, 1200)
                    }

                    if (isTouchInView(event, v) && !isBorder) {
                        if (this is UlpPanel && (this.ulp.shapeType == Light.ShapeType.ULP_BIG_TRIANGLE ||
                                        this.ulp.shapeType == Light.ShapeType.ULP_SMALL_TRIANGLE)) {
                            if (!isTouchInTriangle(event, v)) {
                                parentPanelView!!.isTouchOutsideCurrentPanel = true
                                handler.removeCallbacks(mLongPressed)
                                return false
                            }
                        }

                        if (this is UlpPanel) {
                            val ulpPanel = this
                            if (ulpPanel.ulp.shapeType == Light.ShapeType.ULP_HEX) {
                                if (!isTouchInShape(event, v)) {
                                    parentPanelView!!.isTouchOutsideCurrentPanel = true
                                    handler.removeCallbacks(mLongPressed)
                                    return false
                                }
                            }
                        }

                        if (!parentPanelView!!.isPainting) {
                            originalBrightnessX = xOffset
                            originalBrightnessY = yOffset

                            handler.postDelayed(mLongPressed, 700)
                        }

                        // Throttle: at most one press is dispatched per panel every 180 ms. The
                        // no-argument Handler posts the reset onto the looper of the thread
                        // handling the touch.
                        if (!recentlyUpdated) {
                            val ulpPanel = this as? UlpPanel
                            // Apex hex panels are never pressed themselves. The touch goes to the
                            // kite at the ordinal of the touched apex point. A null kite means
                            // nothing is pressed.
                            if (ulpPanel != null && ulpPanel.ulp.shapeType == Light.ShapeType.APEX_HEX) {
                                val apexTouchPoint = ulpPanel.isTouchInApex(event, v)
                                val apexKite = ulpPanel.apexKites[apexTouchPoint.ordinal]
                                apexKite?.panelButtonPressed(event, v)
                            } else {
                                panelButtonPressed(event, v)
                            }
                            recentlyUpdated = true

                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    recentlyUpdated = false
                                }
                            }, 180)
                        }

                        // When the previous touch had left this panel, a down back inside it
                        // clears that flag and resumes painting.
                        if (parentPanelView!!.isTouchOutsideCurrentPanel) {
                            parentPanelView!!.isTouchOutsideCurrentPanel = false
                            parentPanelView!!.isPainting = true
                            Log.d(TAG, "touch outside")
                        }

                        return true
                    } else {
                        // A down outside the panel is not consumed and marks the parent so a later
                        // down inside can resume painting.
                        parentPanelView!!.isTouchOutsideCurrentPanel = true
                        handler.removeCallbacks(mLongPressed)
                        return false
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (listener != null && isChangingBrightness && !parentPanelView!!.isPainting) {
                        // Maps the clamped offset onto 0..100. With 50 dp as 150 px, an offset of
                        // 150 gives 100, 0 gives 50 and -150 gives 0.
                        aurora!!.brightness = 100 * ((Helpers.dpToPx(50f)) + clampedOffset) / (Helpers.dpToPx(50f) * 2).toFloat()

                        //panel brightness changed
                        listener?.panelBrightnessChanged(aurora!!)

                        JalnerelLog.d(TAG, "Changed brightness!! " + aurora!!.brightness + " with offset " + clampedOffset)
                        JalnerelLog.d(TAG, "Changed brightness y " + originalBrightnessY + " and offset " + event.y + " and raw " + yOffset)
                        setBrightness()

                        return true
                    } else {
                        if (isTouchInView(event, v)) {
                            if (this is UlpPanel &&
                                    (this.ulp.shapeType == Light.ShapeType.ULP_BIG_TRIANGLE ||
                                            this.ulp.shapeType == Light.ShapeType.ULP_SMALL_TRIANGLE) &&
                                    !this.isTouchInTriangle(event, v)) {
                                parentPanelView!!.isTouchOutsideCurrentPanel = true
                                return false
                            }

                            if (!recentlyUpdated) {
                                val ulpPanel = this as? UlpPanel
                                if (ulpPanel != null && ulpPanel.ulp.shapeType == Light.ShapeType.APEX_HEX) {
                                    val apexTouchPoint = ulpPanel.isTouchInApex(event, v)
                                    val apexKite = ulpPanel.apexKites[apexTouchPoint.ordinal]
                                    apexKite?.panelButtonPressed(event, v)
                                } else {
                                    panelButtonPressed(event, v)
                                }
                                recentlyUpdated = true

                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        recentlyUpdated = false
                                    }
                                }, 180)
                            }

                            return true
                        } else {
                            parentPanelView!!.isTouchOutsideCurrentPanel = true
                            // Moving off the panel still consumes the event, so the gesture keeps
                            // being delivered here.
                            return true
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Removes every pending post of mLongPressed, so both the 1200 ms and 700 ms
                    // checks scheduled on the down are cancelled.
                    handler.removeCallbacks(mLongPressed)

                    Log.d(TAG, "Going up")

                    //panel brightness finished
                    listener?.panelBrightnessFinished(aurora!!)

                    isChangingBrightness = false
                    parentPanelView!!.isPainting = false

                    hasMoved = true
                    return true
                }
                else -> return true
            }
        } else if (mode == PanelMode.CLEAN_MODE) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    if (isTouchInView(event, v) && !isBorder) {
                        if (this is UlpPanel && (this.ulp.shapeType == Light.ShapeType.ULP_BIG_TRIANGLE ||
                                        this.ulp.shapeType == Light.ShapeType.ULP_SMALL_TRIANGLE)) {
                            if (!isTouchInTriangle(event, v)) {
                                parentPanelView!!.isTouchOutsideCurrentPanel = true
                                return false
                            }
                        }

                        if (this is UlpPanel) {
                            val ulpPanel = this
                            if (ulpPanel.ulp.shapeType == Light.ShapeType.ULP_HEX) {
                                if (!isTouchInShape(event, v)) {
                                    parentPanelView!!.isTouchOutsideCurrentPanel = true
                                    return false
                                }
                            }
                        }

                        if (!recentlyUpdated) {
                            val ulpPanel = this as? UlpPanel
                            if (ulpPanel != null && ulpPanel.ulp.shapeType == Light.ShapeType.APEX_HEX) {
                                val apexTouchPoint = ulpPanel.isTouchInApex(event, v)
                                val apexKite = ulpPanel.apexKites[apexTouchPoint.ordinal]
                                apexKite?.panelButtonPressed(event, v)
                            } else {
                                panelButtonPressed(event, v)
                            }
                            recentlyUpdated = true

                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    recentlyUpdated = false
                                }
                            }, 180)
                        }

                        // Unlike paint mode, clean mode clears the flag but does not consume this
                        // down.
                        if (parentPanelView!!.isTouchOutsideCurrentPanel) {
                            parentPanelView!!.isTouchOutsideCurrentPanel = false
                            return false
                        }

                        return true
                    } else {
                        parentPanelView!!.isTouchOutsideCurrentPanel = true
                        return false
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isTouchInView(event, v)) {
                        if (isTouchInView(event, v)) {
                            if (this is UlpPanel && (this.ulp.shapeType == Light.ShapeType.ULP_BIG_TRIANGLE ||
                                            this.ulp.shapeType == Light.ShapeType.ULP_SMALL_TRIANGLE)) {
                                if (!isTouchInTriangle(event, v)) {
                                    parentPanelView!!.isTouchOutsideCurrentPanel = true
                                    return false
                                }
                            }

                            if (!recentlyUpdated) {
                                val ulpPanel = this as? UlpPanel
                                if (ulpPanel != null && ulpPanel.ulp.shapeType == Light.ShapeType.APEX_HEX) {
                                    val apexTouchPoint = ulpPanel.isTouchInApex(event, v)
                                    val apexKite = ulpPanel.apexKites[apexTouchPoint.ordinal]
                                    apexKite?.panelButtonPressed(event, v)
                                } else {
                                    panelButtonPressed(event, v)
                                }
                                recentlyUpdated = true

                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        recentlyUpdated = false
                                    }
                                }, 180)
                            }

                            return true
                        } else {
                            parentPanelView!!.isTouchOutsideCurrentPanel = true
                            return true
                        }
                    } else {
                        parentPanelView!!.isTouchOutsideCurrentPanel = true
                        return true
                    }
                }
                else -> return false
            }
        } else {
            // Default and set-up modes consume touches and do nothing with them.
            return true
        }
    }

    // -1 until a finger-down arrives while the parent is not painting.
    private var originalBrightnessX = -1f
    private var originalBrightnessY = -1f

    private var hasMoved = false

    // Brightness 0 maps to alpha 0.1. Any other value maps to 0.35 + 0.65 * brightness / 100, so
    // 50 gives 0.675 and 100 gives 1.0. This leaves a visible gap between off and the dimmest lit
    // level.
    private fun setBrightness() {
        if (!isBorder && !aurora!!.isRhythm) {
            if (aurora!!.brightness == 0F) {
                imageView.alpha = .1f
            } else {
                imageView.alpha = .35f + (.65f * aurora!!.brightness / 100)
            }
        }
    }

    // The shape is checked again here because forwarded apex presses and move events may carry
    // points outside the triangle or hex outline.
    fun panelButtonPressed(event: MotionEvent, view: View) {
        if (this is UlpPanel) {
            when (this.ulp.shapeType) {
                Light.ShapeType.ULP_HEX ->
                    if (!isTouchInShape(event, view)) {
                        return
                    }
                Light.ShapeType.ULP_BIG_TRIANGLE, Light.ShapeType.ULP_SMALL_TRIANGLE ->
                    if (!isTouchInTriangle(event, view)) {
                        return
                    }
                else -> {
                }
            }
        }

        // Borders and rhythm panels never notify the listener. A press marks the parent view as
        // painting.
        if (!isBorder && !aurora!!.isRhythm && listener != null) {
            parentPanelView!!.isPainting = true
            listener?.panelButtonPressed(this)
        }
    }

    var color: Int
        get() = aurora!!.colour
        set(color) {

            //Apex hex panels, and line pucks outside power supply mode, are not coloured
            if (this is UlpPanel && this.ulp.shapeType == Light.ShapeType.APEX_HEX ||
                    this is LinesPuckPanel && mode != PanelMode.POWER_SUPPLY_MODE) {
                return
            }

            aurora?.colour = color
            if (this is UlpPanel) {
                if (this.ulp.shapeType == Light.ShapeType.APEX_KITE) {
                    // Kite opacity follows the colour's HSV value. A colour with value 0.5 gives
                    // imageAlpha 127.
                    val hsv = FloatArray(3)
                    Color.colorToHSV(color, hsv)

                    val percent = hsv[2]

                    imageView.imageAlpha = (255 * percent).toInt()

                    imageView.setColorFilter(color)
                    setDrawable()
                } else {
                    imageView.setColorFilter(aurora!!.colour,
                            if (aurora != null) {
                                // White is multiplied over the panel image except in calibrate
                                // mode. All other colours replace it with SRC_IN.
                                if (aurora!!.colour == Color.WHITE && mode != PanelMode.CALIBRATE_MODE) {
                                    PorterDuff.Mode.MULTIPLY
                                } else {
                                    PorterDuff.Mode.SRC_IN
                                }
                            } else {
                                PorterDuff.Mode.SRC_IN
                            }
                    )

                    if (aurora != null) {
                        // A new colour resets brightness to 100, so setBrightness then restores
                        // full alpha.
                        aurora!!.brightness = 100f
                    }

                    setBrightness()
                }
            } else if (aurora != null && !aurora!!.isRhythm) {
                imageView.setColorFilter(aurora!!.colour, PorterDuff.Mode.MULTIPLY)

                if (aurora != null) {
                    aurora!!.brightness = 100f
                }

                setBrightness()

                invalidate()
            }

            // Colouring a transparent panel makes it opaque again and records that it used to be
            // transparent.
            if (isTransparent) {
                wasTransparent = true
                isTransparent = false
                setDrawable()
            }
        }

    //Interface to exchange panel data with parent activities
    interface PanelListener {

        /**
         * The current rotation of the canvas that the panels are drawn on.
         */
        val rotationAngle: Float

        /**
         * Called when a panel has been pressed.
         *
         * @param panel The panel that has been pressed
         */
        fun panelButtonPressed(panel: Panel)

        /**
         * Called when we perform a brightness change action from a long press.
         */
        fun panelBrightnessStarted(aurora: Aurora)

        /**
         * Called when the brightness changes during a brightness change action from a long press.
         */
        fun panelBrightnessChanged(aurora: Aurora)

        /**
         * Called when a previously started panel brightness change from a long press has finished.
         */
        fun panelBrightnessFinished(aurora: Aurora)

    }

    companion object {

        private const val TAG = "Panel"

        const val TAP_MOVE_TOLERANCE: Long = 10

        /**
         * The full show/hide time for panel index n is ANIMATION_DELAY * n + ANIMATION_DURATION.
         */
        const val ANIMATION_DURATION: Long = 200 // how many milliseconds will the show/hide animation last for
        const val ANIMATION_DELAY: Long = 50 // the delay difference between each panel's show/hide animation
    }
}
