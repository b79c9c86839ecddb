/*
 * Runs one sync at a time for the whole process: it starts HomeSyncV2Service and forwards the
 * service's broadcasts to a single HomeSyncV2Listener. homesync checks the isSyncing guard and the
 * stored sync flag. It then queues provisioning jobs for accessories that are not provisioned and
 * refreshes an expired token, calling itself again once the refresh succeeds. Finally it registers
 * syncStatusReceiver and starts the service. Every path that ends the sync goes through
 * syncFinished, which clears the in-progress state and unregisters the receiver. cleanUpOnLogout
 * turns syncing off, signs out of the login providers and removes cloud IDs from local Realm
 * records.
 */
package me.jalnerel.jalnerel.nanoleafclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import com.facebook.login.LoginManager
import io.realm.Realm
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.intentservices.HomeSyncV2Service
import me.jalnerel.jalnerel.isTokenExpired
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.AccessTokenReturn
import me.jalnerel.jalnerel.utilities.AuthUtils
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Syncs homes, rooms, accessories and action sets through HomeSyncV2Service and reports the progress to a listener.
 */
class HomeSyncV2 private constructor(context: Context?) : KoinComponent{

    /**
     * Injected lazily through Koin; used here only to refresh an expired token and to log the user
     * out when that refresh gets a 401.
     */
    private val jalnerelNetworking: JalnerelNetworking by inject()

    /**
     * Each start/finish pair matches one broadcast action handled by syncStatusReceiver;
     * syncFinished reports the end of the whole run.
     */
    interface HomeSyncV2Listener {
        fun onSyncRoomsFinish(isSuccess: Boolean)
        fun onSyncRoomsStart()
        fun onSyncHomesStart()
        fun onSyncHomesFinish(isSuccess: Boolean)
        fun onSyncAccessoriesStart()
        fun onSyncAccessoriesFinish(isSuccess: Boolean)
        fun onSyncActionSetsStart()
        fun onSyncActionSetsFinish(isSuccess: Boolean)
        fun syncFinished(isSuccess: Boolean)
    }

    companion object {

        const val TAG = "asdfHomeSyncV2"
        const val SHOULD_SYNC_HOME_KEY = "SHOULD_SYNC_HOME_KEY"
        const val HAS_PRESENTED_HOMESYNC_POPUP = "HAS_PRESENTED_HOMESYNC_POPUP"
        /**
         * Holds the instance created by getInstance, so all callers share the same sync state and
         * listener.
         */
        private var homeSyncV2Instance: HomeSyncV2? = null

        @JvmStatic
        fun getInstance(applicationContext: Context?): HomeSyncV2 {
            if (homeSyncV2Instance == null) {
                synchronized(HomeSyncV2::class.java) {
                    if (homeSyncV2Instance == null) {
                        homeSyncV2Instance = HomeSyncV2(applicationContext)
                    }
                }
            }
            return homeSyncV2Instance!!
        }

        const val LAST_SYNC_HOMES = "LAST_SYNC_HOMES"
        const val LAST_SYNC_ACCESSORIES = "LAST_SYNC_ACCESSORIES"
        const val LAST_SYNC_ROOMS = "LAST_SYNC_ROOMS"
        const val LAST_SYNC_ACTION_SETS = "LAST_SYNC_ACTION_SETS"
    }

    /**
     * Holds the application context weakly; each use checks get() and skips that step when the
     * context has been collected.
     */
    private val context: WeakReference<Context?> = WeakReference(context?.applicationContext)
    /**
     * Bound to the looper of the thread that built the singleton; it is only used to drop pending
     * callbacks when a sync starts or ends.
     */
    private val handler = Handler()
    private var listener: HomeSyncV2Listener? = null
    /**
     * Set by tryToAutoSync; while true, starting a sync also marks isHasStartedAutoSync.
     */
    private var shouldAutoSync: Boolean = true
    /**
     * Built as "<tokenType> <accessToken>", e.g. "Bearer abc".
     */
    private var authorizationToken: String? = null

    var isSyncing: Boolean = false
        private set
    /**
     * Stops tryToAutoSync from starting another sync until syncFinished or tryToAutoSync(false)
     * clears it.
     */
    var isHasStartedAutoSync: Boolean = false
        private set

    fun setListener(listener: HomeSyncV2Listener?) {
        this.listener = listener
    }

    fun shouldSyncHome(): Boolean {
        context.get()?.let {
            return SharedPreferenceHelpers.getShouldSyncHomeKey(it, false)
        }
        return false
    }

    /**
     * True only when the popup was never shown and syncing is not yet turned on.
     */
    fun shouldShowHomeSyncPopup(): Boolean {
        context.get()?.let {
            return !SharedPreferenceHelpers.getHasPresentedHomeSyncPopup(it, false) && !SharedPreferenceHelpers.getShouldSyncHomeKey(it, false)
        }
        return false
    }

