/*
 * Persists an accessory service in Realm together with its characteristics. It derives the owning
 * accessory's id and instance number from the hyphen-separated parts of its own uuid. Removing the
 * characteristics first clears each one's permissions and actions, then deletes the
 * characteristics themselves.
 */
package me.jalnerel.jalnerel.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.util.Date
import me.jalnerel.jalnerel.JalnerelLog

open class Service : RealmObject() {
    @PrimaryKey
    var uuid: String? = null
    @SerializedName("iid")
    var accessoryServerInstanceId: Long = 0
    var type: String? = null
    var accessory: Accessory? = null
    var characteristics: RealmList<Characteristic>? = null
    /**
     * Realm computes this backlink from every Accessory whose services list holds this service,
     * and it cannot be set.
     */
    @LinkingObjects("services")
    val accessories: RealmResults<Accessory>? = null
    @SerializedName("created_at")
    var createdAt: Date? = null
    @SerializedName("updated_at")
    var updatedAt: Date? = null

    /**
     * Joins the first two hyphen-separated parts, so "abc-5-2" gives "abc-5". A uuid without a
     * hyphen gives an empty string, and a null uuid throws.
     */
    val accessoryUuid: String
        get() {
            val accessoryUUID = uuid!!.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            return if (accessoryUUID.size > 1) {
                accessoryUUID[0] + "-" + accessoryUUID[1]
            } else {
                ""
            }
        }

    /**
     * Decodes the second part with Integer.decode, so "abc-5-2" gives 5 and a "0x" prefix is read
     * as hex. A non-numeric part throws NumberFormatException.
     */
    val accessoryInstanceId: Int
        get() {
            val accessoryInstanceId = uuid!!.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            return if (accessoryInstanceId.size > 1) {
                Integer.decode(accessoryInstanceId[1])
            } else {
                0
            }
        }

    /**
     * Characteristics are cleaned up before deleteAllFromRealm because deleted objects can no
     * longer be read. An unmanaged list is left in place.
     */
    fun deleteCharacterstics() {
        JalnerelLog.d("Accessory.class", "deleteAccessory ic_delete characteristic")
        if (characteristics != null) {
            for (characteristic in characteristics!!) {
                characteristic.deletePermissionAndActions()
            }
        }
        if (characteristics != null && characteristics!!.isManaged) {
            if (characteristics != null)
                characteristics!!.deleteAllFromRealm()
        }
    }

    companion object {

        const val VIRTUAL_DISCOVERY_BUTTON = "A18E2901-CFA1-4D37-A10F-0071CEEEEEBD"
        const val LIGHTBULB = "43"
        const val MOTION_SENSOR = "85"
        const val STATELESS_SWITCH = "89"
        const val ACCESSORY_INFO = "3E"
        const val SERVICE_LABEL = "CC"
        const val THREAD_TRANSPORT = "00000701-0000-1000-8000-0026BB765291"
        const val FIRMWARE_UPDATE = "A18E1901-CFA1-4D37-A10F-0071CEEEEEBD"
        const val SERVICE_TEMP_CHARACTERISTIC_TYPE = "CE"
        const val HUB_LIGHTS = "A18E4901-CFA1-4D37-A10F-0071CEEEEEBD"
        const val PANEL_DISCOVERY = "A18E7901-CFA1-4D37-A10F-0071CEEEEEBD"
        const val ANIMATION = "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD"
        const val THREAD_BORDER_ROUTER_MANAGEMENT = "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD"
        const val DELETE_SERVICE = "A18E3901-CFA1-4D37-A10F-0071CEEEEEBD"
    }
}
