/*
 * Remote is a Realm model of a remote control: the accessories it is paired with, its sides and
 * their actions, battery level and firmware state. The companion's
 * findOrCreateRemoteWithDicationary builds or refreshes a Remote from one accessory's JSON report,
 * adding that accessory's pairing id and per-side actions. formattedDictionaryForSide and
 * accessoryIdDictionary go the other way, turning the uid and a side into JSON. removeAccessory
 * and delete undo pairings, and delete calls each paired Accessory's removeRemote before removing
 * the remote itself.
 */
package me.jalnerel.jalnerel.models

import android.util.Log

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.math.BigInteger

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.dao.RemoteDAO

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class Remote : RealmObject() {

    /**
     * Only the two arguments reach RemoteDAO; this instance's own fields, its uuid included, are
     * not read.
     */
    suspend fun setNameAndSave(uuid: String?, name: String?) {

        RemoteDAO.setNameAndSave(uuid, name)
    }

    @PrimaryKey
    var uuid: String? = null

    var home: Home? = null

    /**
     * Set only from the "isPrimary" key in findOrCreateRemoteWithDicationary; when true it also
     * fills primaryAuroraPairingId.
     */
    private var isPrimary = false
    /**
     * With exactly one paired id, returns the name of the matching non-deleted Accessory, or "" if
     * none is found or it has no name. With zero or two or more ids, returns the nLightPanels
     * string resource formatted with the count, so three ids format it with 3. This needs a
     * non-null application context.
     */
    val accessoryNames: String
        get() {
            val accessoryCount = pairedAccessoryPairingIdsList.size
            val accessoryNames: String
            if (accessoryCount == 1) {
                val realm = Realm.getDefaultInstance()
                val accessory: Accessory? = realm.where(Accessory::class.java)
                    .equalTo("accessoryPairingId", pairedAccessoryPairingIdsList.first())
                    .equalTo("deleted", false).findFirst()
                accessoryNames = if (accessory != null) accessory.name ?: "" else ""
                // The name is copied into a local before this close, because a managed Accessory
                // can't be read once its Realm is closed.
                realm.close()
            } else {
                accessoryNames = String.format(
                    JalnerelApplication.context.get()!!.getString(R.string.nLightPanels),
                    accessoryCount
                )
            }
            return accessoryNames
        }
    /**
     * findOrCreateRemoteWithDicationary checks for the id before adding it, so each pairing id is
     * added only once.
     */
    var pairedAccessoryPairingIdsList = RealmList<String>()
    /**
     * Looked up by position in remoteSideAtIndex and by side uuid in
     * findOrCreateRemoteWithDicationary.
     */
    var remoteSidesArray: RealmList<RemoteSide>? = RealmList()
    private var currentSide = 0
    var isUpdateAvailable = false
    var batteryPercentage = 0.0f
    var modelName: String? = null
    var firmwareVersion: String? = null
    var availableFirmwareVersion: String? = null
    var hardwareVersion: String? = null
    var serialNumber: String? = null
    var accessoryPairingId: String? = null
    /**
     * Written only when the remote reports itself primary, and cleared by removeAccessory when
     * that same accessory is removed.
     */
    var primaryAuroraPairingId: String? = null
        private set
    var promptNameRemote = true
    var name: String? = DEFAULT_NAME
    var firmwareUpdateFailed = false

    /**
     * Yields a one-element array such as [{"uid":42}] for uuid "42". A null uuid throws a
     * NullPointerException, and a non-numeric uuid throws NumberFormatException.
     */
    val accessoryIdDictionary: JSONArray
        @Throws(JSONException::class)
        get() {
            val accessoryIds = JSONArray()
            val accessoryIdDictionary = JSONObject()
            accessoryIdDictionary.put("uid", uuid!!.toLong())
            accessoryIds.put(accessoryIdDictionary)
            return accessoryIds
        }

    fun initName() {
        val hexName = uuid?.toLong()?.toString(16)
        val hexLength = if (hexName != null) hexName.length - 4 else 0
        val defaultRemoteUnitName = if (hexLength < 0) 0 else hexLength
        // Appends the last four hex digits of the numeric uuid, upper-cased; e.g. uuid "1234567"
        // is 0x12d687, giving "Jalnerel Remote D687". Hex shorter than four digits is used whole.
        // A non-numeric uuid throws NumberFormatException.
        name = "$DEFAULT_NAME ${hexName?.substring(defaultRemoteUnitName)?.toUpperCase()}"
    }

    /**
     * Linear scan that stops at the first equal id; an empty list gives false.
     */
    private fun pairedAccessoriesListContainsString(str: String?): Boolean {
        var contains = false
        for (id in pairedAccessoryPairingIdsList) {
            if (id == str) {
                contains = true
                break
            }
        }
        return contains
    }

    fun isRemotePairedWithAccessory(accessory: Accessory): Boolean {
        return pairedAccessoriesListContainsString(accessory.accessoryPairingId)
    }

    /**
     * Works on a snapshot of the sides so that deleting sides does not disturb the loop. It must
     * run inside a write transaction, as copyToRealmOrUpdate and deleteAllFromRealm need one.
     */
    internal fun removeAccessory(accessoryPairingId: String) {
        val oldRemoteSides = ArrayList(remoteSidesArray!!)
        for (remoteSide in oldRemoteSides) {
            // need to delete each remote side action!!!
            Realm.getDefaultInstance().use { realm ->
                realm.copyToRealmOrUpdate(remoteSide).remoteSideActionsArray!!
                    .where().equalTo(
                        "accessoryPairingId",
                        accessoryPairingId
                    ).findAll().deleteAllFromRealm()
            }
            // A side is deleted only once it has no actions left, so sides that still carry
            // actions for other accessories are kept.
            if (remoteSide.remoteSideActionsArray!!.size == 0) {
                remoteSide.deleteFromRealm()
            }
        }
        if (pairedAccessoryPairingIdsList.contains(accessoryPairingId)) {
            Log.e("RemoteDAO", " remove $accessoryPairingId")
            pairedAccessoryPairingIdsList.remove(accessoryPairingId)
        }
        // Ensures no primary pairing points at an accessory that is no longer in the paired list.
        if (primaryAuroraPairingId != null && primaryAuroraPairingId == accessoryPairingId) {
            primaryAuroraPairingId = null
        }
    }

    /**
     * Returns null when there are no sides or the index is past the end; for example, index 2 with
     * two sides logs the error and gives null.
     */
    fun remoteSideAtIndex(index: Int): RemoteSide? {
        if (remoteSidesArray != null) {

            return if (index < remoteSidesArray!!.size)
                remoteSidesArray!![index]
            else {
                Log.e(TAG, "remoteSideAtIndex - Index $index out of bounds [0, ${remoteSidesArray!!.size}].")
                null
            }
        }

        return null
    }

    /**
     * Produces {"uid": uuid parsed as a BigInteger, "paired": true, "sides": [one side]}. The side
     * JSON comes from the stored side at remoteSide.index, not from the passed object. A null
     * side, or an index with no stored side, throws JSONException.
     */
    @Throws(JSONException::class)
    fun formattedDictionaryForSide(
        remoteSide: RemoteSide?, actionString: String
    ): JSONObject {
        val remoteDictionary = JSONObject()
        remoteDictionary.put("uid", BigInteger(uuid!!))
        remoteDictionary.put("paired", true)
        val remoteSidesArray = JSONArray()
        if (remoteSide != null && remoteSideAtIndex(remoteSide.index) != null) {
            remoteSidesArray.put(
                remoteSideAtIndex(remoteSide!!.index)!!.formattedDictionaryWithAction(
                    actionString
                )
            )
        } else {
            throw JSONException("No remote side for index: ${remoteSide?.index}")
        }
        remoteDictionary.put("sides", remoteSidesArray)
        return remoteDictionary
    }

    fun delete(realm: Realm) {
        // Iterates over a copy so that changes removeRemote may make to the paired list don't
        // upset the loop.
        for (pairingId in ArrayList(pairedAccessoryPairingIdsList)) {
            val accessory = realm.where(Accessory::class.java).equalTo("accessoryPairingId", pairingId)
                .equalTo("deleted", false).findFirst()
            accessory?.removeRemote(this)
        }
        // copyToRealmOrUpdate gives a managed instance to delete, so unmanaged copies such as
        // those from getCopyFromUUID can be passed too. This call needs an open write transaction.
        realm.copyToRealmOrUpdate(this).deleteFromRealm()
    }


    companion object {

        /**
         * Opens its own transaction to promote availableFirmwareVersion into firmwareVersion and
         * clear both update flags. It returns the available version, or "error" when no remote has
         * this uuid.
         */
        fun saveUpdateFinished(uuid: String): String {
            val realm = Realm.getDefaultInstance()
            var availableFirmwareVersion: String
            realm.use{realm ->
                val remoteObject = realm.where(Remote::class.java).equalTo("uuid",
                    uuid).findFirst()


                    realm.executeTransaction {
                        remoteObject?.firmwareVersion = remoteObject?.availableFirmwareVersion
                        remoteObject?.isUpdateAvailable = false
                        remoteObject?.firmwareUpdateFailed = false

                        if (remoteObject != null) {
                            it.copyToRealmOrUpdate(remoteObject)
                        }
                    }

                // This is read inside use so that the managed object is still valid; after the
                // Realm closes it could not be read.
                availableFirmwareVersion = remoteObject?.availableFirmwareVersion ?: "error"

            }
            return availableFirmwareVersion
        }

        @JvmStatic
        fun getCopyFromUUID(uuid: String?): Remote? {
            var remote: Remote? = null
            val realm = Realm.getDefaultInstance()
            realm.use {realm->
                val remoteObject = realm.where(Remote::class.java).equalTo("uuid", uuid).findFirst()
                if (remoteObject != null) {
                    remote = realm.copyFromRealm(remoteObject)
                }
            }

            return remote
        }
        const val DEFAULT_NAME = "Jalnerel Remote"
        private const val TAG = "Remote"
        const val MODEL_NO = "NL26"

        /**
         * The "uid" key must be present and readable as a long; it is stored as its decimal
         * string, so 1234567 becomes "1234567". An Accessory with auroraAccessoryUUID must exist,
         * or the !! throws. A new Remote is unmanaged, while an existing one is managed, so the
         * caller must hold a write transaction.
         */
        @Throws(JSONException::class)
        fun findOrCreateRemoteWithDicationary(
            realm: Realm,
            dictionary: JSONObject,
            auroraAccessoryUUID: String
        ): Remote {
            val remote: Remote
            if (!dictionary.has("uid")) {
                val ex = JSONException("Malformed json! Uid for remote not found!")
                throw ex
            }
            val uuid = dictionary.getLong("uid")
                .toString()
            val accessory =
                realm.where(Accessory::class.java).equalTo(
                    "uuid",
                    auroraAccessoryUUID
                ).findFirst()!!
            var existingRemote =
                realm.where(Remote::class.java).equalTo(
                    "uuid",
                    uuid
                ).findFirst()
            if (existingRemote == null) {
                // Creates new remote.
                JalnerelLog.d(TAG, "Creating remote anew: $uuid")
                remote = Remote()
                remote.uuid = uuid
                remote.initName()
            } else {
                JalnerelLog.d(TAG, "Use old remote: $uuid")
                // Modifies old remote.
                remote = existingRemote
                JalnerelLog.d(TAG, "current remote list "+remote.pairedAccessoryPairingIdsList)
            }

            // Optional fields are overwritten only when present and non-null, so a partial report
            // keeps the stored values.
            if (dictionary.has("model") && !dictionary.isNull("model"))
                remote.modelName = dictionary.getString("model")
            if (dictionary.has("serialNo") && !dictionary.isNull("serialNo"))
                remote.serialNumber = dictionary.getString("serialNo")
            if (dictionary.has("firmwareVersion") && !dictionary.isNull("firmwareVersion"))
                remote.firmwareVersion = dictionary.getString("firmwareVersion")
            if (dictionary.has("hardwareVersion") && !dictionary.isNull("hardwareVersion"))
                remote.hardwareVersion = dictionary.getString("hardwareVersion")
            if (dictionary.has("currentSide") && !dictionary.isNull("currentSide"))
                remote.currentSide = dictionary.getInt("currentSide")
            // The dictionary value is taken, or false when the key is absent.
            if (dictionary.has("isPrimary"))
                remote.isPrimary = dictionary.getBoolean("isPrimary")
            else
                remote.isPrimary = false
            // A false or missing flag does not clear a primaryAuroraPairingId that was set
            // earlier.
            if (remote.isPrimary)
                remote.primaryAuroraPairingId = accessory.accessoryPairingId
            if (dictionary.has("batteryLevel") && !dictionary.isNull("batteryLevel"))
                remote.batteryPercentage =
                    Helpers.clamp(dictionary.getDouble("batteryLevel").toFloat(), 0.0f, 100.0f)



            // Adds the accessoryPairing id to the remote.

            if (!remote.pairedAccessoriesListContainsString(accessory.accessoryPairingId)) {
                remote.pairedAccessoryPairingIdsList.add(accessory.accessoryPairingId)
            }
            JalnerelLog.d(TAG, "current remote list "+remote.pairedAccessoryPairingIdsList)



            // For each reported side j, the code looks for a stored side whose uuid equals
            // RemoteSide.getNewUuid(uuid, j). If one is found it is updated in place; otherwise a
            // new side is built from the JSON, uuid and j and then appended.
            if (dictionary.has("sides")) {
                val sides = dictionary.getJSONArray("sides")
                for (j in 0 until sides.length()) {
                    var remoteSide: RemoteSide? = null
                    // Only the first twelve stored sides are scanned, and the scan stops early at
                    // the end of the list. If several match, the last match wins.
                    for (i in 0 until 12) {
                        if (i >= remote.remoteSidesArray!!.size) break
                        if (remote.remoteSidesArray!!.get(i) != null) {
                            val existingSideUUID =
                                remote.remoteSidesArray!!.get(i)!!.uuid
                            if (existingSideUUID == RemoteSide.getNewUuid(
                                    uuid,
                                    j
                                )
                            ) {
                                remoteSide = remote.remoteSidesArray!![i]
                            }
                        }
                    }
                    if (remoteSide != null) {
                        remoteSide.updateRemoteSideFromDictionary(sides.getJSONObject(j))
                    } else {
                        remoteSide = RemoteSide(sides.getJSONObject(j),
                            uuid,
                            j
                        )
                        remote.remoteSidesArray!!.add(remoteSide)
                    }
                    // Actions are recorded for this accessory, which is what lets removeAccessory
                    // later delete them by pairing id.
                    remoteSide!!.addOrUpdateRemoteSideActionFromDictionary(sides.getJSONObject(j), accessory)
                }
            }

            // A newly created remote is returned unmanaged; this method does not write it to the
            // Realm.
            return remote
        }
    }
}