    /**
     * Turning sync on also marks the popup as shown and starts a non-forced sync; turning it off
     * only writes the flag.
     */
    fun setShouldSyncHome(shouldSyncHome: Boolean) {
        context.get()?.let {
            SharedPreferenceHelpers.putShouldSyncHomeKey(it, shouldSyncHome)
        }
        if (shouldSyncHome) {
            context.get()?.let {
                SharedPreferenceHelpers.putHasPresentedHomeSyncPopup(it, true)
            }
            homesync(false)
        }
    }

    /**
     * forceSync skips the stored flag check but never the isSyncing guard.
     */
    fun homesync(forceSync: Boolean) {
        if(!isSyncing && (shouldSyncHome() || forceSync)){
            if(shouldAutoSync) {
                isHasStartedAutoSync = true
            }
            handler.removeCallbacksAndMessages(null)

            isSyncing = true

            val currentUser = User.currentUser

            // Runs before the user check, so unprovisioned non-Essentials accessories get an "ADD"
            // job even when there is no user.
            val localAccessories = AccessoryRealmFinder.findAllCopy()

            for(accessory in localAccessories) {
                if (!accessory.isProvisioned && !accessory.isEssentials) {
                    (context.get()?.applicationContext as JalnerelApplication?)?.addDeviceProvisioningJobInBackground(accessory, "ADD")
                }
            }

            if (currentUser != null) {
                authorizationToken = "${currentUser.tokenType} ${currentUser.accessToken}"
                // On success isSyncing is reset first so the recursive call passes the guard; that
                // call reads the refreshed User.currentUser again.
                if (currentUser.isTokenExpired()) {
                    JalnerelLog.d(TAG, "Refreshing token")
                    User.refreshToken(jalnerelNetworking, currentUser, object : Callback<AccessTokenReturn> {

                        override fun success(accessTokenReturn: AccessTokenReturn, response: Response) {
                            isSyncing = false
                            homesync(forceSync)
                        }

                        override fun failure(error: RetrofitError) {
                            // An HTTP 401 from the refresh logs the user out; any other error only
                            // ends the sync as failed.
                            if (error.kind == RetrofitError.Kind.HTTP && error.response != null && error.response.status == 401) {
                                jalnerelNetworking.logOutCurrentUser(currentUser)
                                syncFinished(false)
                            } else {
                                JalnerelLog.d(TAG, "Home sync failed, could not refresh token.")
                                syncFinished(false)
                            }
                        }
                    })
                } else {
                    JalnerelLog.d(TAG, "start syncHomes with context null ${context.get() == null}")
                    isSyncing = true
                    // The receiver is registered before the service starts, so no progress
                    // broadcast arrives unhandled; the "ThreadNetworks" actions are received but
                    // the when in onReceive has no branch for them.
                    context.get()?.let {
                        it.registerReceiver(syncStatusReceiver, IntentFilter().apply {
                            addAction("onSyncHomesFinish")
                            addAction("onSyncHomesStart")
                            addAction("onSyncRoomFinish")
                            addAction("onSyncRoomStart")
                            addAction("onSyncAccessoriesFinish")
                            addAction("onSyncAccessoriesStart")
                            addAction("onSyncActionSetsFinish")
                            addAction("onSyncActionSetsStart")
                            addAction("onSyncThreadNetworksFinish")
                            addAction("onSyncThreadNetworksStart")
                            addAction("syncFinished")
                        })
                    }
                    /**
                     * only start the service while an activity is visible, otherwise finish the sync unsuccessfully
                     */
                    if (JalnerelApplication.isActivityVisible) {
                        // startService can throw IllegalStateException when the app may not start
                        // services from the background; the catch ends the sync as failed instead
                        // of crashing.
                        val intent = Intent(context.get(), HomeSyncV2Service::class.java)
                        JalnerelLog.d(TAG, "start service on context ${context.get()}")
                        try {
                           context.get()?.startService(intent)
                        } catch (ex : IllegalStateException) {
                            syncFinished(false)
                        }
                    } else {
                        syncFinished(false)
                    }
                }
            } else {
                // With no signed-in user, the local cloud state is cleared before the sync is
                // reported as failed.
                cleanUpOnLogout()
                JalnerelLog.d(TAG, "homesync cannot sync, currentUser is null.")
                syncFinished(false)
            }
        } else {
            JalnerelLog.d(TAG, "homeSync called but not but failed checks. isSyncing: $isSyncing, shouldSyncHome():${shouldSyncHome()}, forceSync: $forceSync")
            // While another sync runs, only the listener is told, so that run's receiver and flags
            // stay untouched; otherwise syncFinished resets everything.
            if (isSyncing) listener?.syncFinished(false) else syncFinished(false)
        }
    }

    /**
     * Example: tryToAutoSync(true) starts a sync, and a second tryToAutoSync(true) does nothing
     * until that sync finishes or tryToAutoSync(false) resets the flag.
     */
    fun tryToAutoSync(shouldAutoSync: Boolean) {
        this.shouldAutoSync = shouldAutoSync
        JalnerelLog.d(TAG, "should shouldAutoSync is $shouldAutoSync has started auto sync $isHasStartedAutoSync")
        if (shouldAutoSync && !isHasStartedAutoSync) {
            homesync(false)
        }
        if (!shouldAutoSync) {
            isHasStartedAutoSync = false
        }
    }

