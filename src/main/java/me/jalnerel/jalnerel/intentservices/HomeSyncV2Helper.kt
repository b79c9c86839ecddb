package me.jalnerel.jalnerel.intentservices

import android.util.Log
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.dao.ActionDAO
import me.jalnerel.jalnerel.models.dao.ThreadNetworkDAO
import java.util.ArrayList
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Each save function runs one asynchronous Realm transaction and suspends until it ends. Local
 * records that the sync marks deleted are not removed here, only reported by uuid, so the caller
 * decides how to delete them. The one exception is the empty previous primary home in saveHomes.
 * Records are matched by cloudID first, then by a fallback key.
 */
object HomeSyncV2Helper {

    /**
     * Saves a list of Homes into Realm.
     *
     * @param homes list of homes that need to be saved into Realm.
     * @return uuids of the local homes that are deleted in the sync data
     */
    suspend fun saveHomes(homes: List<Home>) = suspendCoroutine<List<String>> {
        Realm.getDefaultInstance().use { realm ->
            val homesToDeleteUuids: MutableList<String> = ArrayList()
            realm.executeTransactionAsync(Realm.Transaction { realm ->
                if (!homes.isNullOrEmpty()) {
                    for (home in homes) {
                        var homeToSave: Home? = realm.where(Home::class.java)
                                .equalTo("cloudID", home.cloudID)
                                .findFirst()
                        var shouldCopyToRealm = false
                        if (homeToSave == null) {
                            // This fallback links a home that has no cloudID match to a local home
                            // with the same name and the same deleted state.
                            homeToSave = realm.where(Home::class.java)
                                    .equalTo("name", home.name)
                                    .equalTo("deleted", home.isDeleted)
                                    .findFirst()
                        }
                        if (homeToSave == null) {
                            homeToSave = Home()
                            // New homes get a fresh local uuid, and the cloud id is stored
                            // separately in cloudID.
                            homeToSave.uuid = UUID.randomUUID().toString()
                            shouldCopyToRealm = true
                        }
                        // A home deleted in the sync is only reported when it already exists
                        // locally. An unknown deleted home is dropped without being inserted.
                        if (home.isDeleted) {
                            if (shouldCopyToRealm) {
                                //no-op - no need to insert a home that doesnt exist in our database
                            } else {
                                val homeUuid = homeToSave?.uuid
                                if (homeUuid != null) {
                                    homesToDeleteUuids.add(homeUuid)
                                }
                            }
                            continue
                        }
                        val homeUuid = homeToSave?.uuid
                        if (homeToSave?.isManaged == true){
                            homeToSave = realm.where(Home::class.java)
                                    .equalTo("uuid", homeUuid)
                                    .findFirst()
                        }
                        homeToSave?.cloudID = home.cloudID
                        homeToSave?.name = home.name

                        // If this home is deleted in the cloud but not locally, only log an event
                        // instead of updating the deleted flag.
                        if (home.isDeleted && !homeToSave!!.isDeleted) {
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CLOUD_SYNC", "delete_home_flag_true")
                        } else {
                            homeToSave?.setDeleted(home.isDeleted, true)
                        }
                        homeToSave?.isPrimary = home.isPrimary

                        if (homeToSave!!.isPrimary) {
                            //check if sync says this is the primary home. need to switch cache if we receive a new home
                            val currentHomes = realm.where(Home::class.java)
                                    .equalTo("isCurrentHome", true)
                                    .findAll()

                            val currentHomesSize = currentHomes.size

                            //make this home our current home if there is no current home in cache
                            if (currentHomesSize <= 0) {
                                homeToSave?.isCurrentHome = true
                            } else {
                                //check if home we received is different than homes in our db. if so set isPrimary, and isCurrentHome to false
                                //need to filter for primary so we don't flip all non primary homes.
                                val previousPrimaryHomes = realm.where(Home::class.java)
                                        .equalTo("isPrimary", true)
                                        .notEqualTo("name", homeToSave?.name)
                                        .findAll()
                                for (previousPrimaryHome in previousPrimaryHomes) {
                                    // This applies only when the incoming primary home is new. A
                                    // previous primary that has no accessories is removed outright
                                    // instead of being demoted.
                                    if (shouldCopyToRealm && previousPrimaryHome.isPrimary) {
                                        //Special case: if previous primary home has no accessories, delete it.
                                        val accessorySize = realm.where(Accessory::class.java)
                                                .equalTo("home.uuid", previousPrimaryHome.uuid)
                                                .count()
                                        if (accessorySize == 0L) {
                                            // delete runs first, while the object is still valid.
                                            // After deleteFromRealm it can no longer be read.
                                            previousPrimaryHome.delete(realm, null)
                                            previousPrimaryHome.deleteFromRealm()
                                            // The removed home is skipped, because touching its
                                            // fields after deletion would throw.
                                            continue
                                        }
                                    }
                                    previousPrimaryHome.isPrimary = false

                                    if (previousPrimaryHome.isCurrentHome) {
                                        previousPrimaryHome.isCurrentHome = false
                                        // The current-home flag moves to the new primary only if
                                        // the demoted home held it.
                                        homeToSave?.isCurrentHome = true
                                    }
                                }
                            }
                        }
                        homeToSave?.updatedAt = home.updatedAt
                        // Only new, unmanaged homes need copying. Changes to homes found by query
                        // are written directly inside the transaction.
                        if (shouldCopyToRealm) {
                            realm.copyToRealmOrUpdate(homeToSave)
                        }
                    }
                }
            }, Realm.Transaction.OnSuccess{
                // Success and error both resume with the list. On error, the caller gets whatever
                // uuids were collected before the failure.
                it.resume(homesToDeleteUuids.toList())
            }, Realm.Transaction.OnError { error ->
                it.resume(homesToDeleteUuids.toList())
            })
        }
    }

