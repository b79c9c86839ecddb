/*
 * Stores one circadian lighting configuration as a Realm object and converts it to and from a
 * device text format. It can be built from a map of hex strings keyed by field name, or from a
 * list of numeric strings read by position. toString turns it back into a string of
 * tag-length-value hex entries. The uuid decides which time pair is written: sunrise/sunset
 * offsets for AUTO_CONFIG_UUID, explicit times for MANUAL_CONFIG_UUID, and an empty string for any
 * other uuid. Colour temperatures are stored in Kelvin and written out as mireds.
 */
package me.jalnerel.jalnerel.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.fragments.CircadianSettingsFragment
import me.jalnerel.jalnerel.models.dao.CircadianDAO

open class CircadianTLV() : RealmObject() {
    @PrimaryKey
    var uuid: String? = null

    var explicitRiseTime: Int = 0

    var explicitFallTime: Int = 0

    var riseRampTime: Int = 0

    var fallRampTime: Int = 0

    var morningRampTime: Int = 0

    var daylightCCT: Int = 15000

    var morningCCT: Int = 4000

    var eveningCCT: Int = 2500

    var daylightColor: Int = 0

    var morningColor: Int = 0

    var eveningColor: Int = 0

    var sunriseOffset: Int = 0

    var sunsetOffset: Int = 0

    /**
     * Values from 0 to 180 are kept as they are; anything larger is treated as negative by
     * subtracting 65536 in total. For example, "0096" stays 150, "FF4C" gives 65355 - 65535 =
     * -180, and "FFFF" gives -1.
     */
    private fun two_complement(hex: String): Int {
        return if (hex.toLong(16) > 180) (hex.toLong(16) + -1).toInt() - 65535 else hex.toLong(16).toInt()
    }

    /**
     * Each getValue call throws NoSuchElementException if its key is missing. Only the keys for
     * the chosen type are read, so the other time pair stays 0.
     */
    constructor(data: Map<String, String>, type: CircadianSettingsFragment.TYPE) : this() {
        // offsets are read as unsigned 16-bit hex values
        // i.e. `E2FF` is read as 58111 instead of -7425
        // two_complement converts this hex to a signed value

        when(type)
        {
            CircadianSettingsFragment.TYPE.AUTO -> {
                sunriseOffset = two_complement(data.getValue("OFFSET_SUNRISE"))
                sunsetOffset = two_complement(data.getValue("OFFSET_SUNSET"))
                JalnerelLog.d("Circadian", "$sunriseOffset, $sunsetOffset")
            }
            CircadianSettingsFragment.TYPE.MANUAL -> {
                explicitRiseTime = data.getValue("EXPLICIT_RISE").toLong(16).toInt()
                explicitFallTime = data.getValue("EXPLICIT_FALL").toLong(16).toInt()
            }
        }

        riseRampTime = data.getValue("RISE_RAMP_TIME").toLong(16).toInt()
        fallRampTime = data.getValue("FALL_RAMP_TIME").toLong(16).toInt()
        morningRampTime = data.getValue("MORNING_RAMP_TIME").toLong(16).toInt()
        // CCT values arrive as mireds and are converted to Kelvin
        daylightCCT = (1000000 / data.getValue("DAYLIGHT_CCT").toLong(16).toInt())
        eveningCCT = (1000000 / data.getValue("EVENING_CCT").toLong(16).toInt())
        morningCCT = (1000000 / data.getValue("MORNING_CCT").toLong(16).toInt())

        // The colours are derived from the Kelvin values set just above, so they always match the
        // temperatures that were read.
        daylightColor = Helpers.colorFromTemperature(daylightCCT.toFloat())
        eveningColor = Helpers.colorFromTemperature(eveningCCT.toFloat())
        morningColor = Helpers.colorFromTemperature(morningCCT.toFloat())
    }

