/*
 * Runs a staged sync of homes, rooms, accessories, action sets and thread networks between the
 * local Realm database and a cloud API, one stage at a time in that order. Each stage reads
 * objects changed since its stored last-sync time, uploads them if there are any, and otherwise
 * fetches the server's full list. When a stage succeeds it stores its marker, saves the server's
 * answer through HomeSyncV2Helper and starts the next stage from a Main-thread coroutine. Uuids
 * returned by the saves pile up in per-type lists, which are only acted on in one async Realm
 * transaction once the last stage succeeds. Progress goes out as broadcasts with a success flag,
 * and a failed request or a missing connection ends the chain with a failed SYNC_FINISHED.
 */
package me.jalnerel.jalnerel.intentservices

import android.app.IntentService
import android.content.Intent
import android.util.Log
import io.realm.Realm
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.auroraNetworking.WACRequest
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.ActionSetDAO
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.AccessTokenReturn
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import org.koin.android.ext.android.getKoin
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class HomeSyncV2Service : IntentService("HomeSyncV2Service") {
    /**
     * Built in syncHomes as "<tokenType> <accessToken>", for example "Bearer abc". Every later
     * stage reads it with !!, so each of them relies on syncHomes having set it earlier in the
     * chain.
     */
    private var authorizationToken: String? = null
    /**
     * Resolved from Koin on first access rather than when the service is constructed.
     */
    private val jalnerelNetworking by lazy {
        getKoin().get<JalnerelNetworking>()
    }
    private val TAG = "asdfHomeSyncV2"

    /**
     * Read fresh from shared preferences on every access, so the value changes once the matching
     * setLastSync* call has run. Stages use it as a Date cutoff in milliseconds and, divided by
     * 1000, as seconds in the request.
     */
    private val lastSyncHomes: Long
        get() = SharedPreferenceHelpers.getLastSyncHomes(this)
    private val lastSyncRooms: Long
        get() = SharedPreferenceHelpers.getLastSyncRooms(this)
    /**
     * The save helpers return uuids, which collect in these lists across stages. They are only
     * consumed by deleteObjects after a fully successful run; a failed run leaves them in place
     * for this service instance.
     */
    private val homesToDeleteUuids = ArrayList<String>()
    private val roomsToDeleteUuids = ArrayList<String>()
    private val accessoriesToDeleteUuids = ArrayList<String>()
    private val actionSetsToDeleteUuids = ArrayList<String>()
    private val threadNetworksToDeleteUuids = ArrayList<String>()

    private val lastSyncAccessories: Long
        get() = SharedPreferenceHelpers.getLastSyncAccessories(this)

    private val lastSyncThreadNetworks: Long
        get() = SharedPreferenceHelpers.getLastSyncThreadNetworks(this)

    private val lastSyncActionSets: Long
        get() = SharedPreferenceHelpers.getLastSyncActionSets(this)

    /**
     * Main-dispatched scope with a SupervisorJob, so a failing child coroutine does not cancel its
     * siblings. The save steps and the start of every stage after the first run in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Sends an implicit broadcast that carries only the action and the IS_SUCCESS flag; every
     * start event passes true.
     */
    private fun broadcastIntent(action: String, isSuccess: Boolean) {
        val intent = Intent()
        intent.action = action
        intent.putExtra(IS_SUCCESS, isSuccess)
        sendBroadcast(intent)
    }

    /**
     * Runs on the IntentService worker thread. It only starts the first stage; later stages are
     * driven by network callbacks and coroutines, not by this call.
     */
    override fun onHandleIntent(intent: Intent?) {
        // While WAC_IN_USE is set, no stage runs and a failed SYNC_FINISHED is broadcast at once.
        if(!WACRequest.WAC_IN_USE) {
            syncHomes(true)
        } else {
            syncFinished(false)
        }
    }

    private fun syncHomes(shouldSyncNext: Boolean) {
        JalnerelLog.d("asdfHomeSyncV2", "homesync Service: Sync Homes from ${Date(lastSyncHomes)}")
        // With no current user the let block is skipped, so no request is made and no broadcast of
        // any kind is sent.
        val currentUser = User.currentUser
        currentUser?.let { user ->
            authorizationToken = "${user.tokenType} ${user.accessToken}"

            broadcastIntent(ON_SYNC_HOME_START, true)

            val realm = Realm.getDefaultInstance()
            // Only homes whose updatedAt is after the stored time are taken. copyFromRealm
            // detaches them, so they stay usable after close() on the next line.
            val unaddedHomes: List<Home> = realm.copyFromRealm(
                    realm.where(Home::class.java).greaterThan("updatedAt", Date(lastSyncHomes)).findAll()
            )
            realm.close()

            if (Helpers.hasInternetConnection(this)) {
                // Local changes are uploaded together with the last-sync time in seconds. With no
                // local changes, the full list is fetched with 0 in that position, so the server's
                // data still reaches saveHomes.
                if(unaddedHomes.isNotEmpty()) {
                    postHome(unaddedHomes, shouldSyncNext)
                } else {
                    getHome(shouldSyncNext)
                }
            } else {
                syncFinished(false)
            }
        }
    }

    private fun syncRooms(shouldSyncNext: Boolean) {
        broadcastIntent(ON_SYNC_ROOM_START, true)

        val realm = Realm.getDefaultInstance()
        // A room is picked if it changed since the last room sync or if it has no cloudID yet, so
        // rooms never uploaded are included whatever their timestamp.
        val tempRooms = realm.where(Room::class.java).greaterThan("updatedAt", Date(lastSyncRooms))
                .or().isNull("cloudID").findAll()
        // Rooms without a home are removed locally before syncing
        tempRooms.forEach { room ->
            if(room.home == null) {
                realm.executeTransaction { room.deleteFromRealm() }
            }
        }
        val unaddedRooms: List<Room> = realm.copyFromRealm(tempRooms)
        realm.close()

        if (Helpers.hasInternetConnection(this)) {
            if(unaddedRooms.isNotEmpty()) {
                // lastSyncRooms is in milliseconds and is sent as whole seconds; for example,
                // 90500 ms becomes 90 through integer division.
                jalnerelNetworking.call().syncRooms(authorizationToken!!, unaddedRooms, lastSyncRooms / 1000, object : Callback<List<Room>> {
                    override fun success(rooms: List<Room>?, response: Response) {
                        syncRoomsFinished(rooms, shouldSyncNext)
                    }

                    override fun failure(error: RetrofitError) {
                        syncRoomsFailed(error)
                    }
                })
            } else {
                jalnerelNetworking.call().getRooms(authorizationToken!!, 0, object : Callback<List<Room>> {
                    override fun success(rooms: List<Room>?, response: Response) {
                        syncRoomsFinished(rooms, shouldSyncNext)
                    }

                    override fun failure(error: RetrofitError) {
                        syncRoomsFailed(error)
                    }
                })
            }
        } else {
            syncFinished(false)
        }
    }

    private fun syncAccessories(shouldSyncNext: Boolean) {
        broadcastIntent(ON_SYNC_ACCESSORIES_START, true)
        // Filled inside the use block with detached copies, because managed results cannot be read
        // after the Realm closes.
        var accessories = listOf<Accessory>()
        val orphanAccessories = ArrayList<String>()
        Realm.getDefaultInstance().use {
            // The query chains the updatedAt and isPaired conditions and then adds or() with
            // deleted == true, so accessories flagged deleted are also candidates.
            val temporaryAccessories =
                    it.where(Accessory::class.java).greaterThan("updatedAt", Date(lastSyncAccessories)).equalTo("isPaired", true).or()
                            .equalTo("deleted", true).findAll()
            // An accessory with no home is only noted by uuid here and stays in the copied list
            // below. The actual delete happens later in the coroutine, after this Realm instance
            // has closed.
            temporaryAccessories.forEach { accessory ->
                if(accessory.home == null) {
                    accessory.uuid?.let { uuid -> orphanAccessories.add(uuid) }
                }
            }
            accessories = it.copyFromRealm(temporaryAccessories)
        }
        // Runs on Main, so every orphan delete is issued before the connectivity check and the
        // request.
        scope.launch {
            orphanAccessories.forEach {
                AccessoryDAO.delete(it, this@HomeSyncV2Service, true)
            }
            if (Helpers.hasInternetConnection(this@HomeSyncV2Service)) {
                // This check is on the unfiltered list. When every accessory has a blank Jalnerel
                // id, the sync call still goes out with an empty list.
                if(accessories.isNotEmpty()) {
                    // Unlike the homes, rooms and action sets stages, this goes through
                    // jalnerelNetworking directly instead of call(), and it also takes the
                    // application context.
                    jalnerelNetworking.syncAccessories(applicationContext, authorizationToken!!, accessories.filter { Accessory.getJalnerelId(it).isNotBlank() }, lastSyncAccessories / 1000,
                            object : Callback<List<Accessory>> {
                                override fun success(accessories: List<Accessory>?, response: Response) {
                                    syncAccessoriesFinished(accessories, shouldSyncNext)
                                }

                                override fun failure(error: RetrofitError) {
                                    syncAccessoriesFailed(error)
                                }
                            })
                } else {
                    jalnerelNetworking.getAccessories(authorizationToken!!, 0, object : Callback<List<Accessory>> {
                        override fun success(accessories: List<Accessory>?, response: Response) {
                            syncAccessoriesFinished(accessories, shouldSyncNext)
                        }

                        override fun failure(error: RetrofitError) {
                            syncAccessoriesFailed(error)
                        }
                    })
                }
            } else {
                syncFinished(false)
            }
        }
    }

    private fun syncThreadNetworks(shouldSyncNext: Boolean) {
        broadcastIntent(ON_SYNC_THREAD_NETWORKS_START, true)
        // The inline use call runs its block exactly once, which lets this val be assigned inside
        // it.
        val unaddedThreadNetworks : List<ThreadNetwork>

        Realm.getDefaultInstance().use {
            unaddedThreadNetworks = it.copyFromRealm(
                    it.where(ThreadNetwork::class.java).greaterThan("updatedAt", Date(lastSyncThreadNetworks)).findAll()
            )
        }
        // Eero networks are not sent to the cloud
        val nonEeroThreadNetworks = unaddedThreadNetworks.filter { !it.isEeroNetwork }

        // The request is started from a Main coroutine, the same way syncAccessories starts its
        // request.
        scope.launch {
            if (Helpers.hasInternetConnection(this@HomeSyncV2Service)) {
                if(nonEeroThreadNetworks.isNotEmpty()) {
                    jalnerelNetworking.syncThreadNetworks(authorizationToken!!, nonEeroThreadNetworks, lastSyncThreadNetworks / 1000, object : Callback<List<ThreadNetwork>> {
                        override fun success(threadNetworks: List<ThreadNetwork>?, response: Response) {
                            syncThreadNetworksFinished(threadNetworks)
                        }

                        override fun failure(error: RetrofitError) {
                            syncThreadNetworksFailed(error)
                        }

                    })
                } else {
                    jalnerelNetworking.getThreadNetworks(authorizationToken!!, 0, object : Callback<List<ThreadNetwork>> {
                        override fun success(threadNetworks: List<ThreadNetwork>?, response: Response) {
                            syncThreadNetworksFinished(threadNetworks)
                        }

                        override fun failure(error: RetrofitError) {
                            syncThreadNetworksFailed(error)
                        }

                    })
                }

            } else {
                syncFinished(false)
            }
        }
    }

    private fun syncActionSets(shouldSyncNext: Boolean) {
        broadcastIntent(ON_SYNC_ACTIONSET_START, true)
        // One cutoff Date is shared by both conditions of the query below.
        val time = Date(lastSyncActionSets)

        val realm = Realm.getDefaultInstance()
        // An action set matches if it changed itself or if any of its linked actions changed after
        // the cutoff. An edit to a single action therefore resends the whole set.
        val unaddedActionSets : List<ActionSet> = realm.copyFromRealm(
                realm.where(ActionSet::class.java)
                        .greaterThan("updatedAt", time).or()
                        .greaterThan("actions.updatedAt", time)
                        .findAll()
        )
        realm.close()

        if (Helpers.hasInternetConnection(this)) {
            if(unaddedActionSets.isNotEmpty()) {
                jalnerelNetworking.call().syncActionSets(authorizationToken!!, unaddedActionSets, lastSyncActionSets / 1000, object : Callback<List<ActionSet>> {
                    override fun success(actionSets: List<ActionSet>?, response: Response) {
                        syncActionSetsFinished(actionSets, shouldSyncNext)
                    }

                    override fun failure(error: RetrofitError) {
                        syncActionSetsFailed(error)
                    }
                })
            } else {
                jalnerelNetworking.call().getActionSets(authorizationToken!!, 0, object : Callback<List<ActionSet>> {
                    override fun success(actionSets: List<ActionSet>?, response: Response) {
                        syncActionSetsFinished(actionSets, shouldSyncNext)
                    }

                    override fun failure(error: RetrofitError) {
                        syncActionSetsFailed(error)
                    }
                })
            }
        } else {
            syncFinished(false)
        }
    }

    /**
     * Uploads the given homes with the last-sync seconds. Its callbacks lead to the same finish
     * and failure handlers as the fetch path.
     */
    private fun postHome(homes: List<Home>, shouldSyncNext: Boolean) {
        jalnerelNetworking.call().syncHomes(authorizationToken!!, homes, lastSyncHomes / 1000, object : Callback<List<Home>> {
            override fun success(syncedHomes: List<Home>?, response: Response) {
                syncHomesFinished(syncedHomes, shouldSyncNext)
            }

            override fun failure(error: RetrofitError) {
                syncHomesFailed(error)
            }
        })
    }

    private fun getHome(shouldSyncNext: Boolean) {
        // Sends 0 in place of the last-sync seconds.
        jalnerelNetworking.call().getHomes(authorizationToken!!, 0, object : Callback<List<Home>> {
            override fun success(homes: List<Home>?, response: Response) {
                syncHomesFinished(homes, shouldSyncNext)
            }

            override fun failure(error: RetrofitError) {
                //On 404, upload all local homes to the cloud.
                val response = error.response
                if (response != null) {
                    val status = response.status
                    if (status == 404) {
                        val realm = Realm.getDefaultInstance()
                        val unaddedHomes: List<Home> = realm.copyFromRealm(realm.where(Home::class.java).findAll())
                        realm.close()
                        // This retry passes true whatever the caller's shouldSyncNext was, so the
                        // later stages always follow it. An error from the upload goes to
                        // syncHomesFailed through postHome's callback.
                        postHome(unaddedHomes, true)
                        return
                    }
                }
                syncHomesFailed(error)
            }
        })
    }

    /**
     * The marker is stored first, on the callback's thread. The save, the finish broadcast and the
     * next stage then run in that order on Main.
     */
    private fun syncHomesFinished(homes: List<Home>?, shouldSyncNext: Boolean) {
        setLastSyncHomes()
        scope.launch(Dispatchers.Main) {
            saveHomes(homes)
            broadcastIntent(ON_SYNC_HOME_FINISH, true)
            if(shouldSyncNext) {
                syncRooms(shouldSyncNext)
            }
        }
    }

    /**
     * Follows the same order as syncHomesFinished (marker, save, finish broadcast), then continues
     * with the accessories stage.
     */
    private fun syncRoomsFinished(rooms: List<Room>?, shouldSyncNext: Boolean) {
        setLastSyncRooms()
        scope.launch(Dispatchers.Main) {
            saveRooms(rooms)
            broadcastIntent(ON_SYNC_ROOM_FINISH, true)
            if(shouldSyncNext) {
                syncAccessories(shouldSyncNext)
            }
        }
    }

    /**
     * Continues with syncActionSets, so action sets are synced before thread networks.
     */
    private fun syncAccessoriesFinished(accessories: List<Accessory>?, shouldSyncNext: Boolean) {
        setLastSyncAccessories()
        scope.launch(Dispatchers.Main) {
            saveAccessories(accessories)
            broadcastIntent(ON_SYNC_ACCESSORIES_FINISH, true)
            if(shouldSyncNext) {
                syncActionSets(shouldSyncNext)
            }
        }
    }

    /**
     * The next stage is thread networks, the last in the chain.
     */
    private fun syncActionSetsFinished(actionSets: List<ActionSet>?, shouldSyncNext: Boolean) {
        setLastSyncActionSets()

        scope.launch(Dispatchers.Main) {
            saveActionSets(actionSets)
            broadcastIntent(ON_SYNC_ACTIONSET_FINISH, true)
            if(shouldSyncNext) {
                syncThreadNetworks(shouldSyncNext)
            }
        }

    }

    /**
     * Last stage: it takes no shouldSyncNext and always ends with syncFinished(true). A null list
     * skips the save but still counts as success.
     */
    private fun syncThreadNetworksFinished(threadNetworks: List<ThreadNetwork>?) {
        setLastSyncThreadNetworks()

        scope.launch (Dispatchers.Main){
            threadNetworks?.apply {
                saveThreadNetworks(this)
            }

            broadcastIntent(ON_SYNC_THREAD_NETWORKS_FINISH, true)
            syncFinished(true)
        }
    }

    /**
     * A null server list counts as empty. Whatever uuids the helper returns are queued for
     * deleteObjects.
     */
    private suspend fun saveHomes(homes: List<Home>?) {
        homesToDeleteUuids.addAll(HomeSyncV2Helper.saveHomes(homes ?: emptyList()))
    }

    private suspend fun saveRooms(rooms: List<Room>?) {
        roomsToDeleteUuids.addAll(HomeSyncV2Helper.saveRooms(rooms ?: emptyList()))
    }

    private suspend fun saveAccessories(accessories: List<Accessory>?) {
        accessoriesToDeleteUuids.addAll(HomeSyncV2Helper.saveAccessories(accessories ?: emptyList()))
    }

    private suspend fun saveActionSets(actionSets: List<ActionSet>?) {
        actionSetsToDeleteUuids.addAll(HomeSyncV2Helper.saveActionSets(actionSets ?: emptyList()))
    }

    /**
     * Takes a non-null list because its caller already skips null.
     */
    private suspend fun saveThreadNetworks(threadNetworks: List<ThreadNetwork>) {
        threadNetworksToDeleteUuids.addAll(HomeSyncV2Helper.saveThreadNetworks(threadNetworks))
    }

    /**
     * Receives true only from the end of a fully successful chain. In that case the queued deletes
     * are scheduled, and pairActionSets is called right afterwards without waiting for the async
     * transaction to run.
     */
    private fun syncFinished(isSuccess: Boolean) {
        if(isSuccess) {
            deleteObjects()
            ActionSetDAO.pairActionSets()
        }
        broadcastIntent(SYNC_FINISHED, isSuccess)
    }

    /**
     * Each setter passes only the context. SharedPreferenceHelpers decides the stored value, and
     * the matching getter above reads it back.
     */
    private fun setLastSyncHomes() {
        SharedPreferenceHelpers.putLastSyncHomes(this)
    }

    private fun setLastSyncRooms() {
        SharedPreferenceHelpers.putLastSyncRooms(this)
    }

    private fun setLastSyncAccessories() {
        SharedPreferenceHelpers.putLastSyncAccessories(this)
    }

    private fun setLastSyncActionSets() {
        SharedPreferenceHelpers.putLastSyncActionSets(this)
    }
    private fun setLastSyncThreadNetworks() {
        SharedPreferenceHelpers.putLastSyncThreadNetworks(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Unlike the other failure handlers, this one does not log the error. On a 401 it starts a
     * token refresh, but the two failed broadcasts below go out at once, before the refresh
     * completes.
     */
    private fun syncHomesFailed(error: RetrofitError) {
        val response = error.response
        if (response != null) {
            val status = response.status
            //Reauthorize them
            if (status == 401) {
                val user = User.currentUser
                if (user != null) {
                    User.refreshToken(jalnerelNetworking, user, object : Callback<AccessTokenReturn> {
                        override fun success(accessTokenReturn: AccessTokenReturn, response: Response) {
                            // A new token restarts the whole chain from the homes stage. Listeners
                            // can therefore see a failed SYNC_FINISHED followed by a fresh run's
                            // events.
                            syncHomes(true)
                        }

                        override fun failure(error: RetrofitError) {
                            //If it's still unauthorized, log them out
                            if (error.kind == RetrofitError.Kind.HTTP && error.response != null) {
                                val response = error.response
                                val status = response.status
                                if (status == 401) {
                                    // Only an HTTP 401 from the refresh itself logs the user out;
                                    // network errors and other statuses do nothing further.
                                    jalnerelNetworking.logOutCurrentUser(user)
                                }
                            }
                        }
                    })
                }
            }
        }
        broadcastIntent(ON_SYNC_HOME_FINISH, false)
        broadcastIntent(SYNC_FINISHED, false)
    }

    /**
     * The rooms, accessories, action sets and thread networks failure handlers all log, then send
     * the stage's finish and SYNC_FINISHED with false. None of them calls syncFinished, so queued
     * deletes stay unprocessed.
     */
    private fun syncRoomsFailed(error: RetrofitError) {
        Log.e(TAG, "syncRooms fail", error)
        broadcastIntent(ON_SYNC_ROOM_FINISH, false)
        broadcastIntent(SYNC_FINISHED, false)
    }

    private fun syncAccessoriesFailed(error: RetrofitError) {
        Log.e(TAG, "syncAccessories fail", error)
        broadcastIntent(ON_SYNC_ACCESSORIES_FINISH, false)
        broadcastIntent(SYNC_FINISHED, false)
    }

    private fun syncActionSetsFailed(error: RetrofitError) {
        Log.e(TAG, "syncActionSets fail", error)
        broadcastIntent(ON_SYNC_ACTIONSET_FINISH, false)
        broadcastIntent(SYNC_FINISHED, false)
    }

    private fun syncThreadNetworksFailed(error: RetrofitError) {
        Log.e(TAG, "syncThreadNetworks fail", error)
        broadcastIntent(ON_SYNC_THREAD_NETWORKS_FINISH, false)
        broadcastIntent(SYNC_FINISHED, false)
    }

    /**
     * Each list is copied and then cleared on the calling thread, so uuids queued after this point
     * belong to the next run.
     */
    private fun deleteObjects() {
        val homesUuids = ArrayList(homesToDeleteUuids)
        val roomsUuids = ArrayList(roomsToDeleteUuids)
        val accessoriesUuids = ArrayList(accessoriesToDeleteUuids)
        val actionSetsUuids = ArrayList(actionSetsToDeleteUuids)
        val threadNetworksUuids = ArrayList(threadNetworksToDeleteUuids)
        homesToDeleteUuids.clear()
        roomsToDeleteUuids.clear()
        accessoriesToDeleteUuids.clear()
        actionSetsToDeleteUuids.clear()
        threadNetworksToDeleteUuids.clear()
        Realm.getDefaultInstance().use {
            // The transaction runs on Realm's background thread and reads copies of the uuid
            // lists there. The lists are cleared before it starts, so uuids are never deleted twice.
            it.executeTransactionAsync (object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    // Homes not yet flagged deleted go through Home.delete with the service as
                    // context, while homes already flagged are removed directly.
                    homesUuids.forEach {
                        val home = realm.where(Home::class.java).equalTo("uuid", it).findFirst()
                        if(home != null && home.isValid) {
                            if(!home.isDeleted) {
                                home.delete(realm, this@HomeSyncV2Service)
                            } else {
                                home.deleteFromRealm()
                            }
                        }
                    }

                    // Rooms, action sets and thread networks are removed without a flag check. A
                    // uuid listed twice is skipped the second time, because findFirst then returns
                    // null.
                    roomsUuids.forEach {
                        val room = realm.where(Room::class.java).equalTo("uuid", it).findFirst()
                        if(room != null && room.isValid) {
                            room.deleteFromRealm()
                        }
                    }

                    accessoriesUuids.forEach {
                        val accessory = realm.where(Accessory::class.java).equalTo("uuid", it).findFirst()
                        if(accessory != null && accessory.isValid) {
                            // Accessories are removed only when flagged deleted; unflagged ones
                            // keep their local record.
                            if(accessory.isDeleted()) {
                                accessory.deleteFromRealm()
                            }
                        }
                    }

                    actionSetsUuids.forEach {
                        val actionSet = realm.where(ActionSet::class.java).equalTo("uuid", it).findFirst()
                        if(actionSet != null && actionSet.isValid) {
                            actionSet.deleteFromRealm()
                        }
                    }

                    threadNetworksUuids.forEach {
                        val threadNetwork= realm.where(ThreadNetwork::class.java).equalTo("uuid", it).findFirst()
                        if(threadNetwork != null && threadNetwork.isValid) {
                            threadNetwork.deleteFromRealm()
                        }
                    }

                    // Called last inside execute, after every queued delete.
                    ActionSetDAO.deleteEmptyActionSets()
                }
            })
        }
    }

    /**
     * Broadcast actions for each stage's start and finish and for the final SYNC_FINISHED, plus
     * the IS_SUCCESS extra key that carries the flag.
     */
    companion object {
        const val ON_SYNC_HOME_START = "onSyncHomesStart"
        const val ON_SYNC_HOME_FINISH = "onSyncHomesFinish"
        const val ON_SYNC_ACTIONSET_START = "onSyncActionSetsStart"
        const val ON_SYNC_ACTIONSET_FINISH = "onSyncActionSetsFinish"
        const val ON_SYNC_ROOM_START = "onSyncRoomStart"
        const val ON_SYNC_ROOM_FINISH = "onSyncRoomFinish"
        const val ON_SYNC_ACCESSORIES_START = "onSyncAccessoriesStart"
        const val ON_SYNC_ACCESSORIES_FINISH = "onSyncAccessoriesFinish"
        const val ON_SYNC_THREAD_NETWORKS_START = "onSyncThreadNetworksStart"
        const val ON_SYNC_THREAD_NETWORKS_FINISH = "onSyncThreadNetworksFinish"
        const val SYNC_FINISHED = "syncFinished"
        const val IS_SUCCESS = "isSuccess"
    }
}
