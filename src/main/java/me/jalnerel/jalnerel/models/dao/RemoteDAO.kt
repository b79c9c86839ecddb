/*
 * Reads and writes Remote records, and the Accessory and RemoteSide records tied to them, in the
 * default Realm. Each call opens its own instance and closes it through use. Lookups return
 * detached copies made with copyFromRealm, so callers can keep them after the instance closes.
 * Writes run inside a transaction, through either the suspend executeTransactionCoroutine helper
 * or Realm's executeTransactionAsync; cleanUpRemotes and parseRemoteString use the latter and
 * return before their writes finish. parseRemoteString resets an accessory's primary remote, uid
 * list and per-side actions, then rebuilds them from a JSON payload in that same transaction.
 */
package me.jalnerel.jalnerel.models.dao

import android.util.Log

import io.realm.Realm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.RemoteSide

import org.json.JSONException
import org.json.JSONObject

object RemoteDAO {

    /**
     * Returns true only when no stored remote has exactly this name. Realm's equalTo is
     * case-sensitive by default, so "Kitchen" and "kitchen" count as different names.
     */
    fun isNameUnique(name: String): Boolean {

        Realm.getDefaultInstance().use { realm ->
            val allRemotes = realm.where(Remote::class.java).equalTo("name", name).findAll()
            return (allRemotes == null || allRemotes.isEmpty())
        }

    }

