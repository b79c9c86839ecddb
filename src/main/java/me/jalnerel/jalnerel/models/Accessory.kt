/*
 * Defines a Realm-stored device record, also filled from JSON through the Gson field names, and
 * works out nearly everything about the device from its stored services and characteristics. Most
 * queries go through getCharacteristic, which finds a characteristic by service type and
 * characteristic type. The model string then feeds getAccessoryTypeFromServiceName, accessoryType
 * and isType, and the boolean properties built on isType decide features, often together with
 * firmware and hardware comparisons from Helpers. Unpaired records use unpairedModel and the cloud
 * fields instead of services. Persistence goes through save and setDeleted, and deletion is a
 * stored flag unless setDeleted's conditions allow a real Realm delete.
 */
package me.jalnerel.jalnerel.models

import android.util.Base64
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Objects
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

/**
 * Two instances are equal when their uuids match, whatever their other fields hold, and nearly
 * every derived property is recomputed from services on each read rather than stored.
 */
@Suppress("UNCHECKED_CAST")
open class Accessory : RealmObject() {

    /**
     * Primary key that copyToRealmOrUpdate in save uses to find the existing row; equals and
     * hashCode compare only this value.
     */
    @PrimaryKey
    var uuid: String? = null

    @SerializedName("created_at")
    var createdAt: Date? = null

    /**
     * Starts at construction time and is restamped by the home, room and name setters, by
     * setPaired, and by setDeleted when sync conditions hold.
     */
    @SerializedName("updated_at")
    var updatedAt: Date? = Date()

    /**
     * These counters only grow by one through the two increment methods; no code in this class
     * resets them.
     */
    var sessionConnects = 0

    var sessionDisconnects = 0

    fun incrementSessionConnects() {
        this.sessionConnects += 1
    }

    fun incrementSessionDisConnects() {
        this.sessionDisconnects += 1
    }

    /**
     * Shared by an accessory and everything bridged through it. getBridgedAccessories groups on
     * it, and getJalnerelId treats the record whose uuid is this id plus "-1" as the primary one.
     */
    var accessoryPairingId: String? = null

    /**
     * An instance id of 1 marks the primary accessory in getJalnerelId and getBridgedAccessories,
     * and getDeviceID appends this value after a colon.
     */
    @SerializedName("aid")
    var accessoryServerInstanceId: Long = 0

    /**
     * isReachable and isMQTTConnected are alternatives: canBeConnected is true when either one is
     * set.
     */
    var isReachable = true
    var isMQTTConnected = false
    var showOnDashboard = false
    var isUpdating = false
    /**
     * Meant to hold one of the RHYTHM_LEGACY_MODE_* companion values, with 0 as the starting
     * value.
     */
    var rhythmLegacyMode = 0

    var threadNetwork: ThreadNetwork? = null

    /**
     * Every assignment stamps updatedAt, even when the same home or room is assigned again,
     * because there is no equality check.
     */
    var home: Home? = null
        set(value) {
            field = value
            this.updatedAt = Date()
        }

    var room: Room? = null
        set(value) {
            field = value
            this.updatedAt = Date()
        }

    var services: RealmList<Service>? = null

    /**
     * The getter returns null for an invalid Realm object and prefers a non-empty stored name.
     * Otherwise it reads the name characteristic, and if that is missing it returns an empty
     * string rather than null.
     */
    var name: String? = null
        get() {
            if (!this.isValid) return null
            if (!field.isNullOrEmpty()) {
                return field
            }
            val nameCharacteristic = this.getNameCharacteristic() ?: return ""
            return nameCharacteristic.stringValue
        }
        set(value) {
            field = value
            this.updatedAt = Date()
        }

    var order = 0

    var cachedLayoutData: String? = null
    var cachedLayoutRotation = 0
    /**
     * Built from uuid through a string template, so a null uuid gives "null.png".
     */
    val layoutCacheFileName: String
        get() = "${this.uuid}.png"

    var motionSensorState = false

    var primaryRemote: Remote? = null
    var pairedRemoteUuids: RealmList<String>? = null

    var isProvisioned = false

    /**
     * The stored value survives while the feature is unsupported, but reads then return 0. For
     * example, a stored 20 reads as 0 until supportsBrightnessSensorFeature becomes true.
     */
    var userMinBrightness: Int = 0
        get() = if (this.supportsBrightnessSensorFeature()) {
            field
        } else 0

        set(value) {
            field = value
        }

    /**
     * Same gating as userMinBrightness, except an unsupported device reads 100, so min and max
     * read as the full 0 to 100 range.
     */
    var userMaxBrightness: Int = 0
        get() = if (this.supportsBrightnessSensorFeature()) {
            field
        } else 100

        set(value) {
            field = value
        }

    var homeSyncAuthenticationToken: ByteArray? = null
    var provisionAuthToken: String? = null

    /**
     * The getter checks support on every read, so a stored true still reads false on a device
     * without the feature.
     */
    var isBrightnessSensorEnabled = false
        get() = this.supportsBrightnessSensorFeature() && field
        private set

    /**
     * On an unsupported device this stores false whatever is passed, so a later gain of support
     * does not turn the sensor on by itself.
     */
    fun setIsBrightnessSensorEnabled(enableBrightnessSensor: Boolean) {
        this.isBrightnessSensorEnabled = this.supportsBrightnessSensorFeature() && enableBrightnessSensor
    }

    /**
     * Collects the type string of every service in order. A null or invalid services list gives an
     * empty list, so every id check in isType and accessoryType then fails.
     */
    private fun getServiceIds(): ArrayList<String> {
        val serviceIds: ArrayList<String>
        if (this.services?.isValid == true) {
            serviceIds = ArrayList(this.services?.size ?: 0)
            for (service in this.services!!) {
                serviceIds.add(service.type!!)
            }
        } else {
            serviceIds = ArrayList()
        }

        return serviceIds
    }

    /**
     * Used by the name getter as the fallback when no name is stored.
     */
    private fun getNameCharacteristic(): Characteristic? {
        return this.getCharacteristic("3E", "23")
    }

