/*
 * Persists one accessory's animation choice for a remote side, keyed by a uuid made of the side
 * uuid, a dash and the accessory uuid. Every constructor first sets animationName to the app's
 * unassigned string. The setter drops null, so a null never replaces an earlier name.
 */
package me.jalnerel.jalnerel.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import org.json.JSONException
import org.json.JSONObject
import kotlin.io.use

open class RemoteSideAction : RealmObject {
        
    @PrimaryKey
    var uuid: String? = null

    
    var auroraName: String? = null

    var animationName: String? = null
        set(value) {
            if (value != null) {
                field = value
            }
        }

    
    var accessoryPairingId: String? = null

    constructor() {
        // Needs JalnerelApplication.context to still hold a context, because the !! throws
        // otherwise.
        this.animationName = JalnerelApplication.context.get()!!.resources.getString(R.string.unassigned)
    }

    constructor(remoteSide: RemoteSide, auroraAccessory: Accessory) {
        this.animationName = JalnerelApplication.context.get()!!.resources.getString(R.string.unassigned)
        auroraName = auroraAccessory.name
        accessoryPairingId = auroraAccessory.accessoryPairingId
        uuid = getRemoteSideActionUuidFor(remoteSide, auroraAccessory)
    }

    @Throws(JSONException::class)
    constructor(dictionary: JSONObject, remoteSide: RemoteSide, auroraAccessory: Accessory) {
        this.animationName = JalnerelApplication.context.get()!!.resources.getString(R.string.unassigned)
        auroraName = auroraAccessory.name
        accessoryPairingId = auroraAccessory.accessoryPairingId
        uuid = getRemoteSideActionUuidFor(remoteSide, auroraAccessory)

        if (dictionary.has("animName")) {
            animationName = dictionary.getString("animName")
        }
    }

    fun save() {
        // Opens the default Realm, inserts or replaces this object by uuid in one transaction, and
        // closes the instance when done.
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realm.copyToRealmOrUpdate(this) } }
    }

    companion object {
        
        /**
         * For example, side uuid "abc2" and accessory uuid "xyz" give "abc2-xyz". The String
         * overload builds the same value from the uuid alone.
         */
        fun getRemoteSideActionUuidFor(remoteSide: RemoteSide, auroraAccessory: Accessory): String {
            return remoteSide.uuid + "-" + auroraAccessory.uuid
        }

        fun getRemoteSideActionUuidFor(remoteSide: RemoteSide, auroraAccessoryUUID: String): String {
            return remoteSide.uuid + "-" + auroraAccessoryUUID
        }
    }
}