    /**
     * Returns 0 when the context is no longer available.
     */
    val lastSyncHomes: Long
        get() {
            context.get()?.let {
                return SharedPreferenceHelpers.getLastSyncHomes(it)
            }
            return 0
        }

    /**
     * ********************************
     * Receiver for sync statuses
     * *********************************
     */
    private val syncStatusReceiver = object : BroadcastReceiver() {
        // A missing "isSuccess" extra counts as failure; only "syncFinished" changes this object's
        // state, and the other actions are just passed to the listener.
        override fun onReceive(context: Context, intent: Intent) {
            val intentName = intent.action
            JalnerelLog.d(TAG, "received Intent $intentName")
            when (intentName) {
                "onSyncRoomStart" -> listener?.onSyncRoomsStart()
                "onSyncRoomFinish" -> listener?.onSyncRoomsFinish(intent.getBooleanExtra("isSuccess", false))
                "onSyncHomesStart" -> listener?.onSyncHomesStart()
                "onSyncHomesFinish" -> listener?.onSyncHomesFinish(intent.getBooleanExtra("isSuccess", false))
                "onSyncAccessoriesStart" -> listener?.onSyncAccessoriesStart()
                "onSyncAccessoriesFinish" -> listener?.onSyncAccessoriesFinish(intent.getBooleanExtra("isSuccess", false))
                "onSyncActionSetsStart" -> listener?.onSyncActionSetsStart()
                "onSyncActionSetsFinish" -> listener?.onSyncActionSetsFinish(intent.getBooleanExtra("isSuccess", false))
                "syncFinished" -> syncFinished(intent.getBooleanExtra("isSuccess", false))
            }
        }
    }

    /**
     * Reached from every ending path, some before the receiver was registered; the
     * IllegalArgumentException from unregistering a receiver that is not registered is ignored, so
     * repeated calls do no harm.
     */
    private fun syncFinished(isSuccess : Boolean) {
        isSyncing = false
        try {
            context.get()?.let { it.unregisterReceiver(syncStatusReceiver) }
        } catch (ex : IllegalArgumentException) {}
        handler.removeCallbacksAndMessages(null)
        isHasStartedAutoSync = false
        listener?.syncFinished(isSuccess)
    }

    fun cleanUpOnLogout(){
        // Passing false only writes the flag and does not start a sync.
        setShouldSyncHome(false)
        context.get()?.let {
            SharedPreferenceHelpers.cleanUpHomeSyncSharedPrefs(it)
        }
        AuthUtils.getDefaultGoogleSignInClient().signOut()
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CLOUD_SYNC", "sign_out")
        context.get()?.let {
            // Tells MQTT listeners the connection is pending, with status -1.
            val mqttIntent = Intent()
            mqttIntent.action = "me.jalnerel.jalnerel.MQTT_CONNECTION_PENDING"
            mqttIntent.putExtra("me.jalnerel.jalnerel.MQTT_CONNECTION_STATUS", -1)
            it.sendBroadcast(mqttIntent)
        }
        LoginManager.getInstance().logOut()
        // use closes this Realm instance; unpaired accessories are deleted asynchronously by uuid,
        // using "" when the uuid is null.
        Realm.getDefaultInstance().use { realm ->
            val delAccessories = realm.where(Accessory::class.java)
                    .equalTo("isPaired", false).findAll()
            for (accessory in delAccessories) {
                val deviceID = accessory.uuid ?: ""
                AccessoryDAO.deleteAsync(deviceID, context.get(), true)
            }
            // Runs on Realm's background thread: all records not marked deleted lose their
            // cloudID, and accessories are also marked unprovisioned and disconnected, so a later
            // homesync queues "ADD" jobs for the non-Essentials ones again.
            realm.executeTransactionAsync{ vRealm ->
                for (item : Accessory in vRealm.where(Accessory::class.java).equalTo("deleted", false).findAll()) {
                    item.cloudID = null
                    item.isProvisioned = false
                    item.isMQTTConnected = false
                    vRealm.copyToRealmOrUpdate(item)
                }
                for (item : Home in vRealm.where(Home::class.java).equalTo("deleted", false).findAll()) {
                    item.cloudID = null
                    vRealm.copyToRealmOrUpdate(item)
                }
                for (item : Room in vRealm.where(Room::class.java).equalTo("deleted", false).findAll()) {
                    item.cloudID = null
                    vRealm.copyToRealmOrUpdate(item)
                }
                for (item : ActionSet in vRealm.where(ActionSet::class.java).equalTo("deleted", false).findAll()) {
                    item.cloudID = null
                    vRealm.copyToRealmOrUpdate(item)
                }
            }
        }
    }

}
