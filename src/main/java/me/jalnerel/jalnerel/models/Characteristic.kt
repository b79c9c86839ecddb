package me.jalnerel.jalnerel.models

import android.util.Log
import com.google.gson.annotations.SerializedName
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.util.Date
import me.jalnerel.jalnerel.JalnerelLog

/**
 * Represents the characteristic as defined in the HAP.
 */
@Suppress("LongLineComment")
open class Characteristic : RealmObject() {

    companion object {

        /**
        * ANDROID HOMEKIT SPECIFIC
        */
        const val ANDROID_IDENTIFY = "14"
        const val ANDROID_PAIR = "00"

        /**
        * DEFAULT HOMEKIT CHARACTERSITICS
        */
        const val VERSION = "37"
        const val MANUFACTURER = "20"
        const val ON = "25"
        const val BRIGHTNESS = "8"
        const val HUE = "13"
        const val SATURATION = "2F"
        const val MODEL = "21"
        const val SERIAL_NUMBER = "30"
        const val NAME = "23"
        const val SERVICE_LABEL_INDEX = "CB"
        const val PROGRAMMABLE_SWITCH_EVENT = "73"
        const val MOTION_DETECTED = "22"
        const val IDENTIFY = "14"
        const val TIME = "143"
        const val TIMEZONE = "103"
        const val FIRMWARE_VERSION = "52"
        const val HARDWARE_VERSION = "53"
        const val SERVICE_LABEL_NAMESPACE = "CD"
        const val LONGLAT = "102"
        const val AUTO_CCT_ENABLE = "100"
        const val AUTO_CCT_CONFIG = "101"
        const val PLAYLIST_PLAYING = "A18E690B-CFA1-4D37-A10F-0071CEEEEEBD"

        /**
        * CUSTOM CHARACTERISTICS
        */
        const val VIRTUAL_DISCOVERY_BUTTON = "A18E2902-CFA1-4D37-A10F-0071CEEEEEBD"
        const val HUB_LIGHTS_CONTROL = "A18E4902-CFA1-4D37-A10F-0071CEEEEEBD"
        const val PANEL_LAYOUT_DATA = "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD"
        const val ANIMATION_SELECT = "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
        const val ANIMATION_WRITE = "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD"
        const val ANIMATION_READ = "A18E6904-CFA1-4D37-A10F-0071CEEEEEBD"
        const val ANIMATION_LIST = "A18E6905-CFA1-4D37-A10F-0071CEEEEEBD"
        const val RHYTHM_ACTIVE = "A18E6907-CFA1-4D37-A10F-0071CEEEEEBD"
        const val RHYTHM_CONNECTED = "A18E6906-CFA1-4D37-A10F-0071CEEEEEBD"
        const val RHYTHM_MODE = "A18E6908-CFA1-4D37-A10F-0071CEEEEEBD"
        const val RHYTHM_AUX_AVAILABLE = "A18E6909-CFA1-4D37-A10F-0071CEEEEEBD"
        const val NOTIFY_CHARACTERISTIC = "A18E690A-CFA1-4D37-A10F-0071CEEEEEBD"
        const val ENABLE_OR_DISABLE_THE_MOTION_SENSOR_AUTOMATION = "A18EA902-CFA1-4D37-A10F-0071CEEEEEBD"
        const val MOTION_SENSOR_TIMEOUT = "A18EA903-CFA1-4D37-A10F-0071CEEEEEBD"
        const val MOTION_SENSOR_UPPER_BRIGHTNESS_LIMIT = "A18EA904-CFA1-4D37-A10F-0071CEEEEEBD"
        const val MOTION_SENSOR_LOWER_BRIGHTNESS_LIMIT = "A18EA905-CFA1-4D37-A10F-0071CEEEEEBD"
        const val MOTION_SENSOR_SENSITIVITY = "A18EA906-CFA1-4D37-A10F-0071CEEEEEBD"
        const val CLOUD_SYNC = "A18EB901-CFA1-4D37-A10F-0071CEEEEEBD"
        const val SYNC_STATE = "A18EB902-CFA1-4D37-A10F-0071CEEEEEBD"
        const val RESTORE_FROM_CLOUD = "A18EB903-CFA1-4D37-A10F-0071CEEEEEBD"
        const val REMOTE_FIRMWARE_UPDATE_CONTROL = "F7BF3564-FB6D-4E53-88A4-5E37E0326063"
        const val FIRMWARE_UPDATE_SIZE = "DE9F423B-3071-46E4-9850-5CF98668CFB7"
        const val INSTALL_FIRMWARE_UPDATE = "A18E1902-CFA1-4D37-A10F-0071CEEEEEBD"
        const val FIRMWARE_UPDATE_AVAILABLE = "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD"
        const val FIRMWARE_UPDATE_VERSION = "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD"
        const val INITIATE_DISCOVERY = "A18E7902-CFA1-4D37-A10F-0071CEEEEEBD"
        const val REMOTE_SIDE_STATE = "A18E9902-CFA1-4D37-A10F-0071CEEEEEBD"
        const val REMOTE_UID = "A18E9901-CFA1-4D37-A10F-0071CEEEEEBD"
        const val COMMAND_INTERFACE = "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD"
        const val HOMESYNC = "A18E8902-CFA1-4D37-A10F-0071CEEEEEBD"
        const val NPK = "A18E8903-CFA1-4D37-A10F-0071CEEEEEBD"
        const val DELETE_DEVICE = "A18E3902-CFA1-4D37-A10F-0071CEEEEEBD"
        const val TEMPERATURE = "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD"
        const val ORIENTATION = "A18E7904-CFA1-4D37-A10F-0071CEEEEEBD"
        const val PRODUCT_WARNING = "A18E7905-CFA1-4D37-A10F-0071CEEEEEBD"

        // Thread Border Router
        const val THREAD_ROLE = "00000703-0000-1000-8000-0026BB765291"
        const val THREAD_CONTROL_POINT = "00000704-0000-1000-8000-0026BB765291"
        const val THREAD_BORDER_ROUTER_NETWORK_READ = "A18E6904-CFA1-4D37-A10F-0071CEEEEEBD"
        const val THREAD_BORDER_ROUTER_NETWORK_WRITE = "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD"

        /**
         * Returns a detached copy, so the result stays readable after `use` closes the Realm.
         * Returns null when no row has this uuid.
         */
        @JvmStatic
        fun findCharacteristicCopyFromUUID(uuid: String): Characteristic? =
                Realm.getDefaultInstance().use { bgRealm ->
                    val characteristic = bgRealm.where(Characteristic::class.java).equalTo("uuid", uuid).findFirst()
                    // copyFromRealm copies the managed object out of the Realm that is about to
                    // close.
                    characteristic?.let { bgRealm.copyFromRealm(it) }
                }
    }