    companion object {

        /**
         * Model numbers matched against the model characteristic and unpairedModel. Some checks
         * use contains and others exact equality, so a suffix on a model string changes which
         * checks match.
         */
        const val A19_MODEL_NO = "NL45"
        const val LIGHT_STRIPS_MODEL_NO = "NL55"
        const val SECRETLABS_LIGHT_STRIPS_MODEL_NO = "NL62"
        const val AURORA_MODEL_NO = "NL22"
        const val CANVAS_MODEL_NO = "NL29"
        const val IVY_MODEL_NO = "NL08-0800"
        const val ELEMENTS_MODEL_NO = "NL52"
        const val OLD_ELEMENTS_MODEL_NO = "NL42E"
        const val LINES_MODEL_NO = "NL59"
        const val ULP_MODEL_NO = "NL42"
        /**
         * Matched as a substring of service names and SSIDs; getDeviceNameFromSSID keeps the last
         * four characters of SSIDs containing it.
         */
        const val ULP_MIJIA_SSID = "nnleaf-light-glbulp_miap"
        const val NIGHTLIGHT_MODEL_NO = "NL46"
        const val ACCESSORY_RHYTHM_LEGACY_MODE_TAG = "ACCESSORY_RHYTHM_LEGACY_MODE_TAG"
        const val ACCESSORY_BRIGHTNESS_SENSOR_PROGRESS_TAG = "ACCESSORY_BRIGHTNESS_SENSOR_PROGRESS_TAG"
        const val ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG = "ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG"
        const val ACCESSORY_RESTORE_PROGRESS_STATUS_TAG = "ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG"
        /**
         * State codes for getImageRes(state); any other value there gives the regular bulb icon.
         */
        const val IMAGE_RES_REGULAR = 2
        const val IMAGE_RES_ON = 1
        const val IMAGE_RES_OFF = 0

        /**
         * Values meant for the rhythmLegacyMode field.
         */
        const val RHYTHM_LEGACY_MODE_BORDER_ROUTER = 2
        const val RHYTHM_LEGACY_MODE_RHYTHM = 1

        const val ACCESSORY_UUID_TAG = "ACCESSORY_UUID_TAG"

        const val SMARTER_HUB_MODEL_NO = "NL14" // smarter hub

        /**
         * Each mean is the midpoint of its range: (1500 + 4000) / 2 = 2750 and (2128 + 6535) / 2 =
         * 4331.5.
         */
        const val PANEL_ELEMENT_MIN_TEMPERATURE = 1500f
        const val PANEL_ELEMENT_MAX_TEMPERATURE = 4000f
        const val PANEL_ELEMENT_MEAN_TEMPERATURE = 2750f

        const val PANEL_GENERIC_MIN_TEMPERATURE = 2128f
        const val PANEL_GENERIC_MAX_TEMPERATURE = 6535f
        const val PANEL_GENERIC_MEAN_TEMPERATURE = 4331.5f

        const val CALIBRATION_SUCCESSFUL = 0
        const val CALIBRATION_INTERRUPTED = -1
        const val CALIBRATION_ERROR = -2

        const val TAG = "Accessory.class"

        /**
         * The first matching branch wins, so order decides overlaps. "NL42E" contains
         * OLD_ELEMENTS_MODEL_NO, which is tested before ULP_MODEL_NO, and so gives ELEMENTS rather
         * than ULP. The bottom branches need an exact case-insensitive match, so "NL45" gives A19
         * but "NL45-2" gives INCOMPATIBLE_DEVICE.
         */
        @JvmStatic
        fun getAccessoryTypeFromServiceName(serviceName: String): Accessory.TYPE {
            return when {
                serviceName.contains("Aurora", ignoreCase = true) -> Accessory.TYPE.AURORA
                serviceName.contains("Light Panels", ignoreCase = true) -> Accessory.TYPE.AURORA
                serviceName.contains(AURORA_MODEL_NO, ignoreCase = true) -> Accessory.TYPE.AURORA
                serviceName.contains("Canvas", ignoreCase = true) -> Accessory.TYPE.CANVAS
                serviceName.contains(CANVAS_MODEL_NO, ignoreCase = true) -> Accessory.TYPE.CANVAS
                serviceName.contains("Elements", ignoreCase = true) -> Accessory.TYPE.ELEMENTS
                serviceName.contains(ELEMENTS_MODEL_NO, ignoreCase = true) -> Accessory.TYPE.ELEMENTS
                serviceName.contains(OLD_ELEMENTS_MODEL_NO, ignoreCase = true) -> Accessory.TYPE.ELEMENTS
                serviceName.contains("Shapes", ignoreCase = true) -> Accessory.TYPE.ULP
                serviceName.contains("Hex", ignoreCase = true) -> Accessory.TYPE.ULP
                serviceName.contains(ULP_MODEL_NO, ignoreCase = true) -> Accessory.TYPE.ULP
                serviceName.contains(ULP_MIJIA_SSID, ignoreCase = true) -> Accessory.TYPE.ULP
                serviceName.contains("Hub", ignoreCase = true) -> Accessory.TYPE.HUB
                serviceName.contains(SMARTER_HUB_MODEL_NO, ignoreCase = true) -> Accessory.TYPE.HUB
                serviceName.contains("Lines", ignoreCase = true) -> Accessory.TYPE.LINES
                serviceName.contains(LINES_MODEL_NO, ignoreCase = true) -> Accessory.TYPE.LINES
                serviceName.equals(NIGHTLIGHT_MODEL_NO, ignoreCase = true) -> Accessory.TYPE.NIGHTLIGHT
                serviceName.equals(SECRETLABS_LIGHT_STRIPS_MODEL_NO, ignoreCase = true) -> Accessory.TYPE.SECRETLABS_LIGHT_STRIPS
                serviceName.equals(LIGHT_STRIPS_MODEL_NO, ignoreCase = true) -> Accessory.TYPE.LIGHT_STRIPS
                serviceName.equals(A19_MODEL_NO, ignoreCase = true) -> Accessory.TYPE.A19
                serviceName.equals(LINES_MODEL_NO, ignoreCase = true) -> Accessory.TYPE.LINES
                else -> Accessory.TYPE.INCOMPATIBLE_DEVICE
            }
        }

        /**
         * Paired primaries and Essentials read the serial characteristic themselves. Other paired
         * records read it from their primary record, and unpaired records derive the id from
         * cloudDeviceID. getDeviceID and the power event in getWarnings build on this value.
         */
        @JvmStatic
        fun getJalnerelId(accessory: Accessory): String {
            return if (accessory.isPaired) {
                val characteristic = when {
                    // All Primary Accessories and Essentials Bulbs Checked Here
                    (accessory.accessoryServerInstanceId == 1L || accessory.isEssentials) -> {
                        accessory.getCharacteristic("3E", "30")
                    }
                    else -> {
                        // For Bridged accessories Checked Here
                        var primaryAccessory: Accessory? = null
                        // The default Realm is opened and closed around the lookup. The query
                        // skips records flagged deleted, so a soft-deleted primary leaves the
                        // characteristic null and the id empty.
                        Realm.getDefaultInstance().use { realm ->
                            if (accessory.accessoryPairingId != null) {
                                primaryAccessory = realm.where(Accessory::class.java)
                                        .equalTo("uuid", accessory.accessoryPairingId + "-1")
                                        .equalTo("deleted", false)
                                        .findFirst()
                            }

                            primaryAccessory?.getCharacteristic("3E", "30")
                        }
                    }
                }

                // Without a serial number characteristic the id stays empty
                val jalnerelId = if (characteristic != null) {
                    // When the characteristic exists but holds no string, the pairing id stands in
                    // instead.
                    characteristic.stringValue ?: accessory.accessoryPairingId
                } else null
                jalnerelId ?: ""
            } else {
                // Unpaired records keep the part of cloudDeviceID before the first colon,
                // mirroring getDeviceID's format: "S123:1" gives "S123". A null cloudDeviceID
                // gives an empty string.
                accessory.cloudDeviceID?.split(':')?.get(0) ?: ""
            }
        }

        /**
         * Check if Accessory TYPE is one of bluetooth connected Accessories
         *
         * @param accessoryType TYPE of the Accessory to check
         * @return True if it is a bluetooth connected Accessory Type, else False
         */
        @JvmStatic
        fun IsBluetoothAccessoryType(accessoryType: TYPE): Boolean {
            // These are the same three types that isEssentials tests through isType.
            return accessoryType == TYPE.LIGHT_STRIPS ||
                    accessoryType == TYPE.A19 ||
                    accessoryType == TYPE.SECRETLABS_LIGHT_STRIPS
        }

        @JvmStatic
        fun getDeviceNameFromSSID(ssid: String): String {
            // An SSID that contains the constant is longer than four characters, so taking the
            // last four never starts below index 0. Every other SSID is returned unchanged.
            var cleanName = ssid
            if (ssid.contains(ULP_MIJIA_SSID, ignoreCase = true)) {
                // Cleaning up the name
                // nnleaf-light-glbulp_miap1234567890 -> we want the last 4 chars
                cleanName = "Shapes" + " " + ssid.subSequence(ssid.length - 4, ssid.length)
            }

            return cleanName
        }

    }