    /**
     * Save list of rooms received from home sync into Realm
     *
     * @param rooms List of rooms received from home sync
     * @return uuids of the local rooms that are deleted in the sync data
     */
    suspend fun saveRooms(rooms: List<Room>) = suspendCoroutine< List<String> > {
        //no-op if list is empty
        Realm.getDefaultInstance().use { realm ->
            val roomsToDeleteUuids: MutableList<String> = ArrayList()
            realm.executeTransactionAsync(Realm.Transaction { realm ->
                if (!rooms.isNullOrEmpty()) {
                    for (room in rooms) {
                        // Look up by cloud id first, then the home's unpaired room,
                        // last, we will check name/home if we have not found it yet.
                        var roomToSave: Room? = realm.where(Room::class.java)
                                .equalTo("cloudID", room.cloudID)
                                .findFirst()
                        // An unpaired room is matched to its home's unpaired room with the same
                        // deleted state, before any match by name.
                        if (roomToSave == null && room.unpairedRoom){
                            roomToSave = realm.where(Room::class.java)
                                    .equalTo("home.cloudID", room.getHomeCloudID())
                                    .equalTo("unpairedRoom", true)
                                    .equalTo("deleted", room.isDeleted())
                                    .findFirst()
                        }
                        if (roomToSave == null){
                            // The last fallback is matching by name, home and deleted state, so
                            // two homes may each have a room with the same name.
                            roomToSave = realm.where(Room::class.java)
                                    .equalTo("home.cloudID", room.getHomeCloudID())
                                    .equalTo("name", room.name)
                                    .equalTo("deleted", room.isDeleted())
                                    .findFirst()
                        }
                        var shouldCopyToRealm = false
                        if (roomToSave == null) {
                            //save it as a new room
                            roomToSave = Room()
                            roomToSave.uuid = UUID.randomUUID().toString()
                            shouldCopyToRealm = true
                        }
                        // A deleted room is only reported if it exists locally. It is never
                        // inserted.
                        if (room.isDeleted()) {
                            if (shouldCopyToRealm) {
                                //no-op - no need to insert a room that doesnt exist in our database
                            } else {
                                val roomUuid = roomToSave?.uuid
                                if (roomUuid != null) {
                                    roomsToDeleteUuids.add(roomUuid)
                                }
                            }
                            continue
                        }
                        roomToSave?.cloudID = room.cloudID
                        roomToSave?.name = room.name
                        roomToSave?.setDeleted(room.isDeleted(), true)
                        //store the home cloud id on the room as well
                        roomToSave?.setHomeCloudID(room.getHomeCloudID()!!)

                        // Make sure to check for nulls
                        val homeToAddRoomTo = realm.where(Home::class.java)
                                .equalTo("cloudID", room.getHomeCloudID())
                                .findFirst()
                        // When the home is missing, the room is still saved, just without a home
                        // link.
                        if (homeToAddRoomTo != null) {
                            roomToSave?.home = homeToAddRoomTo
                        } else {
                            Log.e("asdfHomeSyncV2", String.format("Error saving room: (cloudID: %s, name: %s). " +
                                    "Cannot find home with homeCloudID: %s",
                                    room.cloudID,
                                    room.name,
                                    room.getHomeCloudID()))
                        }

                        roomToSave?.updatedAt = room.updatedAt
                        if (shouldCopyToRealm) {
                            realm.copyToRealmOrUpdate(roomToSave)
                        }
                    }
                }
            }, Realm.Transaction.OnSuccess{
                it.resume(roomsToDeleteUuids.toList())
            }, Realm.Transaction.OnError { error ->
                it.resume(roomsToDeleteUuids.toList())
            })
        }
    }

