/*
 * Stores one side of a remote in Realm, with its animation name and a list of per-accessory
 * RemoteSideAction entries, and converts the side to and from JSON. Each action is found by a
 * composite uuid built from this side's uuid and an accessory uuid, so uuid must be set before
 * actions are added or looked up. The JSON readers change animName only when the key is present.
 * getDefaultName folds the actions' animation names into one display label.
 */
package me.jalnerel.jalnerel.models

import android.content.Context
import android.util.Log
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import me.jalnerel.jalnerel.R
import org.json.JSONException
import org.json.JSONObject

open class RemoteSide : RealmObject {

        
    @PrimaryKey
    var uuid: String? = null

    
    var index: Int = 0

    
    var animName: String? = null

    
    var nickname: String? = null

    
    lateinit var remoteSideActionsArray: RealmList<RemoteSideAction>

    constructor() {}

    @Throws(JSONException::class)
    constructor(dictionary: JSONObject, remoteUuid: String, index: Int) {
        // The side uuid is the remote uuid with the index appended; for example, remote "abc" and
        // index 2 give "abc2".
        this.uuid = getNewUuid(remoteUuid, index)
        this.index = index

        if (dictionary.has("animName")) {
            this.animName = dictionary.getString("animName")
        }
        this.remoteSideActionsArray = RealmList()
    }

    /**
     * Writes index unchanged as side, while formattedDictionaryWithAction writes index + 1.
     */
    @Throws(JSONException::class)
    fun getFormattedDictionary(): JSONObject {
        return JSONObject().apply {
            put("side", index)
            put("animName", animName)
        }
    }

    val isUnassigned: Boolean
        get() = animName == "<nil>" || animName == "null"

    @Throws(JSONException::class)
    fun updateRemoteSideFromDictionary(dictionary: JSONObject) {
        if (dictionary.has("animName")) {
            this.animName = dictionary.getString("animName")
        }
    }

    
    fun removeRemoteSideActionForAuroraAccessory(auroraAccessoryUUID: String) {
        // Looks up the action whose uuid is this side's uuid joined to the given accessory uuid
        // with a dash.
        val action = remoteSideActionsArray.where().equalTo("uuid", RemoteSideAction.getRemoteSideActionUuidFor(this, auroraAccessoryUUID)).findFirst()
        remoteSideActionsArray!!.remove(action)
    }

    
    /**
     * When an action with the composite uuid exists, it is removed before remoteSideAction is
     * added, so remoteSideAction ends up at the end of the list.
     */
    fun addOrUpdateRemoteSideAction(remoteSideAction: RemoteSideAction, auroraAccessory: Accessory) {
        val existing = remoteSideActionsArray.where().equalTo("uuid", RemoteSideAction.getRemoteSideActionUuidFor(this, auroraAccessory)).findFirst()
        if (existing != null) {
            remoteSideActionsArray.remove(existing)
        }
        remoteSideActionsArray.add(remoteSideAction)
    }

    
    /**
     * Keeps the last matching action when several share the composite uuid. When none matches, a
     * new one is built from the dictionary and appended. A JSONException is caught and printed, so
     * callers never see it.
     */
    fun addOrUpdateRemoteSideActionFromDictionary(dictionary: JSONObject, auroraAccessory: Accessory) {
        try {
            var action: RemoteSideAction? = null

            for (i in remoteSideActionsArray.indices) {
                if (remoteSideActionsArray[i]!!.uuid != null) {
                    if (remoteSideActionsArray[i]!!.uuid == RemoteSideAction.getRemoteSideActionUuidFor(this, auroraAccessory)) {
                        action = remoteSideActionsArray[i]
                    }
                }
            }

            if (action == null) {
                action = RemoteSideAction(dictionary, this, auroraAccessory)
                remoteSideActionsArray.add(action)
            }

            if (dictionary.has("animName")) {
                action!!.animationName = dictionary.getString("animName")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    
    /**
     * An index at or past the list size is logged and gives null instead of throwing.
     */
    fun remoteSideActionAtIndex(index: Int): RemoteSideAction? {
        if (index < remoteSideActionsArray!!.size) {
            return remoteSideActionsArray!![index]
        } else {
            Log.e(TAG, "remoteSideActionAtIndex - Index: $index out of bounds [0, ${remoteSideActionsArray!!.size}].")
        }

        return null
    }

    
    fun remoteSideActionForAccessory(accessory: Accessory): RemoteSideAction? {
        // An unmanaged list cannot be queried, so it is scanned by accessoryPairingId. A managed
        // list uses a Realm query for the first match.
        if (!remoteSideActionsArray.isManaged) {
            for (rsa in remoteSideActionsArray!!) {
                if (rsa?.accessoryPairingId == accessory.accessoryPairingId) {
                    return rsa
                }
            }
            return null
        }
        return remoteSideActionsArray.where().equalTo("accessoryPairingId", accessory.accessoryPairingId).findFirst()
    }

    
    @Throws(JSONException::class)
    fun formattedDictionaryWithAction(actionString: String?): JSONObject {
        return JSONObject().apply {
            put("side", index + 1)

            // A null actionString leaves animName out, and an empty one writes JSON null; for
            // example, index 0 with "" gives side 1 and animName null.
            if (actionString != null) {
                put("animName", if (actionString.isEmpty()) {
                    JSONObject.NULL
                } else {
                    actionString
                })
            }
        }
    }

    fun getDefaultName(context: Context): String {
        var defaultName: String

        if (remoteSideActionsArray.size == 0 || isUnassigned) {
            return context.getString(R.string.unassigned)
        }

        // Collects distinct non-empty animation names. Names A, A and empty give the label A;
        // names A and B give the multiple-selections string; only empty names fall back to
        // unassigned.
        val uniqueNames = ArrayList<String>()

        for (rsa in remoteSideActionsArray!!) {
            if (!uniqueNames.contains(rsa.animationName) && !rsa.animationName!!.isEmpty())
                uniqueNames.add(rsa.animationName!!)
        }

        if (uniqueNames.size > 1) {
            defaultName = context.getString(R.string.multipleSelections)
        } else if (uniqueNames.size == 1) {
            defaultName = uniqueNames[0]
        } else {
            defaultName = context.getString(R.string.unassigned)
        }
        return defaultName
    }

    companion object {
        private const val TAG = "RemoteSide.class"

        internal fun getNewUuid(remoteUuid: String, index: Int): String {
            return remoteUuid + index
        }
    }
}
