/*
 * Represents warnings raised for one accessory, identified by its uuid, where each subclass
 * reports a numeric kind through getType using the companion constants. NoRotation, TimeNotSet and
 * MixedPower carry nothing beyond the uuid. PanelError and LimitedPower read their details from a
 * Gson JsonObject in init and keep default values for any key that is missing. A panel's numeric
 * errorCode is translated into a PanelErrorType, whose string form comes from toString.
 */
package me.jalnerel.jalnerel.models

import com.google.gson.JsonObject

abstract class Warning(val accessoryUuid: String) {
    companion object {
        const val WARNING_PANEL_ERRORS = 1
        const val WARNING_POWER_SUPPLY = 2
        const val WARNING_NO_ROTATION = 4
        const val WARNING_TIME_NOT_SET = 5
        const val WARNING_MIXED_SUPPLIES = 6

        /**
         * Error codes form a separate set from the warning codes above, and both start at 1, so a
         * given number means different things depending on which set is checked.
         */
        const val ERROR_COMMUNICATION_FAILURE = 1
        const val ERROR_HARDWARE_FAILURE_LED = 2
        const val ERROR_HARDWARE_FAILURE_POWER = 3
        const val ERROR_HARDWARE_FAILURE_TOUCH = 4
    }

    /**
     * Callers branch on this code to tell the subclasses apart.
     */
    internal abstract fun getType(): Int

    class NoRotation(accessoryUuid: String): Warning(accessoryUuid) {
        override fun getType(): Int {
            return WARNING_NO_ROTATION
        }
    }

    class TimeNotSet(accessoryUuid: String): Warning(accessoryUuid) {
        override fun getType(): Int {
            return WARNING_TIME_NOT_SET
        }
    }

    class MixedPower(accessoryUuid: String): Warning(accessoryUuid) {
        override fun getType(): Int {
            return WARNING_MIXED_SUPPLIES
        }
    }

    class PanelError(data: JsonObject, accessoryUuid: String): Warning(accessoryUuid) {

        var errorType: PanelErrorType? = null
            private set
        var panelId: Int = 0
            private set

        init {
            // An absent errorCode, or any value outside 1 to 4, leaves errorType null; for
            // example, 2 becomes LED.
            data["errorCode"]?.let {
                when (it.asInt) {
                    ERROR_COMMUNICATION_FAILURE -> {
                        errorType = PanelErrorType.COMMUNICATION
                    }
                    ERROR_HARDWARE_FAILURE_LED -> {
                        errorType = PanelErrorType.LED
                    }
                    ERROR_HARDWARE_FAILURE_POWER -> {
                        errorType = PanelErrorType.POWER
                    }
                    ERROR_HARDWARE_FAILURE_TOUCH -> {
                        errorType = PanelErrorType.TOUCH
                    }
                }
            }

            // panelId stays 0 when the key is absent.
            data["panelId"]?.let {
                panelId = it.asInt
            }
        }

        override fun getType(): Int {
            return WARNING_PANEL_ERRORS
        }

        /**
         * Each constant's string is what toString returns, so LED prints as "ledFailure".
         */
        enum class PanelErrorType(private var type: String) {
            COMMUNICATION("communicationFailure"),
            LED("ledFailure"),
            POWER("powerFailure"),
            TOUCH("touchFailure")
            ;

            internal fun getType(): String {
                return type
            }

            /**
             * Enum constants are single shared instances, so setType changes the string for every
             * user of that constant.
             */
            internal fun setType(type: String) {
                this.type = type
            }

            override fun toString(): String {
                return type
            }
        }
    }

    class LimitedPower(data: JsonObject, accessoryUuid: String): Warning(accessoryUuid) {

        /**
         * All three values keep their zero defaults when the matching key is missing.
         */
        var currSupplies: Int = 0
            private set
        var minSupplies: Int = 0
            private set
        var scaledBrightness: Float = 0f
            private set

        init {
            data["supplies"]?.let {
                currSupplies = it.asInt
            }

            data["minSupplies"]?.let {
                minSupplies = it.asInt
            }

            // brightnessScale is read as a Float, so a fractional value such as 0.5 is kept as is.
            data["brightnessScale"]?.let {
                scaledBrightness = it.asFloat
            }
        }

        override fun getType(): Int {
            return WARNING_POWER_SUPPLY
        }
    }
}