    // The Instance ID of the characteristic (id.instance in the HAP spec)
    @SerializedName("iid")
    var characteristicInstanceId: Long = 0

    // The HAP characteristic UUID
    @PrimaryKey
    var uuid: String? = null

    // The format of the value, see [CharacteristicFormat]
    var format: String? = null
        set(value) {
            // "flo" is stored as the float format name, so the `value` accessors treat it as a
            // float.
            field = if (value == "flo")
                CharacteristicFormat.FLOAT.getName()
            else
                value
        }

    // The measurement unit of the value.
    var unit: String? = null

    // A description of a specific characteristic
    var description: String? = null

    // The permissions available for the characteristic.
    var permissions: RealmList<String>? = null

    // The last known string of the characteristic
    var stringValue: String? = null

    // The last known boolean of the characteristic
    var booleanValue: Boolean = false

    // The last known long of the characteristic
    var longValue: Long = 0

    // The last known float of the characteristic
    var floatValue: Float = 0.toFloat()

    // The last known byte array of the characteristic
    var byteArrayValue: ByteArray? = null

    // The minimum value of the characteristic (for longs)
    var longMinValue: Long = 0

    // The maximum value of the characteristic (for longs)
    var longMaxValue: Long = 0

    // The amount to step with when changing the value (for longs)
    var longStepValue: Long = 0

    // The minimum value of the characteristic (for floats)
    var floatMinValue: Float = 0.toFloat()

    // The maximum value of the characteristic (for floats)
    var floatMaxValue: Float = 0.toFloat()

    // The amount to step with when changing the value (for floats)
    var floatStepValue: Float = 0.toFloat()

    // The maximum length of a string value (for strings)
    var stringValueMaxLength: Int = 0

    // The maximum length of a byte array value (for byte arrays)
    var byteArrayValueMaxLength: Int = 0

    // The type is a UUID that indicates the specific function of the characteristic.
    var type: String? = null

    // The list of actions associated with a characteristic
    var actions: RealmList<Action> ? = null

    // Time back-end API created this entity
    @SerializedName("created_at")
    var createdAt: Date? = null

    // Time back-end API updated this entity
    @SerializedName("updated_at")
    var updatedAt: Date? = null

    /**
     * Gson skips this field. It only holds the accessory for unmanaged copies, which have no
     * backlinks.
     */
    @Transient
    var accessoryCopy: Accessory? = null

    /**
     * Managed objects resolve the accessory through the `services` backlink. Detached copies fall
     * back to accessoryCopy.
     */
    val accessory: Accessory?
        get() = if (this.isManaged) findAccessory() else accessoryCopy