    /**
     * Fields are read by position, indices 0 to 10, so the list needs at least 11 entries. An
     * unrecognised type string leaves all time fields at 0, but indices 5 to 10 are still read.
     */
    constructor(data: List<String>, type: String, base: Int = 10) : this() {
        when(type) {
            "SUNRISE_SUNSET_CONFIG" -> {
                val offsetValues = data[0].toLong(base).toInt()
                sunriseOffset = offsetValues
                sunsetOffset = data[1].toLong(base).toInt()
                riseRampTime = data[2].toLong(base).toInt()
                fallRampTime = data[3].toLong(base).toInt()
                morningRampTime = data[4].toLong(base).toInt()
            }
            "EXPLICIT_TIME_CONFIG" -> {
                explicitRiseTime = data[0].toLong(base).toInt()
                explicitFallTime = data[1].toLong(base).toInt()
                riseRampTime = data[2].toLong(base).toInt()
                fallRampTime = data[3].toLong(base).toInt()
                morningRampTime = data[4].toLong(base).toInt()
            }
        }

        // The regex removes a decimal point and the digits after it, so "4000.0" becomes "4000".
        // These values are taken as Kelvin directly, with no mired conversion.
        daylightCCT = data[5].replace("\\.\\d*".toRegex(), "").toLong(base).toInt()
        eveningCCT = data[6].replace("\\.\\d*".toRegex(), "").toLong(base).toInt()
        morningCCT = data[7].replace("\\.\\d*".toRegex(), "").toLong(base).toInt()

        // Unlike the map constructor, the colours here are read from the list rather than
        // recomputed from the temperatures.
        daylightColor = data[8].toLong(base).toInt()
        eveningColor = data[9].toLong(base).toInt()
        morningColor = data[10].toLong(base).toInt()

    }

    override fun toString(): String {
        return formattedOutput()
    }

    private fun formattedOutput(): String {

        return  when (uuid) {
            AUTO_CONFIG_UUID -> {
                createTLV(sunriseOffset, sunsetOffset, riseRampTime, fallRampTime, morningRampTime,
                        daylightCCT, eveningCCT, morningCCT)
            }
            MANUAL_CONFIG_UUID -> {
                createTLV(explicitRiseTime, explicitFallTime, riseRampTime, fallRampTime, morningRampTime,
                        daylightCCT, eveningCCT, morningCCT)
            }
            else -> ""
        }
    }

    /**
     * Entries are written in fixed order with tags 1 to 8. Each entry is 8 hex characters, so the
     * result is 64 characters long. The Kelvin values are converted back to mireds before they are
     * written.
     */
    private fun createTLV(riseTime: Int, fallTime: Int, riseRamp: Int, fallRamp: Int, morningRamp: Int, daylightKelvin: Int, eveningKelvin: Int, morningKelvin: Int) : String {
        var tlvString = ""

        tlvString += tlvSet(1, riseTime)
        tlvString += tlvSet(2, fallTime)
        tlvString += tlvSet(3, riseRamp)
        tlvString += tlvSet(4, fallRamp)
        tlvString += tlvSet(5, morningRamp)
        tlvString += tlvSet(6, CircadianDAO.mired(daylightKelvin.toFloat()).toInt())
        tlvString += tlvSet(7, CircadianDAO.mired(eveningKelvin.toFloat()).toInt())
        tlvString += tlvSet(8, CircadianDAO.mired(morningKelvin.toFloat()).toInt())

        return tlvString
    }

    /**
     * @param int Tag request/action
     * @param data Decimal coded data will be converted to a string of 4 hex characters
     * @return Returns a string in the format of [tag:int][length:int][data:hex]
     */
    private fun tlvSet(int: Int, data: Int) : String {
        // 0xFFFF and data to convert signed data to unsigned 16-bit data
        val decodedData = String.format("%04x", 0xFFFF and data)

        // The data part is always exactly 4 hex characters, so the length field is always "02".
        // For example, tlvSet(1, -7425) masks the value to 58111 and returns "0102e2ff".
        val length = String.format("%02x", decodedData.length / 2)
        return String.format("%02x", int) + length + decodedData
    }

    companion object {
        const val MANUAL_CONFIG_UUID = "MANUAL_CONFIG"
        const val AUTO_CONFIG_UUID = "AUTO_CONFIG"
    }
}
