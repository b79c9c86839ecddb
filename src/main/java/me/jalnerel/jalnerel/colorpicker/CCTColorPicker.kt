/*
 * Hosts a colour-temperature picker: touches on the outer ring pick a temperature from the touch
 * angle, and touches on the inner disc pick a brightness from the vertical position. Both paths
 * update the shared hue, saturation, brightness and minMaxMeanTemperature state, report it through
 * ColorPickerListener, and redraw indicator circles onto a bitmap in the overlay ImageView.
 * isElement must run before any call that reads minMaxMeanTemperature, and setCircadianSetting
 * must run before setColorPickerListener, because each value is read only at that point. Indicator
 * placement and redraws are queued with post and read ImageView widths when they run.
 */
package me.jalnerel.jalnerel.colorpicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.colorpicker.UtilColorPicker.Companion.calculateAngleRadius
import me.jalnerel.jalnerel.colorpicker.UtilColorPicker.Companion.calculateInnerPositionFromLinearValue
import me.jalnerel.jalnerel.colorpicker.UtilColorPicker.Companion.calculateOuterPositionFromAngle
import me.jalnerel.jalnerel.colorpicker.UtilColorPicker.Companion.isInnerWheelTouched
import me.jalnerel.jalnerel.colorpicker.UtilColorPicker.Companion.isOuterWheelTouched
import me.jalnerel.jalnerel.colorpicker.UtilColorPicker.Companion.linearMap
import me.jalnerel.jalnerel.colorpicker.UtilColorPicker.Companion.mapXYOrigin
import me.jalnerel.jalnerel.colorpicker.UtilColorPicker.TouchTarget
import me.jalnerel.jalnerel.colorpicker.models.Temperature
import me.jalnerel.jalnerel.tempToHSV

/**
 * Touches reach the picker through its own ivOuterCCT child. JvmOverloads lets it be built from
 * XML with or without a style.
 */
class CCTColorPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnTouchListener {
    companion object {
        const val TAG = "CCTColorPicker"
        const val CCT_HUE_COOL = 221
        const val CCT_HUE_WARM = 35
        const val CCT_SAT_COOL_MAX = 29f
        const val CCT_SAT_WARM_MAX = 53.7f
    }

    /**
     * Lateinit, so isElement must assign it before it is read. After that, only the mean changes;
     * min and max are carried over from whichever Temperature is passed in.
     */
    private lateinit var minMaxMeanTemperature: Temperature
    /**
     * Midpoint of the range chosen in isElement; touch angles 0 and 180 on the outer ring both map
     * to it.
     */
    private var defaultMeanTemperature: Float = 0f
    private var hue: Int = 0
    private var saturation: Float = 1.0f
    /**
     * The wheel that received ACTION_DOWN. MOVE and UP events update only that wheel, and UP
     * resets it to NOTHING.
     */
    private var currentTouchTarget: UtilColorPicker.TouchTarget = UtilColorPicker.TouchTarget.NOTHING

    /**
     * Gates the posted redraw in setIndicatorLocations and the one-time publish in
     * drawColorIndicators; direct redraws from touches ignore it.
     */
    private var viewEnabled = false
    /**
     * When true, the inner brightness disc ignores touches and its indicator is not drawn.
     */
    private var circadianSetting = false
    /**
     * Cleared after the first publish triggered by a redraw, so that publish happens at most once.
     */
    private var initialLoad = true
    /**
     * X of the last inner-disc touch; 0 means there was none, and setIndicatorLocations then
     * centres it.
     */
    private var innerBrightnessX: Float = 0f

    var brightness = 1.0f
    private lateinit var colorPickerListener: ColorPickerListener

    //Draw circles over the hue/brightness ivs
    private var pointOuterWheel: FloatArray? = null
    /**
     * Null until set; drawColorIndicators skips a null point.
     */
    private var pointInnerWheel: FloatArray? = null