    /**
     * Returns the first match in service order, then characteristic order, and null when this
     * object is no longer a valid Realm object or has no services. Nearly every feature check in
     * this class ends up here.
     */
    fun getCharacteristic(serviceType: String, characteristicType: String): Characteristic? {
        if (this.isValid && this.services != null) {
            for (service in this.services!!) {
                if (service.type != null && service.type == serviceType) {
                    if (service.characteristics != null) {
                        for (characteristic in service.characteristics!!) {
                            if (characteristic.type != null && characteristic.type == characteristicType) {
                                return characteristic
                            }
                        }
                    }
                }
            }
        }

        return null
    }

    /**
     * Only Elements gets the short id; every other type, including a null accessoryType, gets the
     * long one.
     */
    fun getTemperatureCharacteristicIiD() : String {
        return when(this.accessoryType) {
            TYPE.ELEMENTS -> {
                "CE"
            }
            else -> {
                "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD"
            }
        }
    }

    fun canBeConnected(): Boolean {
        return this.isReachable || this.isMQTTConnected
    }

    /**
     * Collects every match across all services rather than the first one, so a characteristic type
     * present in several services appears once per service. Unlike getCharacteristic, it does not
     * check isValid.
     */
    fun getCharacteristics(characteristicType: String): List<Characteristic> {
        val characteristics: MutableList<Characteristic> = ArrayList()
        if (this.services != null) {
            for (service in this.services!!) {
                for (characteristic in service.characteristics!!) {
                    if (characteristic.type != null && characteristic.type == characteristicType) {
                        characteristics.add(characteristic)
                    }
                }
            }
        }

        return characteristics
    }

    /**
     * Paired records are classified from the model characteristic, then from service ids. Unpaired
     * records use unpairedModel, which accepts only six types; for instance an unpaired hub or
     * Lines model gives null.
     */
    val accessoryType: TYPE? get() {
        if (this.isPaired) {
            val serviceIds: List<String> = this.getServiceIds()
            val modelCharacteristic = this.getCharacteristic("3E", "21")
            // Every paired branch sits inside this let, so a paired accessory without a model
            // string gives null, even if its services would match the checks below.
            modelCharacteristic?.stringValue?.let {
                val modelType = Companion.getAccessoryTypeFromServiceName(it)
                when (modelType) {
                    // An Aurora model becomes RHYTHM when isRhythmConnected holds. getModelNumber
                    // and the image getters map RHYTHM back to the Aurora assets.
                    TYPE.AURORA -> return if (this.isRhythmConnected()) TYPE.RHYTHM else modelType
                    TYPE.CANVAS, TYPE.ULP, TYPE.ELEMENTS, TYPE.HUB, TYPE.LIGHT_STRIPS, TYPE.A19, TYPE.LINES, TYPE.SECRETLABS_LIGHT_STRIPS -> return modelType
                    else -> {
                    }
                }

                when {
                    // Models not matched above fall back to service ids. A "43" service that has
                    // either of the two extra characteristics is a color light; otherwise an
                    // IVY_MODEL_NO model is IVY, and anything else is a plain light.
                    serviceIds.contains("43") -> {
                        return if (this.getCharacteristic("43", "13") != null || this.getCharacteristic("43", "2F") != null) {
                            TYPE.COLOR_LIGHT
                        } else if (modelCharacteristic.stringValue?.contains(IVY_MODEL_NO) == true) {
                            TYPE.IVY
                        } else {
                            TYPE.LIGHT
                        }
                    }
                    serviceIds.contains("A18E3901-CFA1-4D37-A10F-0071CEEEEEBD") -> return TYPE.DELETABLE_BRIDGED_ACCESSORY
                    else -> {}
                }
            }
        } else {
            this.unpairedModel?.let {
                val unpairedType = Companion.getAccessoryTypeFromServiceName(it)
                when (unpairedType) {
                    TYPE.AURORA, TYPE.CANVAS, TYPE.ELEMENTS, TYPE.ULP, TYPE.A19, TYPE.LIGHT_STRIPS -> return unpairedType
                    else -> {
                    }
                }
            }
        }

        return null
    }

    /**
     * Goes through accessoryType, so RHYTHM reports the Aurora model number, and types without a
     * model constant, or a null type, give an empty string.
     */
    fun getModelNumber(): String {
        return when (this.accessoryType) {
            TYPE.AURORA, TYPE.RHYTHM -> {
                AURORA_MODEL_NO
            }
            TYPE.CANVAS -> {
                CANVAS_MODEL_NO
            }
            TYPE.IVY -> {
                IVY_MODEL_NO
            }
            TYPE.ELEMENTS -> {
                ELEMENTS_MODEL_NO
            }
            TYPE.ULP -> {
                ULP_MODEL_NO
            }
            TYPE.A19 -> {
                A19_MODEL_NO
            }
            TYPE.HUB -> {
                SMARTER_HUB_MODEL_NO
            }
            TYPE.LIGHT_STRIPS -> {
                LIGHT_STRIPS_MODEL_NO
            }
            TYPE.SECRETLABS_LIGHT_STRIPS -> {
                SECRETLABS_LIGHT_STRIPS_MODEL_NO
            }
            TYPE.LINES -> {
                LINES_MODEL_NO
            }
            else -> {
                ""
            }
        }
    }

