/*
 * A ConstraintLayout with an outer hue ring, an inner saturation/brightness disc and an overlay
 * image, letting the user pick a color by touch. Touches on ivOuterHSB become a centered angle and
 * radius. The DOWN event decides which ring the drag belongs to, and later MOVE and UP events in
 * that ring update the hue or the saturation and brightness. Each update is reported to the
 * listener, tints the inner disc and redraws the indicator bitmap. setColor works the other way,
 * turning a color into indicator positions. Both paths write hue, saturation, brightness and the
 * two indicator points, which drawColorIndicators reads.
 */
package me.jalnerel.jalnerel.colorpicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import me.jalnerel.jalnerel.colorpicker.UtilColorPicker.TouchTarget

class HSBColorPicker  @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnTouchListener {

    /**
     * Set through setColorPickerListener; until then publishHSBColor skips reporting rather than
     * reading the uninitialized lateinit.
     */
    private lateinit var colorPickerListener: ColorPickerListener

    /**
     * Hue in whole degrees: touches yield 0..359 and setColor truncates the HSV hue.
     */
    private var hue: Int = 0
    /**
     * Saturation and brightness are 0..1 fractions; these defaults give full saturation and full
     * brightness.
     */
    private var saturation = 1f
    private var brightness = 1f

    /**
     * Indicator centers in ivOverlay pixels; null means that indicator is not drawn.
     */
    private var pointOuterWheel: FloatArray? = null
    private var pointInnerWheel: FloatArray? = null


