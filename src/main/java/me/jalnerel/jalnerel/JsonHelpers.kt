package me.jalnerel.jalnerel

import io.realm.RealmList
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Palette
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * A helper class that converts commands into raw JSON Strings
 */
class JsonHelpers {
    /**
     * Every builder is stateless and returns a freshly serialized string, so results can be sent
     * or cached independently.
     */
    companion object {
        /**
         * The animation and plugin commands carry version "2.0". The remote, schedule, time and
         * Auto CCT commands send no version key.
         */
        fun getAllAnimationRequest(): String {
            val command = JSONObject()
            command.put("command", "requestAll")
            command.put("version", "2.0")
            return command.toString()
        }

        /**
         * This builds the same JSON as animationRequest but accepts a null name.
         */
        fun getSingleAnimationRequest(animName: String?): String {
            val command = JSONObject()
            command.put("command", "request")
            command.put("version", "2.0")
            // With org.json, putting a null value removes the key, so a null animName sends the
            // request without animName.
            command.put("animName", animName)
            return command.toString()
        }

        fun getAllPluginsRequest(): String {
            val command = JSONObject()
            command.put("command", "requestPlugins")
            command.put("version", "2.0")
            return command.toString()
        }

        /**
         * Remote list request contains no parameters
         * @return Returns a String JSON of the request
         */
        @Throws(JSONException::class)
        fun remotesListRequest(): String {
            val command = JSONObject()
            command.put("command", "listRemotes")
            return command.toString()
        }

        /**
         * Remote details request contains no parameters (Provided for symmetry)
         * @return Returns a String JSON of the request
         */
        fun remotesDetailsRequest(): String {
            val command = JSONObject()
            command.put("command", "requestRemotes")
            return command.toString()
        }

        /**
         * Add Schedules request that will add schedules to the current schedules.
         * @param scheduleArray A JSONArray of schedules to add
         * @return Returns a String JSON of the request
         */
        @Throws(JSONException::class)
        fun addSchedulesRequest(scheduleArray: JSONArray): String {
            val command = JSONObject()
            command.put("command", "addSchedules")
            command.put("schedules", scheduleArray)
            return command.toString()
        }

        /**
         * Enable/Disable schedules request that will change schedules enable/disable status to what is
         * provided.
         * @param scheduleArray A JSONArray of schedules
         * @param enabled A boolean to determine whether to enable or disable the schedules
         * @return Returns a String JSON of the request
         */
        @Throws(JSONException::class)
        fun changeSchedulesEnabledRequest(scheduleArray: JSONArray, enabled: Boolean): String {
            val command = JSONObject()
            // One builder serves both commands; only the command name changes with the flag.
            command.put("command", if (enabled) "enableSchedules" else "disableSchedules")
            command.put("schedules", scheduleArray)
            return command.toString()
        }

        /**
         * Remove schedules request that will remove the schedules provided.
         * @param scheduleArray A JSONArray of schedules to remove
         * @return Returns a String JSON of the request
         */
        @Throws(JSONException::class)
        fun removeSchedulesRequest(scheduleArray: JSONArray): String {
            val command = JSONObject()
            command.put("command", "removeSchedules")
            command.put("schedules", scheduleArray)
            return command.toString()
        }

        /**
         * Get controller time request that will have the Jalnerel Controller send back the time and
         * the timezone offset.
         * @return Returns a String JSON of the request
         */
        @Throws(JSONException::class)
        fun getControllerTimeRequest(): String {
            val command = JSONObject()
            command.put("command", "getControllerTimeAndTimeZoneOffset")
            return command.toString()
        }

        /**
         * Get if controller time is set request that will have the Jalnerel Controller send back
         * whether the time is currently set
         * @return Returns a String JSON of the request
         */
        fun getIsControllerTimeSetRequest(): String {
            val command = JSONObject()
            command.put("command", "isControllerTimeSet")
            return command.toString()
        }

        /**
         * Set the controller time request. This takes the local device's time as epoch seconds and
         * its timezone offset in seconds east of UTC and sends them to the Jalnerel controller.
         * @return Returns a String JSON of the request
         */
        @Throws(JSONException::class)
        fun setControllerTimeRequest(): String {
            val command = JSONObject()
            command.put("command", "setControllerTimeAndTimeZoneOffset")
            // Milliseconds are truncated to whole seconds, so 1700000000999 ms becomes 1700000000.
            command.put("currEpochTime", TimeUnit.MILLISECONDS.toSeconds(Date().time))
            // Date.getTimezoneOffset reports minutes west of UTC, so it is negated and scaled to
            // seconds east. At UTC+2 it returns -120, which gives 7200.
            command.put("timeZoneOffset", -Date().timezoneOffset * 60)
            return command.toString()
        }

        /**
         * Generic command for an animation request to be sent to the Jalnerel system. This function is
         * used for the generic animation getters that require an animName parameter to return an
         * animation data request.
         * @param requestCharacteristic The animation name to request the data for
         * @return Returns a simple JSON Animation object as a string that can be sent to the Jalnerel
         * system
         */
        @Throws(JSONException::class)
        fun animationRequest(requestCharacteristic: String): String {
            val command = JSONObject()
            command.put("command", "request")
            command.put("version", "2.0")
            command.put("animName", requestCharacteristic)
            return command.toString()
        }

        /**
         * This command gets the current auto CCT configuration that is actively being used by Auto CCT.
         *
         * @return The JSON string for the get Auto CCT configuration request
         */
        @Throws(JSONException::class)
        fun getAutoCCTRequest(): String {
            val command = JSONObject()
            command.put("command", "getAutoCCTConfiguration")
            return command.toString()
        }

        /**
         * This command gets the actual state of Auto CCT. Whether or not it is enabled or disabled.
         *
         * @return The JSON string for the get Auto CCT status request
         */
        val autoCCTStatus: String
            /**
             * The getter builds a new JSON string on every access.
             */
            @Throws(JSONException::class)
            get() {
                val command = JSONObject()
                command.put("command", "getAutoCCTEnable")
                return command.toString()
            }

        /**
         * This command sets the configuration parameters that Auto CCT will use the next time it is
         * enabled.
         * @param config The Base 64 encoded String config to be sent to the Jalnerel controller
         * @return The JSON string for the Auto CCT set configuration request
         */
        @Throws(JSONException::class)
        fun setAutoCCTConfig(config: String): String {
            val command = JSONObject()
            command.put("command", "configureAutoCCT")
            // The config string is sent as given; no encoding or validation happens here.
            command.put("autoCCTConfigTLV", config)
            return command.toString()
        }

        /**
         * Set the actual state of Auto CCT. Whether or not it is enabled or disabled.
         *
         * @param enabled Set the Auto CCT status to be enabled (true) or disabled (false)
         * @return The JSON string for the Auto CCT set status request
         */
        @Throws(JSONException::class)
        fun setAutoCCTStatus(enabled: Boolean): String {
            val command = JSONObject()
            command.put("command", "enableAutoCCT")
            // enable is written as a JSON boolean, not a string.
            command.put("enable", enabled)
            return command.toString()
        }

        /**
         * Converts a list of RBG Palettes into a series of CCT palettes.
         * @param palettes A List of Palette objects to convert. Should contain hue, saturation and
         * brightness data.
         * @return A Valid JSON String to send to the server to convert
         */
        fun getRgbToCctConversionRequest(palettes: List<Palette>): String {
            val command = JSONObject()
            command.put("command", "convertRGBToApproximateCCT")
            command.put("veneerType", 0)

            val palettesArray = JSONArray()
            for (palette in palettes) {
                // A palette missing any of the three lists is skipped entirely, not sent with
                // partial data.
                if (palette.hue != null && palette.saturation != null && palette.brightness != null) {
                    val intervals = JSONArray()
                    val hues: RealmList<Int> = palette.hue!!
                    var i = 0
                    for (hue in hues) {
                        val `interval` = JSONObject()
                        interval.put("hue", hue)
                        // Saturation and brightness are read by the hue's index. Each must hold at
                        // least as many entries as hue, or the read throws. Any extra entries are
                        // ignored.
                        interval.put("saturation", palette.saturation!!.get(i))
                        interval.put("brightness", palette.brightness!!.get(i))
                        intervals.put(`interval`)
                        i++
                    }
                    // A palette with an empty hue list adds no entry. The output array can
                    // therefore be shorter than the input list.
                    if (intervals.length() > 0) {
                        val palettesObjectForArray = JSONObject()
                        palettesObjectForArray.put("palette", intervals)
                        palettesArray.put(palettesObjectForArray)
                    }
                }
            }
            // The palettes key is always present. It is an empty array when no input palette
            // qualifies.
            command.put("palettes", palettesArray)
            return command.toString()
        }

        /**
         * Generate the string to convert an Accessory into a device change object
         * @param accessories A List of Accessory objects
         * @param isAdding Whether to add or remove the device
         * @return A Valid JSON String to send to the server to convert
         */
        fun getAuthorizedDeviceListChangeRequest(
            accessories: List<Accessory>,
            isAdding: Boolean
        ): String {
            val command = JSONObject()
            command.put("command", "authorizedDeviceListChange")

            val deviceChanges = JSONArray()
            for (port in accessories) {
                // Accessories without an EUI are never sent, whether adding or removing.
                if (port.getEssentialEui() == null) continue
                // Adding a device needs its auth token, so accessories without one are skipped
                // when adding. Removal needs only the id.
                if (!isAdding || port.provisionAuthToken != null) {
                    val parentChangeObject = JSONObject()
                    parentChangeObject.put("change", if (isAdding) "add" else "remove")

                    val descriptionJsonObject = JSONObject()
                    descriptionJsonObject.put("id", port.getEssentialEui())
                    if (isAdding) {
                        // The auth field appears only in add entries. Remove entries carry just
                        // the id.
                        descriptionJsonObject.put("auth", port.provisionAuthToken)
                    }
                    parentChangeObject.put("device", descriptionJsonObject)

                    deviceChanges.put(parentChangeObject)
                }
            }

            // An empty or fully filtered accessory list still sends the command, with an empty
            // deviceChanges array.
            command.put("deviceChanges", deviceChanges)

            return command.toString()
        }
    }
}