    /**
     * A null accessoryType, as well as IVY and the other unlisted types, falls to the Ivy bulb
     * drawable.
     */
    fun getImageRes(): Int {
        return when (this.accessoryType) {
            TYPE.AURORA, TYPE.RHYTHM -> {
                R.drawable.ic_light_panels
            }
            TYPE.CANVAS -> {
                R.drawable.ic_canvas
            }
            TYPE.ULP -> {
                R.drawable.ic_shapes
            }
            TYPE.ELEMENTS -> {
                R.drawable.ic_elements
            }
            TYPE.HUB -> {
                R.drawable.ic_ivy_hub
            }
            TYPE.COLOR_LIGHT -> {
                R.mipmap.colour_bulb_icon
            }
            TYPE.LIGHT -> {
                R.mipmap.regular_bulb_icon
            }
            TYPE.A19 -> {
                R.drawable.ic_a19
            }
            TYPE.LIGHT_STRIPS -> {
                R.drawable.ic_light_strip
            }
            TYPE.SECRETLABS_LIGHT_STRIPS -> {
                R.drawable.ic_secretlab_magrgb
            }
            TYPE.LINES -> {
                R.drawable.ic_lines
            }
            else -> {
                R.drawable.ic_ivy_bulb
            }
        }
    }

    /**
     * Returns 0, not a drawable id, when accessoryType is null, which callers need to handle
     * before loading a resource. The state picks the icon family first, and the type then picks
     * the icon inside it.
     */
    fun getImageRes(state: Int): Int {
        val accessoryType = this.accessoryType ?: return 0
        return when (state) {
            IMAGE_RES_REGULAR -> {
                when (accessoryType) {
                    TYPE.AURORA, TYPE.RHYTHM -> {
                        R.drawable.lightpanel_simple_icon
                    }
                    TYPE.CANVAS -> {
                        R.drawable.canvas_simple_icon
                    }
                    TYPE.ULP -> {
                        R.drawable.ic_hex
                    }
                    TYPE.ELEMENTS -> {
                        R.drawable.ic_wood_hexagon
                    }
                    TYPE.HUB -> {
                        R.drawable.hub_icon
                    }
                    TYPE.LINES -> {
                        R.drawable.ic_lines
                    }
                    TYPE.COLOR_LIGHT -> {
                        R.mipmap.colour_bulb_icon
                    }
                    TYPE.LIGHT -> {
                        R.mipmap.regular_bulb_icon
                    }
                    else -> {
                        R.drawable.ivy_bulb_icon
                    }
                }
            }
            IMAGE_RES_OFF -> {
                when (accessoryType) {
                    TYPE.AURORA, TYPE.RHYTHM -> {
                        R.drawable.lightpanel_simple_grey_icon
                    }
                    TYPE.CANVAS -> {
                        R.drawable.canvas_simple_grey_icon
                    }
                    TYPE.ULP, TYPE.ELEMENTS -> {
                        R.drawable.ic_hex
                    }
                    TYPE.HUB -> {
                        R.drawable.hub_grey_icon
                    }
                    TYPE.LINES -> {
                        R.drawable.ic_lines
                    }
                    TYPE.COLOR_LIGHT -> {
                        R.mipmap.colour_bulb_icon_off
                    }
                    TYPE.LIGHT -> {
                        R.mipmap.regular_bulb_icon_off
                    }
                    else -> {
                        R.drawable.ivy_bulb_grey_icon
                    }
                }
            }
            IMAGE_RES_ON -> {
                when (accessoryType) {
                    TYPE.AURORA, TYPE.RHYTHM -> {
                        R.drawable.lightpanel_simple_green_icon
                    }
                    TYPE.CANVAS -> {
                        R.drawable.canvas_simple_green_icon
                    }
                    TYPE.ULP, TYPE.ELEMENTS -> {
                        R.drawable.hexagons_simple_green_icon
                    }
                    TYPE.HUB -> {
                        R.drawable.hub_green_icon
                    }
                    TYPE.COLOR_LIGHT -> {
                        R.mipmap.colour_bulb_icon_on
                    }
                    TYPE.LIGHT -> {
                        R.mipmap.regular_bulb_icon_on
                    }
                    else -> {
                        R.drawable.ivy_bulb_green_icon
                    }
                }
            }
            else -> {
                R.mipmap.regular_bulb_icon
            }
        }
    }

    /**
     * Selects every record sharing this pairing id except instance 1. When called on a bridged
     * record, the results include that record itself.
     */
    fun getBridgedAccessories(realm: Realm): RealmResults<Accessory> {
        return realm.where(Accessory::class.java)
                .equalTo("accessoryPairingId", this.accessoryPairingId)
                .notEqualTo("accessoryServerInstanceId", 1)
                .findAll()
    }

    /**
     * Reads the model characteristic and service ids again and logs on every call, and each
     * boolean property below calls it afresh. Types without a branch that returns true fall
     * through to false.
     */
    private fun isType(type: Accessory.TYPE): Boolean {
        val serviceIds: List<String> = this.getServiceIds()
        val typeCharacteristic = this.getCharacteristic("3E", "21")
        JalnerelLog.d("isType", "type is ${typeCharacteristic?.stringValue}")
        when (type) {
            TYPE.HUB -> {
                // A hub needs both service ids and must not also match AURORA, which is checked
                // through a recursive isType call.
                if (serviceIds.contains("A18E2901-CFA1-4D37-A10F-0071CEEEEEBD")) {
                    if (serviceIds.contains("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD")) {
                        if (!this.isType(TYPE.AURORA)) {
                            return true
                        }
                    }
                }
            }
            TYPE.AURORA -> {
                typeCharacteristic?.stringValue?.let {
                    if (it.contains(AURORA_MODEL_NO)) {
                        return true
                    }
                }
            }
            TYPE.NIGHTLIGHT -> {
                typeCharacteristic?.stringValue?.let {
                    if (it.contains(NIGHTLIGHT_MODEL_NO)) {
                        return true
                    }
                }
            }
            TYPE.CANVAS -> {
                typeCharacteristic?.stringValue?.let {
                    if (it.contains(CANVAS_MODEL_NO)) {
                        return true
                    }
                }
            }
            // Delegates entirely to isRhythmConnected, unlike accessoryType, which checks it only
            // for Aurora models.
            TYPE.RHYTHM -> return isRhythmConnected()
            TYPE.ELEMENTS -> {
                typeCharacteristic?.stringValue?.let {
                    if (it.contains(ELEMENTS_MODEL_NO)) {
                        return true
                    }
                }
                typeCharacteristic?.stringValue?.let {
                    if (it.contains(OLD_ELEMENTS_MODEL_NO)) {
                        return true
                    }
                }
            }
            TYPE.LINES -> {
                typeCharacteristic?.stringValue?.let {
                    if (it.contains(LINES_MODEL_NO)) {
                        return true
                    }
                }
            }
            TYPE.ULP -> {
                typeCharacteristic?.stringValue?.let {
                    if (it.contains(ULP_MODEL_NO)) {
                        return true
                    }
                }
            }
            // Any "43" service counts, so every color light is also a light here.
            TYPE.LIGHT -> {
                return serviceIds.contains("43")
            }
            TYPE.COLOR_LIGHT -> {
                if (serviceIds.contains("43")) {
                    if (this.getCharacteristic("43", "13") != null || this.getCharacteristic("43", "2F") != null) {
                        return true
                    }
                }
            }
            // IVY needs an exact model match here, while accessoryType accepts any model string
            // that contains IVY_MODEL_NO.
            TYPE.IVY -> {
                if (typeCharacteristic?.stringValue == IVY_MODEL_NO)
                    return true
            }
            // ACCESSORY and ESSENTIALS run no check, so isType returns false for them.
            TYPE.ACCESSORY -> {
            }
            TYPE.DELETABLE_BRIDGED_ACCESSORY -> {
                return serviceIds.contains("A18E3901-CFA1-4D37-A10F-0071CEEEEEBD")
            }
            TYPE.ESSENTIALS -> {
            }
            TYPE.A19 -> {
                // equals on a nullable String is null-safe, so a missing model characteristic
                // gives false here.
                if (typeCharacteristic?.stringValue.equals(A19_MODEL_NO))
                    return true
            }
            TYPE.LIGHT_STRIPS -> {
                if (typeCharacteristic?.stringValue.equals(LIGHT_STRIPS_MODEL_NO))
                    return true
            }
            TYPE.SECRETLABS_LIGHT_STRIPS -> {
                if (typeCharacteristic?.stringValue.equals(SECRETLABS_LIGHT_STRIPS_MODEL_NO))
                    return true
            }
            else -> {
            }

        }
        return false
    }