    private val paintOuterWheel = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 8f
    }

    /**
     * Ring chosen on ACTION_DOWN; MOVE and UP events act only while their point stays inside that
     * same ring.
     */
    private var currentTouchTarget = UtilColorPicker.TouchTarget.NOTHING

    init {
        val view = ConstraintLayout.inflate(context, R.layout.hsb_color_picker_layout, this)
        // Only the outer image listens, so every touch coordinate is relative to ivOuterHSB.
        view.findViewById<ImageView>(R.id.ivOuterHSB).setOnTouchListener(this)
    }

    fun setColorPickerListener(colorPickerListener: ColorPickerListener) {
        this.colorPickerListener = colorPickerListener
    }

    /**
     * Stored HSB state is replaced only when initialSet is true; otherwise the inner disc takes
     * the new color's hue while the indicators are placed from the existing state.
     */
    fun setColor(@ColorInt color: Int, initialSet: Boolean) {
        val newHsv = floatArrayOf(0f, 0f, 0f).also {
            Color.colorToHSV(color, it)
        }

        if(initialSet) {
            hue = newHsv[0].toInt()
            saturation = newHsv[1]
            brightness = newHsv[2]
        }

        // Deferring lets the overlay's width, which sizes the bitmap and indicator positions, be
        // read later than this call.
        post {
            findViewById<ImageView>(R.id.ivInnerHSB).setColorFilter(
                    Color.HSVToColor(floatArrayOf(newHsv[0], 1f, 1f)))
            setIndicatorLocations()
        }
    }

    /**
     * Returns true, consuming the gesture, whenever both view and event are non-null.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        v?.let { view ->
            event?.let { motionEvent ->
                val mappedXY = UtilColorPicker.mapXYOrigin(motionEvent.x.toInt(), motionEvent.y.toInt(), view.width, view.height)
                // angleRadius[0] is degrees counterclockwise from the right (0..359);
                // angleRadius[1] is the pixel distance from the center.
                val angleRadius = UtilColorPicker.calculateAngleRadius(mappedXY[0], mappedXY[1])

                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Keeps a scrolling parent from taking over the drag.
                        parent?.requestDisallowInterceptTouchEvent(true)
                        // A DOWN between the rings, e.g. radius 100..122 on a 400 px view, matches
                        // neither and leaves the target as it was.
                        if (UtilColorPicker.isOuterWheelTouched(angleRadius[1], view.width)) {
                            currentTouchTarget = UtilColorPicker.TouchTarget.OUTER_WHEEL
                        } else if (UtilColorPicker.isInnerWheelTouched(angleRadius[1], view.width)) {
                            currentTouchTarget = UtilColorPicker.TouchTarget.INNER_WHEEL
                        }
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                        parent?.requestDisallowInterceptTouchEvent(true)
                        if (currentTouchTarget == UtilColorPicker.TouchTarget.OUTER_WHEEL && UtilColorPicker.isOuterWheelTouched(angleRadius[1], view.width)) {
                            // Rotate so that the touch angle lines up with the hue wheel's zero
                            hue = (270 + angleRadius[0]) % 360
                            // E.g. touching the top gives angle 90, hue 0 and (630 - 0) % 360 =
                            // 270, which puts the indicator back at the top because screen y grows
                            // downward.
                            pointOuterWheel = UtilColorPicker.calculateOuterPositionFromAngle(
                                    (630 - hue).toFloat() % 360, findViewById<ImageView>(R.id.ivOverlay).width)
                            publishHSBColor()
                            // The inner disc shows the pure hue at full saturation and brightness,
                            // so only the hue ring changes its tint.
                            findViewById<ImageView>(R.id.ivInnerHSB).setColorFilter(
                                    Color.HSVToColor(floatArrayOf(hue.toFloat(), 1f, 1f)))
                            drawColorIndicators()
                        } else if (currentTouchTarget == UtilColorPicker.TouchTarget.INNER_WHEEL && UtilColorPicker.isInnerWheelTouched(angleRadius[1], view.width)) {
                            // Dividing by a quarter of the width scales the inner radius (width/4)
                            // to 1, so the touch becomes a point in the unit disc; the center maps
                            // to 0.5, 0.5.
                            val newSaturationBrightness = UtilColorPicker.mappingCircleToSquare(
                                    mappedXY[0] * 2.toDouble() / (0.5f * view.width),
                                    mappedXY[1] * 2.toDouble() / (0.5f * view.width)
                            )
                            // Horizontal position gives saturation and vertical position gives
                            // brightness, with the top brightest.
                            saturation = newSaturationBrightness[0].toFloat()
                            brightness = newSaturationBrightness[1].toFloat()
                            publishHSBColor()
                            // Raw touch coordinates are stored, so the indicator sits under the
                            // finger.
                            pointInnerWheel = floatArrayOf(motionEvent.x, motionEvent.y)
                            drawColorIndicators()
                        }
                    }
                }

                // The reset runs after the UP was handled above, so the final UP still applies its
                // value.
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    currentTouchTarget = UtilColorPicker.TouchTarget.NOTHING
                }
                return true
            }
        }
        return false
    }


    /**
     * Creates a new ARGB bitmap the size of ivOverlay on each call and draws both indicators on
     * it. Bitmap.createBitmap throws on a zero size, so this must run after ivOverlay is laid out.
     */
    private fun drawColorIndicators() {
        val ivOverlay: ImageView = findViewById(R.id.ivOverlay)
        val bitmap = Bitmap.createBitmap(ivOverlay.width, ivOverlay.height, Bitmap.Config.ARGB_8888).apply {
            // E.g. a 400 px overlay gives 400 * 0.39 / 8 = 19.5 px.
            val radius = ivOverlay.width.times(0.390f) / 8
            val canvas = Canvas(this)
            pointOuterWheel?.let {
                canvas.drawCircle(it[0], it[1], radius, paintOuterWheel)
            }
            pointInnerWheel?.let {
                // The inner indicator is filled with the current color and then outlined in white
                // like the hue indicator.
                val paintInnerWheel = Paint().apply {
                    style = Paint.Style.FILL
                    color = Color.HSVToColor(floatArrayOf(hue.toFloat(), saturation, brightness))
                }
                canvas.drawCircle(it[0], it[1], radius, paintInnerWheel)

                val paintInnerWheelIndicator = Paint().apply {
                    style = Paint.Style.STROKE
                    color = Color.WHITE
                    strokeWidth = 8f
                }
                canvas.drawCircle(it[0], it[1], radius, paintInnerWheelIndicator)
            }
        }
        findViewById<ImageView>(R.id.ivOverlay).setImageBitmap(bitmap)
    }


    /**
     * Places both indicators from the stored hue, saturation and brightness, then redraws them.
     */
    private fun setIndicatorLocations() {
        // Inverse of the rotation applied to the touch angle in onTouch
        val actualHue = (630 - hue).toFloat() % 360
        val overlay = findViewById<ImageView>(R.id.ivOverlay)
        pointOuterWheel = UtilColorPicker.calculateOuterPositionFromAngle(actualHue, overlay.width)
        // Saturation 0..1 becomes -1..1 from left to right, and brightness 1..0 becomes -1..1 from
        // top to bottom because screen y grows downward.
        val saturationOffset = UtilColorPicker.linearMap(
                saturation,
                0f, 1f, -1f, 1f)
        val brightnessOffset = UtilColorPicker.linearMap(
                brightness,
                0f, 1f, 1f, -1f)
        pointInnerWheel =
                UtilColorPicker.calculateInnerPositionFromTwoValues(saturationOffset, brightnessOffset, overlay.width)
        drawColorIndicators()
    }

    /**
     * Hue is sent as a float of the integer degrees.
     */
    private fun publishHSBColor() {
        if(::colorPickerListener.isInitialized){
            colorPickerListener.onHSBColor(hue.toFloat(), saturation, brightness)
        }

    }
}