    /**
     * Save list of accessories received from home sync into Realm
     *
     * @param accessories List of accessories received from home sync
     * @return uuids of the local accessories that are deleted in the sync data
     */
    suspend fun saveAccessories(accessories: List<Accessory>) = suspendCoroutine<List<String>> {
        Realm.getDefaultInstance().use { realm ->
            val accessoriesToDeleteUuids: MutableList<String> = ArrayList()
            realm.executeTransactionAsync(Realm.Transaction { realm ->
                if (!accessories.isNullOrEmpty()) {
                    for (accessory in accessories){
                        var accessoryToSave: Accessory? = realm.where(Accessory::class.java)
                                .equalTo("cloudID", accessory.cloudID)
                                .findFirst()

                        // Essentials accessories are matched by their pairing id,
                        // other accessories by the parent accessory of their uuid
                        if (accessoryToSave == null){
                            // Essentials accessories are matched on the upper-cased unpaired
                            // pairing id against the stored accessoryPairingId.
                            if (accessory.isEssentialsModel()){
                                accessoryToSave = realm.where(Accessory::class.java)
                                        .equalTo("accessoryPairingId", accessory.getUnpairedPairingId()?.toUpperCase())
                                        .findFirst()
                            } else {
                                // An example split: "ABC:1" gives ["ABC", "1"], and the parent is
                                // looked up as "<pairing id>-1". dropLastWhile turns "ABC:" into
                                // ["ABC"], so the parent search is skipped. A null uuid throws
                                // here and aborts the whole transaction.
                                val pieces = accessory.uuid!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                // Try to find the previously orphaned parent accessory of the sensor
                                if (pieces.size > 1 && pieces[0].isNotEmpty() && pieces[1].isNotEmpty()) {
                                    // search all characteristics with the matching stringValue
                                    val characteristics: RealmResults<Characteristic> = realm
                                            .where(Characteristic::class.java)
                                            .equalTo("stringValue", pieces[0])
                                            .findAll()

                                    // step through them to find first parent accessory with the same paringID
                                    search@
                                    for (characteristic in characteristics) {
                                        if (characteristic != null && characteristic.accessoryUuid.isNotEmpty()) {
                                            // The first characteristic that leads to an existing
                                            // accessory wins. Later matches are not examined.
                                            val parentAccessoryUUID: String = characteristic.accessoryParingId + "-" + pieces[1]
                                            accessoryToSave = realm.where(Accessory::class.java)
                                                    .equalTo("uuid", parentAccessoryUUID)
                                                    .findFirst()
                                            if (accessoryToSave != null){
                                                break@search
                                            }
                                        }
                                    }
                                }
                            }
                        }


                        var shouldCopyToRealm = false
                        if (accessoryToSave == null) {
                            accessoryToSave = Accessory()
                            // New accessories keep the uuid from the sync rather than getting a
                            // random one, and they start unpaired.
                            accessoryToSave.uuid = accessory.uuid
                            accessoryToSave.setPaired(false)
                            shouldCopyToRealm = true
                        }
                        // A deleted accessory is only reported if it exists locally.
                        if (accessory.isDeleted()) {
                            if (shouldCopyToRealm) {
                                //no-op - no need to insert an accessory that doesnt exist in our database
                            } else {
                                val accessoryUUID = accessoryToSave?.uuid
                                if (accessoryUUID != null) {
                                    accessoriesToDeleteUuids.add(accessoryUUID)
                                }
                            }
                            continue
                        }
                        accessoryToSave?.name = accessory.name
                        accessoryToSave?.accessoryServerInstanceId = accessory.accessoryServerInstanceId
                        accessoryToSave?.cloudID = accessory.cloudID
                        accessoryToSave?.homeCloudID = accessory.homeCloudID
                        accessoryToSave?.roomCloudID = accessory.roomCloudID

                        // If this accessory is deleted in the cloud but not locally, only log an event
                        // instead of updating the deleted flag.
                        if (accessory.isDeleted() && accessoryToSave?.isDeleted() == false) {
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CLOUD_SYNC", "delete_device_flag_true")
                        } else if (accessory.isEssentialsModel() && shouldCopyToRealm){
                            // keep new Essentials accessories marked as deleted
                            accessoryToSave?.setDeleted(true, true)
                        } else {
                            accessoryToSave?.setDeleted(accessory.isDeleted(), true)
                        }

                        accessoryToSave?.isUpdating = accessory.isUpdating
                        accessoryToSave?.hkId = accessory.hkId
                        accessoryToSave?.homeSyncAuthenticationToken = accessory.homeSyncAuthenticationToken
                        accessoryToSave?.f1 = accessory.f1
                        accessoryToSave?.cloudDeviceID = accessory.cloudDeviceID
                        accessoryToSave?.unpairedModel = accessory.unpairedModel

                        // The pairing id is only taken over for Essentials accessories
                        if (accessory.isEssentialsModel()){
                            accessoryToSave?.accessoryPairingId = accessory.accessoryPairingId
                        }

                        // Check for null
                        val homeToAddAccessoryTo = realm.where(Home::class.java)
                                .equalTo("cloudID", accessory.homeCloudID)
                                .findFirst()

                        if (homeToAddAccessoryTo != null) {
                            accessoryToSave?.home = homeToAddAccessoryTo
                        } else {
                            Log.d("asdfHomeSyncV2", String.format("Error saving accessory: (cloudID: %s, name: %s). " +
                                    "Cannot find home with homeCloudID: %s",
                                    accessory.cloudID,
                                    accessory.name,
                                    accessory.homeCloudID))
                        }

                        // Check for null
                        var roomToAddAccessoryTo = realm.where(Room::class.java)
                                .equalTo("cloudID", accessory.roomCloudID)
                                .findFirst()

                        // When no room matches roomCloudID, the accessory falls back to the
                        // unpaired room of its home. If the home was not found either, that query
                        // uses a null uuid.
                        if (roomToAddAccessoryTo == null){
                            //if null, we check if accessory should be added to unpaired
                            roomToAddAccessoryTo = realm.where(Room::class.java)
                                    .equalTo("home.uuid", homeToAddAccessoryTo?.uuid)
                                    .equalTo("unpairedRoom", true)
                                    .findFirst()
                        }

                        // When no room is found, the accessory keeps whatever room it had before.
                        if (roomToAddAccessoryTo != null) {
                            accessoryToSave?.room = roomToAddAccessoryTo
                        } else {
                            Log.d("asdfHomeSyncV2", String.format("Error saving accessory: (cloudID: %s, name: %s). " +
                                    "Cannot find room with roomCloudID: %s",
                                    accessory.cloudID,
                                    accessory.name,
                                    accessory.roomCloudID))
                        }
                        accessoryToSave?.updatedAt = accessory.updatedAt
                        // Only a newly created accessory is copied. Existing ones were already
                        // updated in place.
                        if (shouldCopyToRealm) {
                            Log.d("asdfHomeSyncV2", "saving $accessoryToSave with ${accessoryToSave?.room?.name} and " +
                                    "${accessoryToSave?.home?.name} and ${accessoryToSave?.homeCloudID}")
                            realm.copyToRealmOrUpdate(accessoryToSave)
                        }
                        Log.d("asdfHomeSyncV2", "saving ${accessory.name} with ${accessory.room} and " +
                                "${accessory.roomCloudID}")
                    }
                }
            }, Realm.Transaction.OnSuccess {
                it.resume(accessoriesToDeleteUuids.toList())
            }, Realm.Transaction.OnError { error ->
                it.resume(accessoriesToDeleteUuids.toList())
            })
        }
    }