    /**
     * If no remote has this uuid, the transaction makes no change and nothing is reported.
     */
    suspend fun setNameAndSave(uuid: String?, name: String?) {

        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionCoroutine { realmWrapper ->
                realmWrapper.where(Remote::class.java).equalTo("uuid", uuid).findFirst()?.let {
                    it.name = name
                }
            }
        }

    }

    /**
     * Matches the remote's primaryAuroraPairingId against accessoryPairingId and skips accessories
     * flagged deleted. Only the first match is used.
     */
    fun getAccessoryCopyForRemote(remote: Remote): Accessory? {
        Realm.getDefaultInstance().use { realm ->
            val accessory = realm.where(Accessory::class.java)
                .equalTo("accessoryPairingId", remote.primaryAuroraPairingId)
                .equalTo("deleted", false)
                .findFirst()
            accessory?.let {
                // The copy is taken before use closes the instance, because managed objects can't
                // be read once their Realm is closed.
                return realm.copyFromRealm(accessory)
            }
        }
        return null
    }

    /**
     * Returns a detached copy of the first RemoteSide with this uuid, or null when none exists.
     */
    fun getRemoteSideCopyFromUUID(remoteSideUUID: String): RemoteSide? {
        Realm.getDefaultInstance().use { realm ->
            val remoteSide = realm.where(RemoteSide::class.java)
                .equalTo("uuid", remoteSideUUID)
                .findFirst()
            remoteSide?.let {
                return realm.copyFromRealm(remoteSide)
            }
        }
        return null
    }

    /**
     * JvmStatic lets Java callers invoke this as a static method on RemoteDAO.
     */
    @JvmStatic
    fun remotesCopyForCurrentHome(): List<Remote> {
        // The link query on home.uuid keeps only remotes whose home matches
        // HomeDAO.currentHomeID(). When nothing matches, the result is an empty list, not null.
        Realm.getDefaultInstance().use { realm ->
            return realm.copyFromRealm(
                realm.where(Remote::class.java)
                    .equalTo("home.uuid", HomeDAO.currentHomeID())
                    .findAll()
            )
        }
    }

    /**
     * Removal goes through the remote's own delete(realm) helper. An unknown uuid leaves the store
     * unchanged.
     */
    suspend fun deleteRemote(uuid: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionCoroutine { realmWrapper ->
                val remoteToDelete =
                    realmWrapper.where(Remote::class.java).equalTo("uuid", uuid).findFirst()
                remoteToDelete?.delete(realmWrapper)
            }
        }
    }

    /**
     * Only sets the flag; nothing in this object clears it again.
     */
    suspend fun saveUpdateFailed(uuid: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionCoroutine { realmWrapper ->
                realmWrapper.where(Remote::class.java).equalTo("uuid", uuid).findFirst()?.let {
                    it.firmwareUpdateFailed = true
                }
            }
        }
    }

    // Deletes remotes that no paired accessory lists among its paired remotes
    fun cleanUpRemotes() {

        // executeTransactionAsync runs the loop on a background thread, so this method returns
        // before any remote is deleted, and it gives no completion callback.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync{ queryRealm ->

                val allRemotes = queryRealm.where(Remote::class.java).findAll()

                for (foundRemote in allRemotes) {

                    // Starts as true, so a remote whose pairedAccessoryPairingIdsList is empty is
                    // always deleted.
                    var shouldDelete = true

                    for (pairedRemoteId in foundRemote.pairedAccessoryPairingIdsList) {

                        // Unlike getAccessoryCopyForRemote, this lookup doesn't filter out deleted
                        // accessories, so a deleted accessory that still lists the remote keeps it
                        // alive.
                        val foundAccessory = queryRealm.where(Accessory::class.java).equalTo(
                            "accessoryPairingId",
                            pairedRemoteId
                        ).findFirst()

                        foundAccessory?.let { foundAccessory ->
                            val pairedRemoteUuids = foundAccessory.pairedRemoteUuids
                            // Comparing with true treats a null uuid list the same as a list that
                            // doesn't contain the remote.
                            if (pairedRemoteUuids?.contains(foundRemote.uuid) == true) {
                                shouldDelete = false
                            }
                        }

                    }

                    if (shouldDelete) {
                        Log.e("RemoteDAO", "  cleanUpRemotes")
                        foundRemote.delete(queryRealm)
                    }

                }

            }
        }


    }

    /**
     * Unlike the single-argument deleteRemote, this only unpairs the remote from one accessory and
     * deletes the record once no pairing ids remain.
     */
    suspend fun deleteRemote(remoteUuid: String, accessoryUUID: String) {

        JalnerelLog.d("RemoteDAO", "ic_delete $remoteUuid from $accessoryUUID")
        // Runs the transaction on the main dispatcher, whatever dispatcher the caller is on.
        withContext(Dispatchers.Main) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionCoroutine { realmWrapper ->
                    val remote =
                        realmWrapper.where(Remote::class.java).equalTo("uuid", remoteUuid).findFirst()
                    val accessory =
                        realmWrapper.where(Accessory::class.java).equalTo("uuid", accessoryUUID).findFirst()
                    remote?.let {
                        // An invalidated remote ends the transaction early without touching the
                        // accessory.
                        if (!it.isValid) {
                            return@executeTransactionCoroutine
                        }
                        accessory?.removeRemote(remote)
                        // The size check comes after removeRemote, so it sees whatever that call
                        // changed. If the accessory isn't found, the remote is still deleted when
                        // its list is already empty.
                        if (it.pairedAccessoryPairingIdsList.size == 0) {
                            it.deleteFromRealm()
                        }
                    }
                }
            }
        }

    }


    /**
     * animationJsonString must hold a "remotes" array. Each entry needs a numeric "uid" and a
     * boolean "isPrimary".
     */
    fun parseRemoteString(
        animationJsonString: String,
        auroraAccessoryUUID: String,
        checkOnlyUUID: Boolean,
        success: (() -> Unit)? = null
    ) {
        // Parsing happens before the transaction starts, so a malformed string throws
        // JSONException straight to the caller.
        val remoteDetailsJSONObject = JSONObject(animationJsonString)

        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync({ asyncRealm ->
                val accessory =
                    asyncRealm.where(Accessory::class.java).equalTo("uuid", auroraAccessoryUUID).findFirst()

                // With no accessory for this uuid, the transaction commits without changes.
                if (accessory != null) {


                    if (checkOnlyUUID) {
                        // Builds uid strings the same way the main loop does, so both compare
                        // alike; for example, uid 42 becomes "42".
                        val currentUUIDs = ArrayList<String>()
                        if (remoteDetailsJSONObject.has("remotes")) {
                            val remoteJSON = remoteDetailsJSONObject.getJSONArray("remotes")
                            for (i in 0 until remoteJSON.length()) {
                                currentUUIDs.add(
                                    remoteDetailsJSONObject.getJSONArray(
                                        "remotes"
                                    ).getJSONObject(i).getLong("uid").toString()
                                )
                            }
                        }

                        // The comparison result is not used; the remotes are always parsed again below
                        val pairedRemoteUuids = accessory.pairedRemoteUuids
                        if (pairedRemoteUuids != null && pairedRemoteUuids.containsAll(currentUUIDs)) {
                            currentUUIDs.containsAll(pairedRemoteUuids)
                        }
                    }

                    // These resets happen before any entry is parsed, so the accessory ends up
                    // holding only what the payload lists.
                    accessory.primaryRemote = null
                    accessory.pairedRemoteUuids?.clear()

                    for (remoteInRealm in asyncRealm.where(Remote::class.java).findAll()) {
                        // Checks side indices 0 through 11 on every remote, not only the ones in
                        // the payload, and skips indices with no side.
                        for (i in 0..11) {
                            val remoteSideToCheck = remoteInRealm.remoteSideAtIndex(i) ?: continue
                            remoteSideToCheck.removeRemoteSideActionForAuroraAccessory(auroraAccessoryUUID)
                        }
                    }

                    // A JSONException from any entry is logged and rethrown, so the transaction is
                    // cancelled. Neither the entries handled before it nor the clearing above are
                    // saved.
                    try {
                        // Here, unlike the branch above, a missing "remotes" key throws, and the
                        // whole transaction is cancelled.
                        for (i in 0 until remoteDetailsJSONObject.getJSONArray("remotes").length()) {

                            val remoteUUID = remoteDetailsJSONObject.getJSONArray(
                                "remotes"
                            ).getJSONObject(i).getLong("uid").toString()

                            val remoteFromParseJson = Remote.findOrCreateRemoteWithDicationary(
                                asyncRealm,
                                remoteDetailsJSONObject.getJSONArray("remotes").getJSONObject(i),
                                auroraAccessoryUUID
                            )

                            if (remoteFromParseJson.home == null) {
                                remoteFromParseJson.home = accessory.home
                            }

                            val oldRemote =
                                asyncRealm.where(Remote::class.java).equalTo("uuid", remoteUUID).findFirst()


                            // The name and promptNameRemote already stored under this uid are
                            // copied onto the parsed object before it is written, so a re-sync
                            // keeps them.
                            if (oldRemote != null) {
                                JalnerelLog.d("HubConnectionService", "## REUSING REMOTE $remoteUUID oldName: ${oldRemote.name}")
                                remoteFromParseJson.name = oldRemote.name
                                remoteFromParseJson.promptNameRemote = oldRemote.promptNameRemote
                            } else {
                                JalnerelLog.d("HubConnectionService", "## ADDING REMOTE $remoteUUID")
                            }

                            // The managed object returned here is the one primaryRemote must
                            // reference; the unmanaged parsed object can't be linked.
                            val managedRemote = asyncRealm.copyToRealmOrUpdate(remoteFromParseJson)

                            //Check if is primary
                            if (remoteDetailsJSONObject.getJSONArray("remotes").getJSONObject(i).getBoolean(
                                    "isPrimary"
                                )
                            ) {
                                // If several entries are flagged primary, the last one wins.
                                accessory.primaryRemote = managedRemote
                            }

                            // Because the list was cleared above, it ends up with the payload's
                            // uids in payload order, including any repeats.
                            accessory.pairedRemoteUuids!!.add(remoteUUID)

                            JalnerelLog.d("RemoteDAO", "## saving remote w name" + remoteFromParseJson.name)

                        }
                    } catch (e: JSONException) {
                        Log.e("RemoteDAO", e.toString())
                        throw e
                    }

                }

            }, {
                // The success callback runs only after a commit. The error callback is empty, so a
                // rolled-back parse reaches the caller only as a log line.
                success?.invoke()
            }) {

            }
        }

    }

}