    init {
        // Only ivOuterCCT receives touches, so the ring and the inner disc are both hit-tested by
        // radius in its coordinates.
        val view = inflate(context, R.layout.cct_color_picker_layout, this)
        view.findViewById<ImageView>(R.id.ivOuterCCT).setOnTouchListener(this)
    }

    fun getViewEnabled(): Boolean {
        return viewEnabled
    }

    fun setViewEnabled(viewEnabled: Boolean) {
        this.viewEnabled = viewEnabled
    }

    fun getCircadianSetting(): Boolean {
        return circadianSetting
    }

    fun setCircadianSetting(circadianSetting: Boolean) {
        this.circadianSetting = circadianSetting
    }

    fun setColorPickerListener(colorPickerListener: ColorPickerListener) {
        this.colorPickerListener = colorPickerListener

        // circadianSetting is read only here, so it must be set first for the brightness disc to
        // be hidden and brightness pinned to 1.
        if (circadianSetting) {
            brightness = 1f
            findViewById<ImageView>(R.id.ivInnerBrightness).visibility = View.GONE
        }
    }

    fun isElement(isElement: Boolean?) {
        if (isElement == true) {
            // The default mean is the midpoint of the range: (1500 + 4000) / 2 = 2750 here, and
            // (2128 + 6535) / 2 = 4331.5 below.
            defaultMeanTemperature = 2750f
            minMaxMeanTemperature = Temperature(1500f, 4000f, 2750f)
        } else {
            defaultMeanTemperature = 4331.5f
            minMaxMeanTemperature = Temperature(2128f, 6535f, 4331.5f)
        }
    }

    fun setColorAndTemperature(color: Int?, temperature: Temperature, set: Boolean) {
        val hsb: FloatArray = if (color != null) {
            val colorHsv = FloatArray(3)
            Color.colorToHSV(color, colorHsv)
            colorHsv
        } else {
            temperature.mean.toInt().tempToHSV()
        }

        // hue and saturation are replaced once the posted calculateCCTHueSaturation runs;
        // brightness is kept.
        if (set) {
            hue = hsb[0].toInt()
            saturation = hsb[1]
            brightness = hsb[2]

            // A mean of 0 resets the stored mean to the default. Otherwise, a stored mean of
            // exactly 1 takes the passed mean. Any other stored mean is kept, and the angle below
            // comes from the stored mean, not the passed one.
            if (temperature.mean == 0f) {
                minMaxMeanTemperature = Temperature(
                    minMaxMeanTemperature.min,
                    minMaxMeanTemperature.max,
                    defaultMeanTemperature
                )
            } else if (minMaxMeanTemperature.mean == 1f) {
                minMaxMeanTemperature = Temperature(
                    minMaxMeanTemperature.min,
                    minMaxMeanTemperature.max,
                    temperature.mean
                )
            }
            post {
                // The passed temperature supplies only the min and max bounds, both for the angle
                // and for the new stored value.
                calculateCCTHueSaturation(temperature, calculateAngleFromTemp(temperature))
            }
        }
    }