    /**
     * Save list of actionSets received from home sync into Realm
     *
     * @param actionSets List of actionSets received from home sync
     * @return uuids of the local actionSets that are deleted in the sync data
     */
    suspend fun saveActionSets(actionSets: List<ActionSet>) = suspendCoroutine<List<String>> {
        Realm.getDefaultInstance().use{ realm ->
            val actionSetsToDeleteUuids: MutableList<String> = ArrayList()
            realm.executeTransactionAsync(Realm.Transaction { realm ->
                if (!actionSets.isNullOrEmpty()) {
                    for (actionSet in actionSets) {
                        var actionSetToSave: ActionSet? = realm.where(ActionSet::class.java)
                                .equalTo("cloudID", actionSet.cloudID)
                                .findFirst()
                        if (actionSetToSave == null) {

                            // The fallback matches on home, name and deleted state, so two homes
                            // may each have an action set with the same name.
                            actionSetToSave = realm.where(ActionSet::class.java)
                                    .equalTo("home.cloudID", actionSet.getHomeID())
                                    .equalTo("name", actionSet.name)
                                    .equalTo("deleted", actionSet.isDeleted())
                                    .findFirst()

                        }
                        var shouldCopyToRealm = false
                        if (actionSetToSave == null) {
                            actionSetToSave = ActionSet()
                            actionSetToSave?.actions = RealmList<Action>()
                            // A new set starts with an empty action list and is marked paired.
                            actionSetToSave?.setIsPaired(true)
                            shouldCopyToRealm = true
                        }

                        // A deleted set is only reported when it exists locally.
                        if (actionSet.isDeleted()) {
                            if (shouldCopyToRealm) {
                                //no-op
                            } else {
                                Log.e("asdfHomeSyncV2", "action about to ic_delete")
                                val actionSetUUID = actionSetToSave?.uuid
                                if (actionSetUUID != null) {
                                    actionSetsToDeleteUuids.add(actionSetUUID)
                                }
                            }
                            continue
                        }

                        actionSetToSave?.name = actionSet.name
                        actionSetToSave?.cloudID = actionSet.cloudID
                        actionSetToSave?.setDeleted(actionSet.isDeleted(), true)

                        // Check for null
                        val home = realm.where(Home::class.java)
                                .equalTo("cloudID", actionSet.getHomeID())
                                .findFirst()
                        if (home != null) {
                            actionSetToSave?.home = home
                        } else {
                            Log.e("asdfHomeSyncV2", String.format("Error saving actionSet: (cloudID: %s, name: %s). " +
                                    "Cannot find home with homeCloudID: %s",
                                    actionSet.cloudID,
                                    actionSet.name,
                                    actionSet.getHomeID()))
                        }

                        if (actionSet.actions != null) {
                            for (action in actionSet.actions!!) {
                                // Actions of a new set are always applied, with the flag set to
                                // true, before the set is copied to Realm.
                                if (shouldCopyToRealm) {
                                    ActionDAO.updateActionFromSync(action, actionSetToSave, realm, actionSetToSave?.updatedAt, true)
                                } else {
                                    // Actions of an existing set are applied only when the local
                                    // updatedAt is strictly older than the synced one. For
                                    // example, 1000 ms local against 2000 ms synced applies them,
                                    // while equal times or a null on either side skip them.
                                    if (actionSetToSave?.updatedAt != null && actionSet.updatedAt != null && actionSetToSave?.updatedAt?.time!! < actionSet.updatedAt?.time!!) {
                                        ActionDAO.updateActionFromSync(action, actionSetToSave, realm, actionSetToSave?.updatedAt, false)
                                    }
                                }
                            }
                        }
                        // This must stay after the action loop. Otherwise the comparison above
                        // would see the synced timestamp, and the older local value would no
                        // longer be passed to updateActionFromSync.
                        actionSetToSave?.updatedAt = actionSet.updatedAt
                        if (shouldCopyToRealm) {
                            realm.copyToRealmOrUpdate(actionSetToSave)
                        }
                    }
                }
            }, Realm.Transaction.OnSuccess {
                it.resume(actionSetsToDeleteUuids.toList())
            }, Realm.Transaction.OnError { error ->
                it.resume(actionSetsToDeleteUuids.toList())
            })
        }
    }

