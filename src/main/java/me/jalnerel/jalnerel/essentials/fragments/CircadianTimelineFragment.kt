/*
 * Draws a vertical circadian timeline for one accessory. It shows a rounded gradient bar from the
 * morning edge to the evening edge, a daytime band placed by ConstraintLayout guidelines, a marker
 * for the current time and a tile tinted with the accessory's present colour. Times and colours
 * come from the activity-scoped view model, either from the three cells' manual settings or, in
 * AUTO mode, from computed sunrise and sunset shifted by the cells' offsets. initializeView does
 * all the drawing; onResume runs it and then starts a 15-second repeat on the main-thread handler,
 * which onPause and onDestroy remove.
 */
package me.jalnerel.jalnerel.essentials.fragments

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.activityViewModels
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.activities.CircadianSettingActivity
import me.jalnerel.jalnerel.essentials.R
import me.jalnerel.jalnerel.essentials.activities.EssentialsControlActivity
import me.jalnerel.jalnerel.fragments.CircadianSettingsFragment
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.viewmodels.CircadianSettingViewModel

/**
 * The constructor argument is only kept until the framework re-creates the fragment, which uses
 * the default Accessory(); onViewCreated then replaces it.
 */
class CircadianTimelineFragment(accessory: Accessory = Accessory()) : ServiceBoundFragment(), CoroutineScope by MainScope() {
    /**
     * Scoped to the host activity, so this state is shared with the activity and any other
     * fragment using the same scope.
     */
    private val vm: CircadianSettingViewModel by activityViewModels()

    /**
     * Bound to the main looper in onCreateView; the lifecycle methods below rely on it being set
     * by then.
     */
    lateinit var mainHandler: Handler
    /**
     * 12-hour clock with an AM/PM marker in the device locale, used for every time label on the
     * timeline.
     */
    private val timeFormat = SimpleDateFormat ("hh:mm a", Locale.getDefault())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainHandler = Handler (Looper.getMainLooper())
        return inflater.inflate(R.layout.fragment_circ_timeline, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Re-created by the framework (a rotation, a restored process), the timeline takes its
        // accessory from the activity, which has read it again by then.
        if (savedInstanceState != null) accessory = (activity as EssentialsControlActivity).vm.accessory
    }