    val accessoryParingId: String
        get() {
            // First dash-separated part of uuid, e.g. "7-3-25" gives "7". An empty uuid gives "".
            // A null uuid throws.
            val uuidParts = uuid!!.split("-".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            return uuidParts.firstOrNull() ?: ""
        }

    val accessoryUuid: String
        get() {
            val bridge = accessory
            if (bridge != null) return bridge.uuid!!
            // Without a linked accessory, this is the first two parts: "7-3-25" gives "7-3". A
            // uuid with fewer than two parts gives "".
            val uuidParts = uuid!!.split(("-").toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            return if (uuidParts.size > 1) "${uuidParts[0]}-${uuidParts[1]}" else ""
        }

    val accessoryInstanceId: Long
        get() {
            val uuidParts = uuid!!.split(("-").toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Long.decode reads a "0x" prefix as hex and a leading zero as octal, so "7-010-25"
            // gives 8. A non-numeric second part throws NumberFormatException.
            return if (uuidParts.size > 1) java.lang.Long.decode(uuidParts[1]) else 0
        }

    /**
     * Realm fills this backlink only for managed objects. It holds every Service whose
     * `characteristics` list contains this one.
     */
    @LinkingObjects("characteristics")
    val services: RealmResults<Service>? = null

    // A reference to the service this characteristic belongs to
    var service: Service? = null

    /**
     * format must be non-null unless it is BOOL, because the long and byte-array checks
     * force-unwrap it. Unknown formats read floatValue.
     */
    var value: Any?
        get() = when {
            format == CharacteristicFormat.BOOL.getName() -> booleanValue
            CharacteristicFormat.isLongFormat(format!!) -> longValue
            format == CharacteristicFormat.STRING.getName() -> stringValue
            format == CharacteristicFormat.FLOAT.getName() -> floatValue
            CharacteristicFormat.isByteArrayFormat(format!!) -> byteArrayValue
            else -> floatValue
        }
        set(value) {
            // The field is chosen by the runtime type of the value, not by format. Int, Double,
            // null and other types are ignored, and nothing is stored for them.
            try {
                when (value) {
                    is Boolean -> booleanValue = value
                    is Long -> longValue = value
                    is String -> stringValue = value
                    is Float -> floatValue = value
                    is ByteArray -> byteArrayValue = value
                }
            } catch (e: ClassCastException) {
                Log.e("Characteristic", "Could not cast value of type " + value?.javaClass + " to type " + format)
            }
        }

    /**
     * A null string does nothing. An unknown format stores nothing. Long.valueOf and Float.valueOf
     * throw NumberFormatException, which the ClassCastException handler does not catch.
     * Boolean.valueOf gives false for anything but "true", ignoring case.
     */
    fun setValueFromString(value: String?) {
        value?.let {
            try {
                when {
                    format == CharacteristicFormat.BOOL.getName() -> booleanValue = java.lang.Boolean.valueOf(it)
                    CharacteristicFormat.isLongFormat(format!!) -> longValue = java.lang.Long.valueOf(it)
                    // String and byte-array formats set both fields so either one can be read
                    // back.
                    format == CharacteristicFormat.STRING.getName() -> {
                        stringValue = it
                        byteArrayValue = it.toByteArray()
                    }
                    format == CharacteristicFormat.FLOAT.getName() -> floatValue = java.lang.Float.valueOf(it)
                    CharacteristicFormat.isByteArrayFormat(format!!) -> {
                        byteArrayValue = it.toByteArray()
                        stringValue = it
                    }
                    else -> {}
                }
            } catch (e: ClassCastException) {
                Log.e("Characteristic", "Could not cast value of type " + it.javaClass + " to type " + format)
            }
        }
    }

    /**
     * Realm forbids starting a transaction inside another, so when one is already open the write
     * joins it. The stringValue assignment stays inside the transaction because a managed object
     * may only be changed during one.
     */
    fun setStringValueAndSave(string: String?) {
        string?.let { string ->
            Realm.getDefaultInstance().use { realm ->
                // check if we are already in transaction
                if (realm.isInTransaction) {
                    this.stringValue = string
                    realm.copyToRealmOrUpdate(this)
                } else {
                    realm.executeTransaction {
                        this.stringValue = string
                        realm.copyToRealmOrUpdate(this)
                    }
                }
            }
        }
    }

    /**
     * Takes the first accessory of the first linked service. Returns null when there is no service
     * or no accessory.
     */
    fun findAccessory(): Accessory? =
            when {
                services?.any() == true -> {
                    when {
                        services?.first()?.accessories?.any() == true -> {
                            services?.first()?.accessories?.first()
                        }
                        else -> null
                    }
                }
                else -> null
            }

    /**
     * Uses Realm deletes, so the caller must already be inside a write transaction. Actions are
     * matched by their characteristic's uuid.
     */
    fun deletePermissionAndActions() =
            JalnerelLog.d("Accessory.class", "deleteAccessory ic_delete characteristic").also {
                val bgRealm = Realm.getDefaultInstance()
                bgRealm.use { r ->
                    r.where(Action::class.java)
                            .equalTo("characteristic.uuid", this.uuid)
                            .findAll()
                            .deleteAllFromRealm()
                }

                // deleteAllFromRealm only works on a managed list. An unmanaged list is left as it
                // is.
                if (permissions?.isManaged == true)
                    JalnerelLog.d("Accessory.class", "deleted permissions for this characterstic").also {
                        permissions?.deleteAllFromRealm()
                    }
            }
}