    /**
     * Save list of ThreadNetworks received from home sync into Realm
     *
     * @param threadNetworks List of ThreadNetworks received from home sync
     * @return uuids of the local ThreadNetworks that are deleted in the sync data
     */
    suspend fun saveThreadNetworks(threadNetworks: List<ThreadNetwork>) = suspendCoroutine<List<String>> {
        // Unlike the other functions, the thread network loop has no empty-list guard, because
        // iterating an empty list does nothing.
        val threadNetworksToDeleteUuids: MutableList<String> = ArrayList()
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync(Realm.Transaction { realm ->

                for (threadNetwork in threadNetworks){
                    // extPanId is the only key used to match thread networks. cloudId is not used
                    // for lookup.
                    val extPanId = threadNetwork.extPanId

                    // find the threadNetwork with the same extPanId
                    val existingThreadNetwork: ThreadNetwork? = ThreadNetworkDAO.findThreadNetworkWithExtPanId(extPanId, realm)

                    // A new network reuses the incoming sync object itself, so the uuid and
                    // primary flag are set on that object.
                    val threadNetworkToSave = if (existingThreadNetwork == null) {
                        // save new threadNetwork
                        threadNetwork.uuid = UUID.randomUUID().toString()
                        // A new network only becomes primary when no primary network is found.
                        threadNetwork.isPrimary = ThreadNetworkDAO.findPrimaryThreadNetwork() == null
                        threadNetwork
                    } else {
                        // update existing threadNetwork
                        existingThreadNetwork.cloudId = threadNetwork.cloudId
                        existingThreadNetwork.updatedAt = threadNetwork.updatedAt
                        existingThreadNetwork
                    }

                    // For an existing network, cloudId and updatedAt were already written to the
                    // managed object above, so they are committed even when the network is
                    // reported as deleted. A new network that arrives deleted is never stored.
                    if (threadNetwork.isDeleted) {
                        if (existingThreadNetwork != null)
                            threadNetworksToDeleteUuids.add(existingThreadNetwork.uuid)
                    } else {
                        // An empty list makes no writes and resumes with an empty result.
                        realm.copyToRealmOrUpdate(threadNetworkToSave)
                    }
                }

            }, Realm.Transaction.OnSuccess {
                it.resume(threadNetworksToDeleteUuids.toList())
            }, Realm.Transaction.OnError { error ->
                it.resume(threadNetworksToDeleteUuids.toList())
            })

        }
    }

}