    fun simulateTouchOnWheelForInit() {
        // Runs at the first global layout, when ivOuterCCT has a size, and then removes itself.
        findViewById<ImageView>(R.id.ivOuterCCT).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true)
                    }

                    val rect = Rect()
                    findViewById<ImageView>(R.id.ivOuterCCT).getGlobalVisibleRect(rect)
                    // Fakes an inner-disc touch at the centre with fromUser false. For a 400 x 400
                    // rect, y is 200, so brightness is 0.5 - 200 / 200 + 1 = 0.5.
                    // colorPickerListener must already be set, because onTouchInnerWheel calls it
                    // directly.
                    onTouchInnerWheel(
                        findViewById(R.id.ivOuterCCT),
                        (rect.width() / 2).toFloat(),
                        (rect.height() / 2).toFloat()
                    )
                    currentTouchTarget = UtilColorPicker.TouchTarget.NOTHING

                    findViewById<ImageView>(R.id.ivOuterCCT).viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                }
            })
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (v == null || event == null) {
            return false
        }

        // Moves the origin to the view centre. In angleRadius, index 0 is used as the angle and
        // index 1 as the radius, and the radius decides which wheel was hit.
        val mappedCenterPoint = mapXYOrigin(
            event.x.toInt(),
            event.y.toInt(), v.width, v.height
        )
        val angleRadius = calculateAngleRadius(mappedCenterPoint[0], mappedCenterPoint[1])
        when (event.action) {
            // The outer ring wins if both tests pass; in circadian mode the inner disc cannot
            // become the target.
            MotionEvent.ACTION_DOWN -> {
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true)
                }

                if (isOuterWheelTouched(angleRadius[1], v.width)) {
                    currentTouchTarget = UtilColorPicker.TouchTarget.OUTER_WHEEL
                } else if (isInnerWheelTouched(
                        angleRadius[1],
                        v.width
                    ) && !circadianSetting
                ) {
                    currentTouchTarget = UtilColorPicker.TouchTarget.INNER_WHEEL
                }
            }
            // Updates happen only while the finger stays on the wheel the gesture started on.
            // Sliding off pauses updates without changing the target.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {

                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true)
                }

                val outerWheelTouched =
                    currentTouchTarget == UtilColorPicker.TouchTarget.OUTER_WHEEL && isOuterWheelTouched(
                        angleRadius[1],
                        v.width
                    )
                val innerWheelTouched =
                    currentTouchTarget == UtilColorPicker.TouchTarget.INNER_WHEEL && isInnerWheelTouched(
                        angleRadius[1],
                        v.width
                    ) && !circadianSetting

                if (outerWheelTouched) {
                    // Choosing a temperature resets the brightness disc to its default image with
                    // no tint.
                    findViewById<ImageView>(R.id.ivInnerBrightness).setImageResource(R.drawable.oval_default)
                    // Recomputes the mean, hue and saturation synchronously, so publishCCTColor
                    // below sends the new values.
                    calculateCCTHueSaturation(minMaxMeanTemperature, angleRadius[0])
                    publishCCTColor()
                    // The inner CCT image is tinted with the new hue and saturation at full value,
                    // independent of brightness.
                    findViewById<ImageView>(R.id.ivInnerCCT)
                        .setColorFilter(
                            Color.HSVToColor(
                                floatArrayOf(hue.toFloat(), saturation, 1.0f)
                            )
                        )

                    findViewById<ImageView>(R.id.ivInnerBrightness).setColorFilter(null)
                    // Draws at the raw finger point at once. The posted setIndicatorLocations
                    // later replaces it with the position computed from the temperature.
                    pointOuterWheel = floatArrayOf(event.x, event.y)
                    drawColorIndicators()
                } else if (innerWheelTouched) {
                    onTouchInnerWheel(v, event.x, event.y, true)
                }

                if (event.action == MotionEvent.ACTION_UP) {
                    currentTouchTarget = UtilColorPicker.TouchTarget.NOTHING
                }
            }
        }
        // Always consumes the event so the view keeps receiving MOVE and UP.
        return true
    }

    private fun onTouchInnerWheel(view: View, x: Float, y: Float, fromUser: Boolean = false) {
        // Kept so setIndicatorLocations can reuse this x when it rebuilds the inner point.
        innerBrightnessX = x
        // Linear in y: 1.5 at y = 0, 1 at a quarter of the width and 0 at three quarters. For
        // example, with width 400 and y 100, 0.5 - 100 / 200 + 1 = 1.0.
        brightness = 0.5f - (y / (view.width * 0.5f)) + 1
        colorPickerListener.onBrightnessChanged(brightness, fromUser)
        publishCCTColor()
        pointInnerWheel = floatArrayOf(x, y)
        drawColorIndicators()
    }

    /**
     * Converts the stored mean, not the parameter's; the parameter supplies only min and max.
     * Below default, the angle runs 0..90 as the mean falls to min; above it, 180..270 as the mean
     * rises to max. Element example: mean 2125 gives 90 * 625 / 1250 = 45, and 3375 gives 45 + 180
     * = 225. toInt truncates the result, and a mean less than 1 below default or max falls through
     * to 0.
     */
    private fun calculateAngleFromTemp(minMaxMeanTemperature: Temperature): Int {
        return (if (this.minMaxMeanTemperature.mean >= minMaxMeanTemperature.min && this.minMaxMeanTemperature.mean <= defaultMeanTemperature - 1) {
            90 * (kotlin.math.abs(defaultMeanTemperature - this.minMaxMeanTemperature.mean) / (defaultMeanTemperature - minMaxMeanTemperature.min))
        } else if (this.minMaxMeanTemperature.mean >= defaultMeanTemperature && this.minMaxMeanTemperature.mean <= minMaxMeanTemperature.max - 1) {
            90 * (kotlin.math.abs(defaultMeanTemperature - this.minMaxMeanTemperature.mean) / (minMaxMeanTemperature.max - defaultMeanTemperature)) + 180
        } else if (this.minMaxMeanTemperature.mean == defaultMeanTemperature) {
            0
        } else if (this.minMaxMeanTemperature.mean == minMaxMeanTemperature.max) {
            270
        } else if (this.minMaxMeanTemperature.mean == minMaxMeanTemperature.min) {
            90
        } else {
            0
        }).toInt()
    }

    /**
     * Inverse of calculateAngleFromTemp: 0 and 180 map to default, 90 to min and 270 to max, and
     * 91..180 and 271..359 mirror the quarter before them. Element example: angle 45 gives 2750 -
     * 45 * 1250 / 90 = 2125, and 225 gives 2750 + 45 * 1250 / 90 = 3375.
     */
    private fun calculateCCTHueSaturation(
        minMaxMeanTemperature: Temperature,
        currentAngle: Int
    ) {
        val oldMin = minMaxMeanTemperature.min
        val oldMax = minMaxMeanTemperature.max
        val newTemp = when (currentAngle) {
            in 0..90 -> {
                defaultMeanTemperature - currentAngle * (defaultMeanTemperature - minMaxMeanTemperature.min) / 90f
            }
            in 91..180 -> {
                defaultMeanTemperature - (180 - currentAngle).toFloat() * (defaultMeanTemperature - minMaxMeanTemperature.min) / 90f
            }
            in 181..270 -> {
                defaultMeanTemperature + (currentAngle - 180).toFloat() * (minMaxMeanTemperature.max - defaultMeanTemperature) / 90f
            }
            else -> {
                defaultMeanTemperature + (360 - currentAngle).toFloat() * (minMaxMeanTemperature.max - defaultMeanTemperature) / 90f
            }
        }

        // min and max come from the passed Temperature, so passing a different range replaces the
        // stored one.
        this.minMaxMeanTemperature = Temperature(oldMin, oldMax, newTemp)
        JalnerelLog.d(TAG, "Current Angle: $currentAngle")

        val temperatureHsv = FloatArray(3)
        // Only hue and saturation are taken from the temperature colour; brightness stays under
        // the inner disc's control.
        Color.colorToHSV(Helpers.colorFromTemperature(this.minMaxMeanTemperature.mean), temperatureHsv)
        hue = temperatureHsv[0].toInt()
        saturation = temperatureHsv[1]

        post {

            //Calculate and set the indicator locations
            setIndicatorLocations(currentAngle)
        }
    }

    /**
     * Does nothing until a listener is set. Sends the temperature before the HSB triple.
     */
    private fun publishCCTColor() {
        if (this::colorPickerListener.isInitialized) {
            colorPickerListener.onTempValue(minMaxMeanTemperature)
            colorPickerListener.onHSBColor(hue.toFloat(), saturation, brightness)
        }
    }

    private fun drawColorIndicators() {
        val imageView = findViewById<ImageView>(R.id.ivOverlayCCT)
        // Creates a new bitmap on each call, sized to the overlay. Bitmap.createBitmap throws for
        // a zero width or height, so the overlay must already be laid out.
        val bitmap = Bitmap.createBitmap(imageView.width, imageView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Indicator radius, e.g. 400 * 0.39 / 8 = 19.5 px for a 400 px overlay.
        val radius = imageView.width * 0.39f / 8

        pointOuterWheel?.let {
            canvas.drawCircle(it[0], it[1], radius, Paint().apply {
                style = Paint.Style.STROKE
                color = ContextCompat.getColor(context, R.color.paletteGray200)
                strokeWidth = 8f
            })

        }

        // The inner indicator is a fill in the current HSB colour under a white ring; both are
        // left out in circadian mode.
        pointInnerWheel?.let {
            if (!circadianSetting) {
                canvas.drawCircle(it[0], it[1], radius, Paint().apply {
                    style = Paint.Style.FILL
                    color = Color.HSVToColor(floatArrayOf(hue.toFloat(), saturation, brightness))
                })
            }

            if (!circadianSetting) {
                canvas.drawCircle(it[0], it[1], radius, Paint().apply {
                    style = Paint.Style.STROKE
                    color = Color.WHITE
                    strokeWidth = 8f
                })
            }
        }

        imageView.setImageBitmap(bitmap)

        // After the first drawing while enabled, publishes the current state once so the listener
        // gets the initial values.
        post {
            if(initialLoad && viewEnabled) {
                publishCCTColor()
                initialLoad = false
            }
        }
    }

    private fun setIndicatorLocations(
        currentAngle: Int
    ) {

        //Map the current temperature onto an angle of the outer wheel
        val newAngle = when {
            // This branch also takes mean == default; a mean outside min..max gives angle 0.
            this.minMaxMeanTemperature.mean >= minMaxMeanTemperature.min && this.minMaxMeanTemperature.mean <= defaultMeanTemperature -> {
                // min..default is passed with 271..360 as the target range, and default..max with
                // 0..90. These are drawing angles for calculateOuterPositionFromAngle, separate
                // from the touch angles read in calculateCCTHueSaturation.
                linearMap(
                    this.minMaxMeanTemperature.mean,
                    this.minMaxMeanTemperature.min,
                    defaultMeanTemperature,
                    271f,
                    360f
                )
            }
            this.minMaxMeanTemperature.mean >= defaultMeanTemperature && this.minMaxMeanTemperature.mean <= minMaxMeanTemperature.max -> {
                linearMap(
                    this.minMaxMeanTemperature.mean,
                    defaultMeanTemperature,
                    this.minMaxMeanTemperature.max,
                    0f,
                    90f
                )
            }
            else -> {
                0f
            }
        }

        val correctedAngle = when {
            // Touch angles 91..270 are flipped: a newAngle of 45 with currentAngle 225 becomes
            // 135.
            currentAngle in 91..180 || currentAngle in 181..270 -> {
                180 - newAngle
            }
            else -> {
                newAngle
            }
        }.also {
            pointOuterWheel =
                calculateOuterPositionFromAngle(it, findViewById<ImageView>(R.id.ivOverlayCCT).width)
            pointInnerWheel =
                calculateInnerPositionFromLinearValue(
                    brightness,
                    findViewById<ImageView>(R.id.ivOverlayCCT).width
                )

            // Keeps the x of the last inner touch. With none, centres the indicator and stores
            // that x so later calls reuse it.
            if (innerBrightnessX != 0f) {
                pointInnerWheel!![0] = innerBrightnessX
            } else {
                innerBrightnessX = findViewById<ImageView>(R.id.ivOverlayCCT).width / 2f
                pointInnerWheel!![0] = innerBrightnessX
            }
        }

        // The redraw is skipped when disabled, so the one-time publish in drawColorIndicators then
        // waits for a touch or a later enabled call.
        post {
            if (viewEnabled) {
                drawColorIndicators()
            }
        }
    }
}