    fun initializeView() {
        JalnerelLog.d(TAG,"Drawing Timeline")

        // The repeating runnable can still call this after the fragment is detached, when
        // requireView and the activity cast below would throw.
        if (!(this.isAdded))
            // not attached to activity
            return

        (activity as EssentialsControlActivity).readHSVT(null)

        vm.readDB()
        // Coordinates are truncated toward zero before the sun times are computed, so 51.9 becomes
        // 51.
        calculateSunTimes(vm.longitude.toInt(), vm.latitude.toInt())
        if (vm.cells == null) {
            JalnerelLog.d(TAG,"Circadian Config missing")
        } else {
            requireView().findViewById<ImageView>(R.id.circadianSettingsToggle).background = context?.getDrawable(me.jalnerel.jalnerel.colorpicker.R.drawable.background_color_picker_tab_button)
            requireView().findViewById<ImageView>(R.id.circadianSettingsToggle).setOnClickListener {
                openCircadianSettings()
            }
            requireView().findViewById<ImageView>(R.id.colorWheelToggle).background =
                context?.getDrawable(me.jalnerel.jalnerel.colorpicker.R.drawable.background_color_picker_tab_button)
            requireView().findViewById<ImageView>(R.id.colorWheelToggle).setImageResource(me.jalnerel.jalnerel.colorpicker.R.drawable.ic_color_hsv)
            requireView().findViewById<ImageView>(R.id.colorWheelToggle).setOnClickListener {
                (activity as EssentialsControlActivity).showColorPickerWheel()
            }

            // Each list pairs a cell's colour with its temperature; the gradient reads index 0
            // only.
            var colors = emptyList<Int?>()
            var morRounding = emptyList<Int?>()
            var eveRounding = emptyList<Int?>()
            var morningStart: Calendar? = null
            var eveningEnd: Calendar? = null
            var gradientPositions = FloatArray(4)

            // Cell 0's end and cell 2's start bound the bar, and cell 1's start and end mark the
            // daytime band. Any other type leaves the lists empty, so the gradient step below
            // throws and is only logged.
            when (vm.type) {
                CircadianSettingsFragment.TYPE.MANUAL -> {
                    colors = listOf(vm.cells!![0].manualColor, vm.cells!![0].manualTemperature.toInt())
                    morRounding = listOf(vm.cells!![1].manualColor, vm.cells!![1].manualTemperature.toInt())
                    eveRounding = listOf(vm.cells!![2].manualColor, vm.cells!![2].manualTemperature.toInt())
                    morningStart = vm.cells!![0].endTime
                    eveningEnd = vm.cells!![2].startTime
                    val dayStart = vm.cells!![1].startTime
                    val dayEnd = vm.cells!![1].endTime
                    gradientPositions = positionDaylightText(dayStart, dayEnd, morningStart!!, eveningEnd!!)
                }
                CircadianSettingsFragment.TYPE.AUTO -> {
                    colors = listOf(vm.cells!![0].autoColor, vm.cells!![0].autoTemperature.toInt())
                    morRounding = listOf(vm.cells!![1].autoColor, vm.cells!![1].autoTemperature.toInt())
                    eveRounding = listOf(vm.cells!![2].autoColor, vm.cells!![2].autoTemperature.toInt())
                    var sunrise: Calendar?
                    var sunset: Calendar?
                    try {
                        sunrise = vm.sunrise
                        sunset = vm.sunset
                    } catch (exception: Exception) {
                        sunrise = vm.cells!![0].endTime
                        sunset = vm.cells!![2].startTime
                    }
                    // Fresh calendars are made so that adding the offsets leaves the sunrise and
                    // sunset calendars untouched.
                    morningStart = Calendar.getInstance()
                    morningStart.time = sunrise!!.time
                    eveningEnd = Calendar.getInstance()
                    eveningEnd.time = sunset!!.time

                    morningStart.add(Calendar.MINUTE, vm.cells!![0].offset)
                    eveningEnd.add(Calendar.MINUTE, vm.cells!![2].offset)

                    // the morning edge of the timeline has to lie before the day start
                    if (morningStart.timeInMillis >= sunrise.timeInMillis) {
                        if (morningStart.timeInMillis == sunrise.timeInMillis)
                            morningStart.add(Calendar.HOUR, 1)
                        val c = morningStart
                        morningStart = sunrise
                        sunrise = c
                    }

                    // the evening edge of the timeline has to lie after the day end
                    if (eveningEnd.timeInMillis <= sunset.timeInMillis) {
                        if (eveningEnd.timeInMillis == sunset.timeInMillis)
                            eveningEnd.add(Calendar.HOUR, -1)
                        val c = eveningEnd
                        eveningEnd = sunset
                        sunset = c
                    }

                    gradientPositions = positionDaylightText(sunrise!!, sunset!!, morningStart!!, eveningEnd!!)

                    requireView().findViewById<TextView>(R.id.dayStartTimeText).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.dayEndTimeText).visibility = View.GONE
                }
                else -> {}
            }

            // A null colour, an empty list or a null time in this block throws; the catch only
            // logs, so the remaining steps of the block are skipped.
            try {
                JalnerelLog.d(TAG, "Gradient positions: ${gradientPositions.joinToString(",")}")
                JalnerelLog.d(TAG, "Gradient colors: ${intArrayOf(colors[0]!!, morRounding[0]!!, morRounding[0]!!, eveRounding[0]!!).joinToString(",")}")
                // With positions [0, 0.2, 0.8, 1], the top fades from the morning colour to the
                // day colour by 20% of the height, stays flat until 80%, then fades to the evening
                // colour at the bottom. The height is read now, so it is 0 before the first
                // layout.
                val gradient =
                    LinearGradient(
                        0f, 0f, 0f, requireView().findViewById<ImageView>(R.id.timeline).height.toFloat(),
                        intArrayOf(colors[0]!!, morRounding[0]!!, morRounding[0]!!, eveRounding[0]!!),
                        gradientPositions,
                        Shader.TileMode.REPEAT
                    )
                val radius = 25F
                // Eight values are the x and y radii of the four corners, so every corner is
                // rounded by 25 px.
                val radii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
                val shape = ShapeDrawable(RoundRectShape(radii, null, null))
                val paint = shape.paint
                paint.shader = gradient
                requireView().findViewById<ImageView>(R.id.timeline).background = shape
                requireView().findViewById<TextView>(R.id.morningTimeText).text =
                    timeFormat.format(morningStart!!.time)
                requireView().findViewById<TextView>(R.id.eveningTimeText).text =
                    timeFormat.format(eveningEnd!!.time)

                calculateCurrentTimePosition(morningStart, eveningEnd)

            } catch(ex: Exception) {
                JalnerelLog.e(TAG,"Error generating timeline. Try again")
            }

            // The three characteristic values are taken as hue, saturation and value, in that
            // order, for Color.HSVToColor.
            val h = (accessory.getCharacteristic("43", "13")?.value as Number).toFloat()
            val s = (accessory.getCharacteristic("43", "2F")?.value as Number).toFloat()
            val v = (accessory.getCharacteristic("43", "8")?.value as Number).toFloat()
            updateHSV(Color.HSVToColor(floatArrayOf(h, s, v)))

        }
    }

    /**
     * It reposts itself every 15 seconds whether or not the view is visible, so the current-time
     * marker keeps moving. The loop lasts from onResume to onPause, which removes it.
     */
    private val updateTimeline: Runnable = object : Runnable {
        override fun run() {
            if (isVisible)
                initializeView()
            else
                JalnerelLog.d(TAG, "Timeline is not visible")
            mainHandler.postDelayed(this, 15000)
        }
    }

    /**
     * The result goes to the host activity with its request code, not to this fragment.
     */
    fun openCircadianSettings() {
        val intent = Intent(this.activity, CircadianSettingActivity::class.java)
            .putExtra("OPENED_FROM", 0)
            .putExtra("ACCESSORY_UUID_TAG", accessory.uuid)
        activity?.startActivityForResult(intent, EssentialsControlActivity.CIRCADIAN_SETTINGS_REQUEST_CODE)
    }

    /**
     * No initializer is needed because the init block below assigns it before any use.
     */
    var accessory: Accessory

    companion object {
        const val TAG: String = "CircadianTimelineFragment"
    }

    init {
        this.accessory = accessory
    }

    /**
     * Works in minutes of the day, so calendar dates play no part. Example: edges 06:00 and 20:00
     * give a duration of 840. Day start 07:00 gives 60/840 ≈ 0.07, raised to 0.2. Day end 18:00
     * gives 720/840 ≈ 0.86, lowered to 0.8.
     */
    private fun positionDaylightText(dayStart: Calendar, dayEnd: Calendar, morningStart: Calendar, eveningEnd: Calendar): FloatArray {
        val duration = (eveningEnd.get(Calendar.HOUR_OF_DAY)*60 + eveningEnd.get(Calendar.MINUTE)) - (morningStart.get(Calendar.HOUR_OF_DAY)*60 + morningStart.get(Calendar.MINUTE))
        val dayStartTime = (dayStart.get(Calendar.HOUR_OF_DAY)*60 + dayStart.get(Calendar.MINUTE)) - (morningStart.get(Calendar.HOUR_OF_DAY)*60 + morningStart.get(Calendar.MINUTE))
        val dayEndTime = (dayEnd.get(Calendar.HOUR_OF_DAY)*60 + dayEnd.get(Calendar.MINUTE)) - (morningStart.get(Calendar.HOUR_OF_DAY)*60 + morningStart.get(Calendar.MINUTE))

        // Only a lower bound is applied here; a day start beyond 0.2 keeps its real fraction.
        var dayStartPos = calculatePosition(dayStartTime, duration)
        if (dayStartPos < 0.2)
            dayStartPos = 0.2F
        // Reassigning layoutParams makes the guideline take the new percentage on the next layout.
        with(requireView().findViewById<Guideline>(R.id.dayStartGuideline)) {
            val layoutParams = layoutParams as ConstraintLayout.LayoutParams
            layoutParams.guidePercent = dayStartPos
            requireView().findViewById<Guideline>(R.id.dayStartGuideline).layoutParams = layoutParams
        }

        var dayEndPos = calculatePosition(dayEndTime, duration)
        if (dayEndPos > 0.8)
            dayEndPos = 0.8F
        with(requireView().findViewById<Guideline>(R.id.dayEndGuideline)) {
            val layoutParams = layoutParams as ConstraintLayout.LayoutParams
            layoutParams.guidePercent = dayEndPos
            requireView().findViewById<Guideline>(R.id.dayEndGuideline).layoutParams = layoutParams
        }

        JalnerelLog.d(TAG,"day start time position: $dayStartPos")
        JalnerelLog.d(TAG,"day end time position: $dayEndPos")

        requireView().findViewById<TextView>(R.id.dayStartTimeText).text =
            timeFormat.format(dayStart.time)
        // Both labels get their text but stay hidden, whatever the mode.
        requireView().findViewById<TextView>(R.id.dayStartTimeText).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.dayEndTimeText).text =
            timeFormat.format(dayEnd.time)
        requireView().findViewById<TextView>(R.id.dayEndTimeText).visibility = View.GONE

        // Four stops matching the four gradient colours, as LinearGradient requires equal lengths.
        return floatArrayOf(0.0F, dayStartPos, dayEndPos, 1.0F)
    }

    /**
     * Example: edges 06:00 and 20:00 with the clock at 21:00 give 900/840 ≈ 1.07, so the moon
     * shows and the marker sits at 0.93. At 05:00 the fraction is -60/840 and the marker sits at
     * 0.06 with the moon shown. At 19:40 the fraction is about 0.98, clamped to 0.93 with the moon
     * hidden.
     */
    private fun calculateCurrentTimePosition(morningStart: Calendar, eveningEnd: Calendar) {
        val cal = Calendar.getInstance()
        requireView().findViewById<TextView>(R.id.currentTimeView).text = timeFormat.format(cal.time)

        val duration = (eveningEnd.get(Calendar.HOUR_OF_DAY)*60 + eveningEnd.get(Calendar.MINUTE)) - (morningStart.get(Calendar.HOUR_OF_DAY)*60 + morningStart.get(Calendar.MINUTE))
        val current = (cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE)) - (morningStart.get(Calendar.HOUR_OF_DAY)*60 + morningStart.get(Calendar.MINUTE))

        var pos = calculatePosition(current, duration)

        JalnerelLog.d(TAG,"current time position: $pos")
        JalnerelLog.d(TAG,"duration: $duration, current: $current")

        // The marker is kept between 6% and 93% of the bar; the moon shows only once the time is
        // at or past an edge.
        if (pos > 0.93F) {
            if (pos >= 1.0F)
                requireView().findViewById<ImageView>(R.id.moonIcon).visibility = View.VISIBLE
            else
                requireView().findViewById<ImageView>(R.id.moonIcon).visibility = View.GONE
            pos = 0.93F
        } else if (pos < 0.06F) {
            if (pos <= 0.0F)
                requireView().findViewById<ImageView>(R.id.moonIcon).visibility = View.VISIBLE
            else
                requireView().findViewById<ImageView>(R.id.moonIcon).visibility = View.GONE
            pos = 0.06F
        } else
            requireView().findViewById<ImageView>(R.id.moonIcon).visibility = View.GONE

        with(requireView().findViewById<Guideline>(R.id.timeGuideline)) {
            val layoutParams = layoutParams as ConstraintLayout.LayoutParams
            layoutParams.guidePercent = pos
            requireView().findViewById<Guideline>(R.id.timeGuideline).layoutParams = layoutParams
        }
    }

    /**
     * Tints the current-time tile with the given ARGB colour in a rectangle with 12 dp corners.
     */
    fun updateHSV(colour: Int) {
        try {
            val rectShapeDrawable = GradientDrawable().apply {
                setColor(ColorStateList.valueOf(colour))
                shape = GradientDrawable.RECTANGLE
                cornerRadius = Helpers.dpToPxDecimal(12.0F)
            }

            // When the view is gone, view!! throws a NullPointerException, which the catch below
            // logs.
            with(view!!.findViewById<ConstraintLayout>(R.id.currentTimeLayout)) {
                background = rectShapeDrawable
            }
        } catch (ne : NullPointerException) {
            JalnerelLog.e(TAG,"Null exception: $ne")
        }
    }

    override fun onResume() {
        super.onResume()
        initializeView()
        // The post has no delay, so the runnable draws once more right away and then every 15
        // seconds.
        mainHandler.post(updateTimeline)
    }

    /**
     * The sun times are stored in the view model, where AUTO mode in initializeView reads them.
     */
    fun calculateSunTimes(longitude: Int, lat: Int) {
        if (!(this.isAdded))
            // not attached to activity
            return
        // The pair's first value becomes sunrise and its second sunset.
        val sunTimes = Helpers.calculateSunTimes(longitude, lat)
        vm.sunrise = sunTimes.first
        vm.sunset = sunTimes.second
    }

    override fun onPause() {
        super.onPause()
        mainHandler.removeCallbacks(updateTimeline)
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(updateTimeline)
        super.onDestroy()
    }

    /**
     * Float division, so a zero span yields Infinity or NaN rather than an exception, and a
     * negative offset yields a negative fraction.
     */
    private fun calculatePosition(current: Int, total: Int): Float {
        val currentDecimal = 1.0F * current
        val totalDecimal = 1.0F * total
        return currentDecimal/ totalDecimal
    }
}