    /**
     * Same check as isSecretLabsLightStrip.
     */
    val isSmarterPartnerProduct: Boolean
        get() = isType(TYPE.SECRETLABS_LIGHT_STRIPS)

    val isSecretLabsLightStrip: Boolean
        get() = isType(TYPE.SECRETLABS_LIGHT_STRIPS)

    val isA19: Boolean
        get() = isType(TYPE.A19)

    val isLightStrip: Boolean
        get() = isType(TYPE.LIGHT_STRIPS)

    val isHub: Boolean
        get() = isType(TYPE.HUB)

    val isIvy: Boolean
        get() = isType(TYPE.IVY)

    val isLight: Boolean
        get() = isType(TYPE.LIGHT)

    val isColorLight: Boolean
        get() = isType(TYPE.COLOR_LIGHT)


    val isAurora: Boolean
        get() = isType(TYPE.AURORA)

    /**
     * The getters from here on first require a valid services list, which isAurora and the getters
     * above do not check.
     */
    val isCanvas: Boolean
        get() = this.services?.isValid == true && isType(TYPE.CANVAS)

    val isULP: Boolean
        get() = this.services?.isValid == true && isType(TYPE.ULP)

    val isElements: Boolean
        get() = this.services?.isValid == true && isType(TYPE.ELEMENTS)

    val isLines: Boolean
        get() = this.services?.isValid == true && isType(TYPE.LINES)

    /**
     * Based on services and the model characteristic, while isEssentialsModel looks at
     * unpairedModel, so the two can disagree for one record.
     */
    val isEssentials: Boolean
        get() = this.services?.isValid == true && (isType(TYPE.SECRETLABS_LIGHT_STRIPS) || isType(TYPE.LIGHT_STRIPS) || isType(TYPE.A19))

    val isNightLight: Boolean
        get() = this.services?.isValid == true && isType(TYPE.NIGHTLIGHT)

    /**
     * Only Canvas and ULP count; Elements supports touch in supportsTouchFeature but is not
     * interactive here.
     */
    val isInteractive: Boolean
        get() = this.isCanvas || this.isULP

    /**
     * Paired records rely on the type getters alone. Unpaired records match any panel model number
     * as a substring of unpairedModel, and a null unpairedModel gives false.
     */
    val isLightPanel: Boolean
        get() {
            return when {
                this.isCanvas || this.isAurora || this.isULP || this.isElements || this.isLines -> true
                this.isPaired() -> false
                else -> {
                    this.unpairedModel?.let {
                        return@let listOf(AURORA_MODEL_NO, CANVAS_MODEL_NO, ULP_MODEL_NO, ELEMENTS_MODEL_NO, OLD_ELEMENTS_MODEL_NO, LINES_MODEL_NO).any { lightPanelType ->
                            it.contains(lightPanelType)
                        }
                    } ?: run {
                        false
                    }
                }
            }
        }

    /**
     * Lines qualifies as a border router in isThreadBorderRouter but is excluded here.
     */
    val supportRhythmLegacyMode: Boolean
        get() = !isLines && isThreadBorderRouter()


    /**
     * Night lights and Lines qualify outright, while Elements and ULP need both firmware and
     * hardware at or above their Thread minimums.
     */
    fun isThreadBorderRouter(): Boolean {
        var returnValue = false
        if (isNightLight
                || this.isLines
                || (isElements && Helpers.versionGreaterThanOrEqualTo(this.getFirmwareVersion(), Constants.MIN_THREAD_ELEMENTS_FIRMWARE_VERSION) && Helpers.versionGreaterThanOrEqualTo(this.getHardwareVersion(), Constants.MIN_THREAD_ELEMENTS_HARDWARE_VERSION))
                || (isULP && Helpers.versionGreaterThanOrEqualTo(this.getFirmwareVersion(), Constants.MIN_THREAD_SHAPES_FIRMWARE_VERSION) && Helpers.versionGreaterThanOrEqualTo(this.getHardwareVersion(), Constants.MIN_THREAD_SHAPES_HARDWARE_VERSION))) {
            returnValue = true
        }
        JalnerelLog.d(TAG, "returnValue $returnValue ${this.getFirmwareVersion()} ${this.getHardwareVersion()}")
        return returnValue
    }

    /**
     * Covers devices whose hardware already meets the Thread minimum but whose firmware is still
     * below it. Night lights count here too, so they are both current and potential border
     * routers, and Lines never appears here.
     */
    fun isPotentialThreadBorderRouter(): Boolean {
        var returnValue = false;
        if (this.isNightLight
                || (this.isElements && Helpers.versionLessThan(this.getFirmwareVersion(), Constants.MIN_THREAD_ELEMENTS_FIRMWARE_VERSION) && Helpers.versionGreaterThanOrEqualTo(this.getHardwareVersion(), Constants.MIN_THREAD_ELEMENTS_HARDWARE_VERSION))
                || (this.isULP && Helpers.versionLessThan(this.getFirmwareVersion(), Constants.MIN_THREAD_SHAPES_FIRMWARE_VERSION) && Helpers.versionGreaterThanOrEqualTo(this.getHardwareVersion(), Constants.MIN_THREAD_SHAPES_HARDWARE_VERSION))) {
            returnValue = true;
        }
        JalnerelLog.d(TAG, "returnValue $returnValue ${this.getFirmwareVersion()} ${this.getHardwareVersion()}")
        return returnValue
    }

    enum class ThreadRole {
        BorderRouter, Leader, Router, Child, Joining, Detached, Disabled, Unknown
    }

