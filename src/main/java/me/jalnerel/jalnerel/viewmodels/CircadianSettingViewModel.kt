/*
 * Loads the stored circadian lighting settings from Realm into three per-period setting objects
 * for the settings screen. readDB reads the first CircadianLighting row for location, coordinates,
 * time zone and type. It then overlays values from two CircadianTLV rows keyed AUTO_CONFIG and
 * MANUAL_CONFIG onto the cells. ToDSetting keeps each period's temperatures, colors, boundary
 * times and offset, and falls back to defaults when a row is absent. The fields stay at their
 * initial values until readDB runs, and readDB does not set sunrise or sunset.
 */
package me.jalnerel.jalnerel.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.realm.Realm
import java.util.Calendar
import java.util.TimeZone
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.fragments.CircadianSettingsFragment.TYPE
import me.jalnerel.jalnerel.fragments.CircadianSettingsFragment.TimeOfDay
import me.jalnerel.jalnerel.models.CircadianLighting
import me.jalnerel.jalnerel.models.CircadianTLV
import kotlin.io.use
import kotlin.math.abs

class CircadianSettingViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "CircSettingVM"
    }

    /**
     * Null until readDB finds a CircadianLighting row. After that it holds MORNING, DAYLIGHT and
     * EVENING at indices 0, 1 and 2, and the index-based updates and the minute helpers depend on
     * that order.
     */
    var cells: ArrayList<ToDSetting>? = null
    var location: String = ""
    var latitude: Float = 0f
    var longitude: Float = 0f
    var timeZone: TimeZone = TimeZone.getDefault()
    lateinit var sunrise: Calendar
    lateinit var sunset: Calendar
    var type: TYPE? = null

    fun readDB() {
        // Each query opens its own default Realm inside use, so the instance is closed afterwards.
        // copyFromRealm detaches the results so they stay readable after the close.
        val lights: List<CircadianLighting> = Realm.getDefaultInstance().use { realm ->
            realm.copyFromRealm(realm.where(CircadianLighting::class.java).findAll())
        }
        var circadianLighting: CircadianLighting? = null

        // Only the first row is used. With no rows nothing is assigned, so cells stays null on a
        // first call.
        if (lights.size > 0) {
            circadianLighting = lights[0]
        }

        if (circadianLighting != null) {
            location = circadianLighting.location.toString()
            longitude = circadianLighting.longitude
            latitude = circadianLighting.latitude
            timeZone = TimeZone.getTimeZone(circadianLighting.timezone)

            cells = ArrayList()
            cells!!.add(ToDSetting(TimeOfDay.MORNING))
            cells!!.add(ToDSetting(TimeOfDay.DAYLIGHT))
            cells!!.add(ToDSetting(TimeOfDay.EVENING))
            // The !! throws if getType returns null, after cells has already been replaced.
            type = circadianLighting.getType()!!

            /* AUTO_CONFIG */
            val tlv: CircadianTLV? = Realm.getDefaultInstance().use { realm ->
                realm.where(CircadianTLV::class.java)
                        .equalTo("uuid", "AUTO_CONFIG").findFirst()?.let { realm.copyFromRealm(it) }
            }

            if (tlv != null) {
                // Only morning (sunrise) and evening (sunset) carry offsets. A stored -15 becomes
                // NEGATIVE with duration 15. A stored 0 becomes NEGATIVE with duration 0, which
                // still yields offset 0.
                cells!![0].offsetType = if (tlv.sunriseOffset > 0) ToDSetting.OffsetType.POSITIVE else ToDSetting.OffsetType.NEGATIVE
                cells!![0].offsetDuration = abs(tlv.sunriseOffset)
                cells!![2].offsetType = if (tlv.sunsetOffset > 0) ToDSetting.OffsetType.POSITIVE else ToDSetting.OffsetType.NEGATIVE
                cells!![2].offsetDuration = abs(tlv.sunsetOffset)
                cells!![0].autoTemperature = tlv.morningCCT.toFloat()
                cells!![0].autoColor = tlv.morningColor
                cells!![1].autoTemperature = tlv.daylightCCT.toFloat()
                cells!![1].autoColor = tlv.daylightColor
                cells!![2].autoTemperature = tlv.eveningCCT.toFloat()
                cells!![2].autoColor = tlv.eveningColor
            }

            /* MANUAL_CONFIG */
            val manualTlv: CircadianTLV? = Realm.getDefaultInstance().use { realm ->
                realm.where(CircadianTLV::class.java)
                        .equalTo("uuid", "MANUAL_CONFIG").findFirst()?.let { realm.copyFromRealm(it) }
            }

            if (manualTlv != null) {
                // Each boundary is today's midnight plus a minute count, so explicitRiseTime 450
                // gives 07:30. Totals of 1440 or more roll into the next day, and milliseconds are
                // not cleared.
                val morningEnd: Calendar = Calendar.getInstance()
                morningEnd.set(Calendar.HOUR_OF_DAY, 0)
                morningEnd.set(Calendar.MINUTE, 0)
                morningEnd.set(Calendar.SECOND, 0)
                morningEnd.add(Calendar.MINUTE, manualTlv.explicitRiseTime)
                cells!![0].endTime = morningEnd

                val daylightStart: Calendar = Calendar.getInstance()
                daylightStart.set(Calendar.HOUR_OF_DAY, 0)
                daylightStart.set(Calendar.MINUTE, 0)
                daylightStart.set(Calendar.SECOND, 0)
                // Daylight starts once the rise ramp finishes. For example, explicitRiseTime 420
                // plus riseRampTime 30 gives 07:30.
                daylightStart.add(Calendar.MINUTE, manualTlv.explicitRiseTime + manualTlv.riseRampTime)
                cells!![1].startTime = daylightStart

                val daylightEnd: Calendar = Calendar.getInstance()
                daylightEnd.set(Calendar.HOUR_OF_DAY, 0)
                daylightEnd.set(Calendar.MINUTE, 0)
                daylightEnd.set(Calendar.SECOND, 0)
                // Daylight ends at the fall time, and evening starts after the fall ramp. For
                // example, explicitFallTime 1080 plus fallRampTime 60 gives an evening start of
                // 19:00.
                daylightEnd.add(Calendar.MINUTE, manualTlv.explicitFallTime)
                cells!![1].endTime = daylightEnd

                val eveningStart: Calendar = Calendar.getInstance()
                eveningStart.set(Calendar.HOUR_OF_DAY, 0)
                eveningStart.set(Calendar.MINUTE, 0)
                eveningStart.set(Calendar.SECOND, 0)
                eveningStart.add(Calendar.MINUTE, manualTlv.explicitFallTime + manualTlv.fallRampTime)
                cells!![2].startTime = eveningStart

                cells!![0].manualTemperature = manualTlv.morningCCT.toFloat()
                cells!![0].manualColor = manualTlv.morningColor
                cells!![1].manualTemperature = manualTlv.daylightCCT.toFloat()
                cells!![1].manualColor = manualTlv.daylightColor
                cells!![2].manualTemperature = manualTlv.eveningCCT.toFloat()
                cells!![2].manualColor = manualTlv.eveningColor
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
    }

    /**
     * Holds one period's auto and manual values. Both temperatures start at the period default,
     * and each color getter derives a color from its temperature while the stored color is 0.
     */
    class ToDSetting(tod: TimeOfDay) {

        enum class OffsetType {
            POSITIVE, NEGATIVE
        }

        val timeOfDay: TimeOfDay = tod
        var autoTemperature: Float = when (tod) {
            TimeOfDay.MORNING -> DEFAULT_MORNING_TEMP
            TimeOfDay.DAYLIGHT -> DEFAULT_DAYLIGHT_TEMP
            TimeOfDay.EVENING -> DEFAULT_EVENING_TEMP
        }
        var manualTemperature: Float = when (tod) {
            TimeOfDay.MORNING -> DEFAULT_MORNING_TEMP
            TimeOfDay.DAYLIGHT -> DEFAULT_DAYLIGHT_TEMP
            TimeOfDay.EVENING -> DEFAULT_EVENING_TEMP
        }
        var startTime: Calendar = Calendar.getInstance()
        var endTime: Calendar = Calendar.getInstance()
        var offsetType: OffsetType = OffsetType.NEGATIVE
        var offsetDuration: Int = 30

        /**
         * A color of 0 means unset. In that case the getter returns a color computed from
         * manualTemperature, so a stored value of 0 is never returned.
         */
        var manualColor: Int = 0
            get() {
                if (0 == field) return Helpers.colorFromTemperature(manualTemperature)
                return field
            }

        var autoColor: Int = 0
            get() {
                if (0 == field) return Helpers.colorFromTemperature(autoTemperature)
                return field
            }

        /**
         * Signed minutes: POSITIVE 20 gives 20, and the default NEGATIVE 30 gives -30.
         */
        val offset: Int
            get() = if (offsetType == OffsetType.POSITIVE) offsetDuration else -1 * offsetDuration

        companion object {
            const val DEFAULT_MORNING_TEMP: Float = 2702f
            const val DEFAULT_DAYLIGHT_TEMP: Float = 6535f
            const val DEFAULT_EVENING_TEMP: Float = 2702f
        }

        /**
         * Defaults are set only for the boundaries the manual config overrides: morning end 07:30,
         * daylight 11:00 to 18:00, and evening start 20:00. The other times and all seconds keep
         * their construction-time values.
         */
        init {
            if (tod == TimeOfDay.MORNING) {
                endTime.set(Calendar.HOUR_OF_DAY, 7)
                endTime.set(Calendar.MINUTE, 30)
            } else if (tod == TimeOfDay.DAYLIGHT) {
                startTime.set(Calendar.HOUR_OF_DAY, 11)
                startTime.set(Calendar.MINUTE, 0)
                endTime.set(Calendar.HOUR_OF_DAY, 18)
                endTime.set(Calendar.MINUTE, 0)
            } else if (tod == TimeOfDay.EVENING) {
                startTime.set(Calendar.HOUR_OF_DAY, 20)
                startTime.set(Calendar.MINUTE, 0)
            }
        }

        /**
         * i is the cell index. Index 0 reads endTime, the morning's only meaningful boundary, and
         * any other index reads startTime. For example, a daylight start of 11:00 gives 660.
         */
        fun getMinsFromDayStart(i: Int): Int {
            val hour: Int
            val min: Int
            if (i == 0) {
                hour = endTime.get(Calendar.HOUR_OF_DAY)
                min = endTime.get(Calendar.MINUTE)
            } else {
                hour = startTime.get(Calendar.HOUR_OF_DAY)
                min = startTime.get(Calendar.MINUTE)
            }

            return 60 * hour + min
        }

        /**
         * Index 2 reads the evening startTime, and any other index reads endTime. The result is
         * the number of minutes left until midnight, so a 20:00 evening start gives 1440 - 1200 =
         * 240.
         */
        fun getMinsFromDayEnd(i: Int): Int {
            var hour: Int
            var min: Int

            if (i == 2) {
                hour = startTime.get(Calendar.HOUR_OF_DAY)
                min = startTime.get(Calendar.MINUTE)
            } else {
                hour = endTime.get(Calendar.HOUR_OF_DAY)
                min = endTime.get(Calendar.MINUTE)
            }

            // min is zeroed right after this line, so the return value is just this difference.
            hour = 1440 - (60 * hour + min)
            min = 0

            return hour + min
        }
    }
}