    /**
     * A device found by isThreadBorderRouter short-circuits to BorderRouter before the role
     * characteristic is read; a missing characteristic gives Unknown.
     */
    fun getThreadRole(): ThreadRole {
        if (this.isThreadBorderRouter()) {
            return ThreadRole.BorderRouter
        }
        val threadRoleCharacteristic = getCharacteristic("00000701-0000-1000-8000-0026BB765291", "00000703-0000-1000-8000-0026BB765291")
        if (threadRoleCharacteristic != null) {
            val role = threadRoleCharacteristic.longValue
            // Bits are tested from 6 down to 1, and the highest set bit wins. For example, 0x30
            // has bits 5 and 4 set and gives Leader. A value of 0 gives Disabled, while 0x01, with
            // only bit 0 set, gives Unknown.
            return when {
                (((role shr 6) and 0x01) != 0L) -> ThreadRole.BorderRouter
                (((role shr 5) and 0x01) != 0L) -> ThreadRole.Leader
                (((role shr 4) and 0x01) != 0L) -> ThreadRole.Router
                (((role shr 3) and 0x01) != 0L) -> ThreadRole.Child
                (((role shr 2) and 0x01) != 0L) -> ThreadRole.Joining
                (((role shr 1) and 0x01) != 0L) -> ThreadRole.Detached
                (role == 0L) -> ThreadRole.Disabled
                else -> ThreadRole.Unknown
            }
        }
        return ThreadRole.Unknown
    }

    val isDeletableBridgedAccessory: Boolean
        get() = isType(TYPE.DELETABLE_BRIDGED_ACCESSORY)

    /**
     * && binds tighter than ||, so the rhythm characteristic matters only for Aurora. Canvas, ULP,
     * Elements and Lines always count as connected.
     */
    fun isRhythmConnected(): Boolean {
        val rhythmModeCharacteristic = this.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6906-CFA1-4D37-A10F-0071CEEEEEBD")

        return (this.isAurora && (rhythmModeCharacteristic != null
                && rhythmModeCharacteristic.booleanValue) || this.isCanvas || this.isULP || this.isElements || this.isLines)
    }

    /**
     * Only Aurora needs a firmware check; the newer panel types always qualify.
     */
    fun isRhythmCompatible(): Boolean {
        return (this.isAurora && Helpers.versionGreaterThanOrEqualTo(this.getFirmwareVersion(), Constants.MIN_RHYTHM_COMPATIBLE_AURORA_FIRMWARE_VERSION))
                || this.isCanvas || this.isULP || this.isElements || this.isLines
    }

    /**
     * Canvas and Aurora are checked against their own firmware minimums. The other panel types
     * always qualify, and anything else does not.
     */
    val playlistEnabled: Boolean get() {
        return when {
            isCanvas -> Helpers.versionGreaterThanOrEqualTo(getFirmwareVersion(), Constants.MIN_PLAYLIST_CANVAS_FIRMWARE_VERSION)
            isAurora -> Helpers.versionGreaterThanOrEqualTo(getFirmwareVersion(), Constants.MIN_PLAYLIST_LP_FIRMWARE_VERSION)
            isULP || isElements || isLines -> true
            else -> false
        }
    }

    /**
     * False for anything but Aurora, and false when the characteristic is missing.
     */
    fun isRhythmInputAvailable(): Boolean {
        if (!this.isAurora) {
            return false
        }

        val characteristic = this.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6909-CFA1-4D37-A10F-0071CEEEEEBD")
        return characteristic != null && characteristic.booleanValue
    }

    /**
     * Gives 0 both for non-Aurora devices and when the mode characteristic is missing, so 0 cannot
     * tell those cases apart from a real mode of 0.
     */
    val rhythmMode: Int get() {
        if (this.isAurora) {
            val characteristic = this.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6908-CFA1-4D37-A10F-0071CEEEEEBD")
            characteristic?.longValue?.toInt()?.let { return it }
        }
        return 0
    }

    fun getSerialNumber(): String? {
        val characteristic = this.getCharacteristic("3E", "30")

        return characteristic?.stringValue
    }

    /**
     * Cuts the version to at most ten characters, so "5.1.0.12345678" becomes "5.1.0.1234". A
     * missing value gives "N/A", which is what the Helpers version comparisons receive in that
     * case.
     */
    fun getFirmwareVersion(): String {
        val characteristic = this.getCharacteristic("3E", "52")

        val version = characteristic?.stringValue
        return version?.substring(0, 10.coerceAtMost(version.length)) ?: "N/A"
    }

    /** paired, with the services read from the device */
    val isCompletelyAdded: Boolean
        get() = isPaired() && services?.isNotEmpty() == true

    val hardwareRevision: String?
        get() = this.getCharacteristic("3E", "53")?.stringValue

    /**
     * Prefers the first characteristic and falls back to the "37" characteristic in the same
     * service.
     */
    val debugModelNumber: String?
        get() = (this.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD")
            ?: this.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "37"))?.stringValue

    /**
     * Defaults to "0.0.0" when missing, unlike getFirmwareVersion's "N/A".
     */
    fun getHardwareVersion(): String {
        val characteristic = this.getCharacteristic("3E", "53")

        return characteristic?.stringValue ?: "0.0.0"
    }

    /**
     * Only the presence of the characteristic matters, not its value, together with
     * isRhythmConnected.
     */
    fun isMotionSensorActive(): Boolean {
        val motionSensorEnabledCharacteristic = this.getCharacteristic("85", "A18EA902-CFA1-4D37-A10F-0071CEEEEEBD")

        return motionSensorEnabledCharacteristic != null && this.isRhythmConnected()
    }

    /**
     * The firmware check applies only to Aurora, because && binds tighter than the || chain.
     */
    fun isEmbeddedScheduleCompatible(): Boolean {
        return (this.isULP
                || this.isCanvas || this.isElements || this.isLines || this.isAurora && Helpers.versionGreaterThanOrEqualTo(this.getFirmwareVersion(), Constants.MIN_EMBED_SCHED_COMPATIBLE_AURORA_FIRMWARE_VERSION))
    }

    /**
     * The characteristic holds Base64 text that decodes to ASCII JSON with a "warnings" array of
     * objects keyed by "type". Every call decodes it again. Any exception, such as bad Base64 or a
     * missing field, is swallowed, and the warnings added before the failure are still returned.
     */
    fun getWarnings(): List<Warning> {
        val warnings = ArrayList<Warning>()
        val warningCharacteristic = this.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7905-CFA1-4D37-A10F-0071CEEEEEBD")
        if (warningCharacteristic?.stringValue != null) {
            try {
                val parser = JsonParser()
                val decoded = Base64.decode(warningCharacteristic.stringValue, Base64.DEFAULT)
                val element = parser.parse(String(decoded, StandardCharsets.US_ASCII))
                val warningBlob = element.asJsonObject
                if (warningBlob.getAsJsonArray("warnings") != null) {
                    for (warningsArray in warningBlob.getAsJsonArray("warnings")) {
                        if (warningsArray.asJsonObject.get("type") != null)
                            when {
                                // Type 1 adds one PanelError per entry in "panelErrors"; type
                                // numbers without a branch add nothing.
                                warningsArray.asJsonObject.get("type").asInt == 1 ->
                                    for (panelError in warningsArray.asJsonObject.get("panelErrors").asJsonArray) {
                                        warnings.add(Warning.PanelError(panelError.asJsonObject, this.uuid ?: ""))
                                    }
                                warningsArray.asJsonObject.get("type").asInt == 2 -> {
                                    // When supplies is 0 and minSupplies is above 1, a logging
                                    // event is sent with the device id on every parse. Because
                                    // canOptimizePowerSupplies, needTimeReset and displayWarnings
                                    // all call getWarnings, each of them can send it again.
                                    if (warningsArray.asJsonObject.get("data").asJsonObject.get("supplies").asInt == 0
                                            && warningsArray.asJsonObject.get("data").asJsonObject.get("minSupplies").asInt > 1) {
                                        val data: HashMap<String, Any> = hashMapOf("serial" to getJalnerelId(this))
                                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(data, "POWER_DIAGNOSTIC", "psu_01_issue")
                                    }
                                    warnings.add(Warning.LimitedPower(warningsArray.asJsonObject.get("data").asJsonObject, this.uuid ?: ""))
                                }
                                warningsArray.asJsonObject.get("type").asInt == 4 -> {
                                    warnings.add(Warning.NoRotation(this.uuid ?: ""))
                                }
                                warningsArray.asJsonObject.get("type").asInt == 5 -> {
                                    warnings.add(Warning.TimeNotSet(this.uuid ?: ""))
                                }
                                warningsArray.asJsonObject.get("type").asInt == 6 -> {
                                    warnings.add(Warning.MixedPower(this.uuid ?: ""))
                                }
                            }
                    }
                }
            } catch (e: Exception) {
            }
        }
        return warnings
    }

    /**
     * Same list as getWarnings without the TimeNotSet entries, which needTimeReset reports
     * separately.
     */
    val displayWarnings: List<Warning> get() {
        return this.getWarnings().filter { !(it is Warning.TimeNotSet) }
    }

    /**
     * Two unsaved instances with null uuids compare equal, since null == null holds.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Accessory) {
            return false
        }
        return this.uuid == other.uuid
    }

    override fun hashCode(): Int {
        return Objects.hash(this.uuid)
    }

    fun hasRhythm(): Boolean {
        return isType(TYPE.RHYTHM)
    }

    /**
     * The newer panel types are tested first. For Aurora, the raw firmware string is compared,
     * without getFirmwareVersion's cut to ten characters.
     */
    fun latestSupportedAnimationVersion(): String {
        return when {
            this.isCanvas || this.isULP || this.isElements || this.isLines -> Constants.LATEST_ANIMATION_VERSION
            this.isAurora && Helpers.versionGreaterThanOrEqualTo(this.getCharacteristic("3E", "52")!!.stringValue, Constants.MIN_ANIMATION_2_0_AURORA_FIRMWARE_VERSION) -> Constants.LATEST_ANIMATION_VERSION
            else -> Constants.MINIMUM_ANIMATION_VERSION
        }
    }

    /**
     * A null list counts as no pairings.
     */
    fun hasRemotePairings(): Boolean {
        return (this.pairedRemoteUuids?.size ?: 0) > 0
    }

    /**
     * The remote is told to drop this accessory by pairing id first, then its uuid leaves the
     * paired list, and it is cleared as the primary remote only when the uuids match.
     */
    fun removeRemote(remote: Remote) {
        this.accessoryPairingId?.let {
            remote.removeAccessory(it)
        }
        this.pairedRemoteUuids?.remove(remote.uuid)
        if (this.primaryRemote != null && this.primaryRemote!!.uuid == remote.uuid) {
            this.primaryRemote = null
        }
    }

    /**
    Check whether if the accessory supports touch.
     */
    fun supportsTouchFeature(): Boolean = this.isCanvas || this.isULP || this.isElements

    /**
    Check if the accessory supports Brightness sensor feature, i.e firmware check.
     */
    fun supportsBrightnessSensorFeature(): Boolean {
        // Elements, ULP and Lines always qualify, and Canvas qualifies only from its firmware
        // minimum; this gates the brightness fields above.
        return this.isElements || this.isULP || this.isLines || (this.isCanvas && Helpers.versionGreaterThanOrEqualTo(this.getFirmwareVersion(), Constants.MIN_CANVAS_BRIGHTNESS_SENSOR_FIRMWARE_VERSION))
    }

    /**
    Check if the accessory supports Touch kill switch feature
     */
    fun supportsTouchKillSwitch(): Boolean {
        // ULP qualifies with a 5.x-level firmware or with a 4.x firmware between the ULP minimum
        // and "4.9.9". Canvas and Elements need the version-5 minimum.
        val is501Enabled = Helpers.versionGreaterThanOrEqualTo(this.getFirmwareVersion(), Constants.MIN_TOUCH_KILL_SWITCH_FIRMWARE_VERSION_5)
        val is405Enabled = Helpers.versionGreaterThanOrEqualTo(this.getFirmwareVersion(), Constants.MIN_ULP_TOUCH_KILL_SWITCH_FIRMWARE_VERSION_4) && Helpers.versionLessThanOrEqualTo(this.getFirmwareVersion(), "4.9.9")

        return this.isULP && (is501Enabled || is405Enabled) ||
                (this.isCanvas || this.isElements) && is501Enabled
    }

    fun supportsSceneTransitionAndColorCalibration(): Boolean {
        // Elements is ruled out before any other check; Canvas and Aurora also need their firmware
        // minimums.
        return !this.isElements && ((this.isCanvas && Helpers.versionGreaterThanOrEqualTo(this.getFirmwareVersion(), Constants.MIN_SCENE_TRANSITION_CANVAS_VERSION))
                || this.isULP
                || this.isLines
                || this.isAurora && Helpers.versionGreaterThanOrEqualTo(this.getFirmwareVersion(), Constants.MIN_SCENE_TRANSITION_LP_VERSION))
    }

    fun supportsBackUp(): Boolean {
        return this.isCanvas || this.isAurora || this.isULP || this.isElements || this.isLines
    }

    /**
     * Parses the warning blob again on every call, which can send the power event from getWarnings
     * again.
     */
    fun canOptimizePowerSupplies(): Boolean {
        return this.getWarnings().any { it is Warning.LimitedPower || it is Warning.MixedPower }
    }

    /**
     * Returns false for an invalid Realm object before getWarnings is reached.
     */
    fun needTimeReset(): Boolean {
        if (!this.isValid)
            return false
        return this.getWarnings().any { it is Warning.TimeNotSet }
    }

    fun getDeviceID(): String {
        // Built as jalnerel id, colon, instance id, e.g. "S123" and 1 give "S123:1".
        return "${Companion.getJalnerelId(this)}:${this.accessoryServerInstanceId}"
    }

    // Home sync (cloud service) related properties/methods
    var cloudID: String? = null

    /**
     * Soft-delete flag that Realm queries filter by the name "deleted", as getJalnerelId does.
     */
    private var deleted = false

    fun isDeleted(): Boolean {
        return this.deleted
    }

    @Ignore
    var homeCloudID: String? = null

    @Ignore
    var roomCloudID: String? = null

    /**
     * Starts true. setDeleted clears it directly, which, unlike setPaired, does not stamp
     * updatedAt.
     */
    private var isPaired = true

    fun isPaired(): Boolean {
        return this.isPaired
    }

    fun setPaired(paired: Boolean) {
        this.isPaired = paired
        this.updatedAt = Date()
    }

    var f1: RealmList<Int>? = null

    @SerializedName("hk_id")
    var hkId: String? = null

    var cloudDeviceID: String? = null

    var unpairedModel: String? = null

    /**
     * Gson skips transient fields, so cloudEUI is never read from or written to JSON;
     * getUnpairedPairingId uses it for Essentials models.
     */
    @Transient
    var cloudEUI: String? = null

    /**
     * Essentials models need a non-empty home-sync token, while others need hkId. Elvis binds
     * tighter than >, so a null token compares as 0 > 0 and gives false.
     */
    fun canPairViaCloudSync(): Boolean {
        var isCloudSync = this.hkId != null
        if (isEssentialsModel()) {
            isCloudSync = this.homeSyncAuthenticationToken?.size ?: 0 > 0
        }

        return isCloudSync
    }

    /**
     * Essentials models use cloudEUI in upper case instead of hkId; getEssentialEui returns the
     * pairing id in lower case instead.
     */
    fun getUnpairedPairingId(): String? {
        var hkId: String? = this.hkId
        if (isEssentialsModel()) {
            hkId = this.cloudEUI?.toUpperCase()
        }

        return hkId
    }

    /**
     * Exact match on unpairedModel, so a paired record with an unpairedModel that is still set
     * also counts.
     */
    fun isEssentialsModel(): Boolean {
        return (this.unpairedModel == A19_MODEL_NO || this.unpairedModel == LIGHT_STRIPS_MODEL_NO || this.unpairedModel == SECRETLABS_LIGHT_STRIPS_MODEL_NO)
    }

    /**
     * Copies only the cloud and pairing fields. uuid, services, name and the paired and deleted
     * flags stay as they are, and updatedAt is not stamped.
     */
    fun updateFromUnpaired(unpairedAccessory: Accessory) {
        this.accessoryServerInstanceId = unpairedAccessory.accessoryServerInstanceId
        this.cloudID = unpairedAccessory.cloudID
        this.homeCloudID = unpairedAccessory.homeCloudID
        this.roomCloudID = unpairedAccessory.roomCloudID
        this.hkId = unpairedAccessory.hkId
        this.cloudDeviceID = unpairedAccessory.cloudDeviceID
        this.f1 = unpairedAccessory.f1
        this.unpairedModel = unpairedAccessory.unpairedModel
        this.homeSyncAuthenticationToken = unpairedAccessory.homeSyncAuthenticationToken
    }

    /**
     * Opens the default Realm and writes this object in its own transaction, inserting or updating
     * by uuid; the Realm is closed afterwards.
     */
    fun save() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                realm.copyToRealmOrUpdate(this)
            }
        }
    }

    /**
     * Marking as deleted also unpairs. updatedAt moves only when a context exists, a user is
     * logged in and home sync is enabled.
     */
    fun setDeleted(isDeleted: Boolean, isRealmManagedObject: Boolean) {
        this.deleted = isDeleted
        JalnerelLog.d("Accessory.class", "deleteAccessory setDeleted: ${this.uuid}, $isDeleted")
        if(isDeleted) {
            this.isPaired = false
        }
        val context = JalnerelApplication.getContext().get()
        if (context != null && User.isUserLoggedIn && SharedPreferenceHelpers.getShouldSyncHomeKey(context, false)) {
            this.updatedAt = Date()
        }

        // A real Realm delete happens only for a deleted, Realm-managed object with no cloudID
        // while no current user exists. Every other path keeps the row, which stays marked
        // deleted.
        if (isDeleted && isRealmManagedObject) {
            if (this.cloudID?.isNotEmpty() == true) {
                return
            } else if (User.currentUser == null) {
                JalnerelLog.d("Accessory.class", "deleteAccessory deleteFromRealm: ${this.uuid}")
                if(this.isManaged()){
                    this.deleteFromRealm()
                }
            } else {
                return
            }
        }
    }

    /**
     * Null unless the record is Essentials by services or by unpairedModel; a null pairing id also
     * gives null.
     */
    fun getEssentialEui(): String? {
        return if (this.isEssentials || this.isEssentialsModel())
            this.accessoryPairingId?.toLowerCase()
        else
            null
    }

    /**
     * Result type of accessoryType and getAccessoryTypeFromServiceName, and the argument to
     * isType.
     */
    enum class TYPE {
            HUB,
            LIGHT,
            COLOR_LIGHT,
            AURORA,
            IVY,
            ACCESSORY,
            DELETABLE_BRIDGED_ACCESSORY,
            RHYTHM,
            CANVAS,
            ULP,
            REMOTE,
            INCOMPATIBLE_DEVICE,
            ELEMENTS,
            ESSENTIALS,
            A19,
            NIGHTLIGHT,
            LIGHT_STRIPS,
            LINES,
            SECRETLABS_LIGHT_STRIPS
    }

    // Event type
    enum class EventType(val type: kotlin.String) {
        REMOTE_ADDED("remoteAdded"),
        REMOTE_DELETED("remoteDeleted"),
        REMOTE_SIDE_CHANGED("remoteSideChanged"),
        REMOTE_META_DATA_UPDATED("remoteMetaDataUpdated"),
        REMOTE_CONFIG_CHANGED("remoteConfigurationChanged"),
        DEVICE_RESTORE_PROGRESS_UPDATED("deviceRestorerProgressUpdated"),
        DEVICE_RESTORE_COMPLETED("deviceRestoreCompleted"),
        SCHEDULE_REMOVED("scheduleRemoved"),
        SCHEDULE_ADDED("scheduleAdded"),
        SCHEDULE_UPDATED("scheduleUpdated"),
        PLUGIN_ADDED("pluginAdded"),
        BRIGHTNESS_SENSOR_CALIBRATION_PROGRESS_UPDATED("brightnessSensorCalibrationProgressUpdated"),
        BRIGHTNESS_SENSOR_CALIBRATION_COMPLETED("brightnessSensorCalibrationCompleted"),
        RHYTHM_LEGACY_MODE_SET_COMPLETED("rhythmLegacyModeSetComplete"),
        THREAD_PARAMS_UPDATED("threadNetworkParametersUpdated"),
        BORDER_ROUTER_READY("BRReady");

        companion object {
            /**
             * Case-sensitive search on the wire string, not the constant name, so "scheduleAdded"
             * finds SCHEDULE_ADDED while "SCHEDULE_ADDED" gives null.
             */
            fun findByName(eventName: String): EventType? {
                val list = EventType.values().asSequence().filter {
                    it.type == eventName
                }.toList()
                return when {
                    list.isNotEmpty() -> list[0]
                    else -> null
                }
            }
        }

        /**
         * Returns the wire string, so string templates and logs show values such as "BRReady"
         * instead of the constant name.
         */
        override fun toString(): kotlin.String {
            return type
        }
    }
}
