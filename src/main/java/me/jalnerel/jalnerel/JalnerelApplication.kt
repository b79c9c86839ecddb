/*
 * Boots the app process: clears the cache when flagged, starts the SDKs, keeps a weak application
 * context, creates the DNS-SD listener, starts Koin and then runs Realm-backed housekeeping before
 * any screen needs the data. Seeding palettes, basic animations and provisioned devices runs in a
 * coroutine on the IO dispatcher, while group-scene reconciliation runs on the main thread during
 * onCreate. The companion object holds process-wide state (logging instance, visibility flag,
 * current toast, context) and reaches the listener by casting any context's application to this
 * class. Call order in onCreate matters, because later steps read what earlier ones set.
 */
package me.jalnerel.jalnerel

import android.app.Application
import android.content.Context
import android.util.Log
import android.view.accessibility.AccessibilityManager
import android.widget.Toast
import com.airbnb.mvrx.Mavericks
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.github.druk.rxdnssd.RxDnssd
import com.github.druk.rxdnssd.RxDnssdBindable
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel
import java.lang.ref.WeakReference
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalnerel.jalnerel.di.appModules
import me.jalnerel.jalnerel.di.networkModule
import me.jalnerel.jalnerel.di.repositoryModule
import me.jalnerel.jalnerel.di.viewModelModule
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPAddressScanner
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.AppSession
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.PlaylistDAO
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.nanoleafclient.WeChatClient
import me.jalnerel.jalnerel.notification.JalnerelFirebaseMessagingService
import me.jalnerel.jalnerel.notification.NotificationHelpers
import me.jalnerel.jalnerel.utilities.ProvisioningHelpers
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.logging.JalnerelLoggingInstance
import org.json.JSONException
import org.json.JSONObject
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response
import retrofit.mime.TypedByteArray

/**
 * Compared with the step stored in shared preferences, so channels are created once per value;
 * raising this number makes the next launch create them again and store the new value.
 */
private const val CURRENT_STEP = 1

/**
 * Registered as the process Application; its companion accessors assume that every context's
 * applicationContext is an instance of this class.
 */
class JalnerelApplication() : Application() {
    /**
     * Koin's inject() resolves lazily on first access, so these must not be read before startKoin
     * in onCreate has run.
     */
    private val jalnerelNetworking: JalnerelNetworking by inject()
    private val provisioningHelpers: ProvisioningHelpers by inject()

    /**
     * Assigned in onCreate and replaced by refreshDnSListener; reading it through getDnsListener
     * before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var rxDnssd: RxDnssd

    /**
     * Built on the first call to scanAndWriteIPv6 and reused afterwards.
     */
    private val ipAddressScanner: IPAddressScanner by lazy { IPAddressScanner() }

    /**
     * Each step depends on an earlier one: context before the Firebase setup, Koin before
     * mLoggingInstance, and Realm before every DAO call.
     */
    override fun onCreate() {
        super.onCreate()
        // Runs first, so the cache directory is wiped before any later step can write to it.
        clearCache()

        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(this)
        // Read by subscribeToNotificationTopic, which runs later in this method.
        Companion.context = WeakReference(applicationContext)

        rxDnssd = createDnsListener()

        startKoin {
            androidContext(this@JalnerelApplication)
            modules(appModules, networkModule, viewModelModule, repositoryModule)
        }

        // Must come before scanAndWriteIPv6 and checkAndLogAccessibility, which both send events
        // through this lateinit field.
        mLoggingInstance = getKoin().get()

        Mavericks.initialize(this)
        // Realm must be configured here, before the DAO calls below and every
        // Realm.getDefaultInstance in this class.
        Helpers.initRealm(applicationContext)
        WeChatClient.registerWeChat(this)
        AccessoryDAO.markAllAsNotUpdating()
        AccessoryDAO.logAndClearSession()
        AccessoryDAO.updateShowOnDashboard()
        // Accessories with no room are given the localized name for unassigned devices.
        AccessoryDAO.updateRooms(getString(R.string.unassignedDevices))

        AppSession.closeSession()
        // GlobalScope.launch runs on the default dispatcher; the withContext block completes
        // before the accessibility check and the interactive filter update run.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                loadPalettes()
                loadBasicAnimations()
                provisioningHelpers.getProvisionedDevices(applicationContext)
            }
            checkAndLogAccessibility()
            AnimationDAO.updateInteractiveFilter()
        }
        // Runs separately from the seeding coroutine, so channel creation does not wait for it.
        GlobalScope.launch {
            if (Helpers.isPlayServicesAvailable(this@JalnerelApplication)) {
                createNotificationChannels()
            }
        }

        // These calls run on the main thread; checkMissingActionNames runs a synchronous Realm
        // transaction before it returns.
        subscribeToNotificationTopic()
        checkMissingActionNames()
        scanAndWriteIPv6()
        HubConnectionService.initialize(this)
    }

    /**
     * Stores whether a local IPv6 address exists and reports the same result as a "found"/"not
     * found" event and a debug log.
     */
    fun scanAndWriteIPv6() {
        val ipv6Found = ipAddressScanner.getLocalIpV6()
        SharedPreferenceHelpers.putIPv6AddressFound(applicationContext, ipv6Found)
        mLoggingInstance.sendFirebaseEvent("IPv6_ADDRESS", if (ipv6Found) {
            "found"
        } else {
            "not found"
        })
        JalnerelLog.d("HubConnectionService", "Is IPv6 address found? ${if (ipv6Found) "found" else "not found"}")
    }

    /**
     * Groups Animation and SimpleScene rows by name and turns every name with more than one entry
     * into a group scene (ActionSet). For example, animation "Sunset" on accessory A and simple
     * scene "Sunset" on accessory B map to "Sunset" -> [A, B]. If no non-deleted ActionSet has
     * that name, one is created; otherwise only accessories not already in it are added. Each
     * accessory gives three actions, and only accessories in the current home are used.
     */
    fun updateExistingGroupScenes() {
        // Only accessories whose home uuid equals this home's uuid get actions.
        val currentHome = HomeDAO.currentHomeCopy()
        val animationAndAccessory: java.util.HashMap<String, MutableList<String>> =
            hashMapOf()
        var existingGroupScenes: List<ActionSet> = arrayListOf()

        Realm.getDefaultInstance().use {
            it.executeTransaction { realm ->
                existingGroupScenes = realm.where(ActionSet::class.java)
                    .equalTo("deleted", false).findAll()

                existingGroupScenes.forEach {
                    val correspondingAnimations =
                        realm.where(Animation::class.java).equalTo("name", it.name).findAll()

                    val correspondingSimpleScenes =
                        realm.where(SimpleScene::class.java).equalTo("name", it.name).findAll()

                    var accessoryUuidForScenesAndAnimations =
                        correspondingAnimations.map { it.accessoryUuid }.toMutableList()

                    accessoryUuidForScenesAndAnimations = accessoryUuidForScenesAndAnimations.apply {
                        addAll(correspondingSimpleScenes.map { it.accessoryUuid })
                    }

                    val accessoryUuidAlreadyInGroupScene: List<String?>? =
                        it.actions?.map { it.characteristic?.accessoryUuid }

                    accessoryUuidAlreadyInGroupScene?.let { it1 ->
                        accessoryUuidForScenesAndAnimations.subtract(it1)
                    }
                }

                // Maps each animation name to the accessory UUIDs that carry it; a null UUID is
                // stored as "".
                val animations = realm.where(Animation::class.java).findAll()
                animations.forEach {
                    if (animationAndAccessory.containsKey(it.name)) {
                        val accessoryUuids = animationAndAccessory[it.name] ?: ArrayList()
                        accessoryUuids.add(it.accessoryUuid ?: "")
                        animationAndAccessory[it.name] = accessoryUuids
                    } else {
                        animationAndAccessory[it.name] =
                            mutableListOf(it.accessoryUuid ?: "")
                    }
                }

                // Scenes go into the same map, so one name can gather UUIDs from both tables; the
                // cast throws if a scene's name is null.
                val scenes = realm.where(SimpleScene::class.java).findAll()
                scenes.forEach {
                    if (animationAndAccessory.containsKey(it.name)) {
                        val accessoryUuids = animationAndAccessory[it.name as String] ?: ArrayList()
                        accessoryUuids.add(it.accessoryUuid ?: "")
                        animationAndAccessory[it.name as String] = accessoryUuids
                    } else {
                        animationAndAccessory[it.name as String] =
                            mutableListOf(it.accessoryUuid ?: "")
                    }
                }
            }
        }

        for ((key, value) in animationAndAccessory) {
            // The size counts entries, not distinct accessories, so two rows with the same name on
            // one accessory also qualify.
            if (value.size > 1) {
                if (existingGroupScenes.map { it.name }.contains(key)) {
                    val newScene = existingGroupScenes.firstOrNull { it.name == key }
                    // The UUIDs already in the scene; an accessory that appears here is skipped,
                    // so running this again adds nothing.
                    val accessoryList = newScene?.getAccessories()?.map { it.uuid } ?: listOf()
                    for (accessoryUUID in value) {
                        if (!accessoryList.contains(accessoryUUID)) {
                            JalnerelLog.d(
                                "AutoGroupScene",
                                "Editing group scene $key - $accessoryUUID"
                            )

                            val accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessoryUUID)
                            // An accessory that isn't found or belongs to another home gets no
                            // actions.
                            if (accessory != null && accessory.home?.uuid == currentHome.uuid) {
                                // Three actions per accessory: power set to true, brightness set
                                // to 100, and an action that carries the scene name.
                                val powerAction = Action()
                                val brightnessAction = Action()
                                val actionWithName = Action()
                                powerAction.characteristic = accessory.getCharacteristic(
                                    "43",
                                    "25"
                                )
                                powerAction.booleanValue = true
                                brightnessAction.characteristic = accessory.getCharacteristic(
                                    "43",
                                    "8"
                                )
                                brightnessAction.longValue = 100L
                                actionWithName.characteristic = accessory.getCharacteristic(
                                    "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                                    "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
                                )
                                // Accessories marked isEssentials reference the SimpleScene of
                                // that name on that accessory; all others carry the name as a
                                // string value.
                                if (accessory.isEssentials) {
                                    actionWithName.simpleScene = SimpleSceneDAO.getSimpleSceneCopyFromName(
                                        key,
                                        accessoryUUID
                                    )
                                } else {
                                    actionWithName.stringValue = key
                                }
                                var actions = newScene?.actions

                                // Each added accessory is written in its own transaction, and
                                // copyToRealmOrUpdate rewrites the whole scene with its extended
                                // action list.
                                Realm.getDefaultInstance().use { realm -> realm.executeTransaction {
                                    actions?.add(powerAction)
                                    actions?.add(brightnessAction)
                                    actions?.add(actionWithName)
                                    newScene?.actions = actions
                                    it.copyToRealmOrUpdate(newScene as RealmModel)
                                } }
                            }
                        }
                    }
                } else {
                    // New scenes are bound to the current home and named after the shared name.
                    val newScene = ActionSet(key)
                    JalnerelLog.d(
                        "AutoGroupScene",
                        "Creating new group scene $key - ${value.joinToString(", ")}"
                    )
                    newScene.home = currentHome
                    var newSceneActions = RealmList<Action>()

                    for (accessoryUUID in value) {
                        val accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessoryUUID)
                        if (accessory != null && accessory.home?.uuid == currentHome.uuid) {
                            val powerAction = Action()
                            val brightnessAction = Action()
                            val actionWithName = Action()
                            powerAction.characteristic = accessory.getCharacteristic(
                                "43",
                                "25"
                            )
                            powerAction.booleanValue = true
                            brightnessAction.characteristic = accessory.getCharacteristic(
                                "43",
                                "8"
                            )
                            brightnessAction.longValue = 100L
                            actionWithName.characteristic = accessory.getCharacteristic(
                                "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                                "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
                            )
                            if (accessory.isEssentials) {
                                actionWithName.simpleScene = SimpleSceneDAO.getSimpleSceneCopyFromName(
                                    key,
                                    accessoryUUID
                                )
                            } else {
                                actionWithName.stringValue = key
                            }
                            newSceneActions.add(powerAction)
                            newSceneActions.add(brightnessAction)
                            newSceneActions.add(actionWithName)
                        }
                    }

                    // If no accessory passed the home check, the scene is still saved, with an
                    // empty action list.
                    newScene.actions = newSceneActions

                    Realm.getDefaultInstance().use { realm -> realm.executeTransaction {
                        it.copyToRealmOrUpdate(newScene)
                    } }
                }
            }
        }
    }

    /**
     * Runs updateExistingGroupScenes synchronously, then asynchronously ensures that each
     * ActionSet named like an Animation holds an action whose string value equals the set's name.
     * If it is missing, an action is appended with that name, using the characteristic of the
     * accessory of the first matching animation.
     */
    private fun checkMissingActionNames() {
        updateExistingGroupScenes()

        // This instance outlives the method, because the async transaction uses it, so it is
        // closed in both the success and error callbacks.
        val realm = Realm.getDefaultInstance()
        realm
            .executeTransactionAsync({
                val actionSets = it.where(ActionSet::class.java).findAll()
                actionSets.forEach { actionSet ->
                    val animation =
                        it.where(Animation::class.java).equalTo("name", actionSet.name).findFirst()
                    if (animation != null) {
                        // Sets with no actions are left unchanged.
                        if (actionSet.actions.isNullOrEmpty()) return@forEach
                        actionSet.actions?.let { actions ->
                            // Only an action whose string value carries the group name counts as named
                            var hasNamedActionWithGroupName = false
                            // A match on a SimpleScene name does not set the flag, so sets that
                            // name their scene only that way still get a string-named action
                            // appended.
                            for (action in actions) {
                                if (actionSet.name.equals(action.stringValue)) {
                                    hasNamedActionWithGroupName = true
                                    continue
                                }
                                if (actionSet.name.equals(action.simpleScene?.name)) continue
                                actionSet.name.equals(action.basicAnimation?.name)
                            }

                            if (!hasNamedActionWithGroupName) {
                                // If no accessory has that UUID, the new action's characteristic
                                // stays null but the action is still added.
                                val correspond = it.where(Accessory::class.java)
                                    .equalTo("uuid", animation.accessoryUuid).findFirst()
                                val actionWithName = Action()
                                actionWithName.characteristic = correspond?.getCharacteristic(
                                    "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                                    "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
                                )
                                actionWithName.stringValue = actionSet.name
                                actionWithName.actionSet = actionSet
                                actionSet.actions?.add(actionWithName)
                            }
                        }
                    }
                }
            }, {
                realm.close()
            }, {
                realm.close()
            })
    }

    /**
     * Binds a new listener to this application; used at startup and by refreshDnSListener.
     */
    private fun createDnsListener(): RxDnssd {
        return RxDnssdBindable(this)
    }

    /**
     * Creates channels only when the stored step differs from CURRENT_STEP, then stores it, so
     * later launches skip this.
     */
    private fun createNotificationChannels() {
        if (SharedPreferenceHelpers.getNotificationChannelCreateStep(baseContext) != CURRENT_STEP) {
            // Create Notification Channels
            JalnerelFirebaseMessagingService.createChannels(this)
            // Set Step to 1
            SharedPreferenceHelpers.putNotificationChannelCreateStep(baseContext, CURRENT_STEP)
        }
    }

    /**
     * Does nothing but log when Play Services are missing. Otherwise it refreshes the topic
     * subscription, initializes FirebaseApp from the stored weak context and asks for the
     * messaging token, which is only logged.
     */
    private fun subscribeToNotificationTopic() {
        if (Helpers.isPlayServicesAvailable(this)) {
            // Init FCM
            Log.w(TAG, "Init Firebase Messaging")
            Log.d(TAG, "Package name: ${applicationContext.packageName}")

            NotificationHelpers.refreshTopicSubscription(this)

            // If the weak context has been collected, FirebaseApp initialization is skipped.
            context.get()?.let {
                FirebaseApp.initializeApp(it)
            }

            val firebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "getInstanceId failed", task.exception)
                    return@addOnCompleteListener
                }

                // Get new Instance ID token
                val token = task.result
                JalnerelLog.d(TAG, "Firebase Messaging instance id token $token")
            }
        } else {
            // No Play Service
            Log.w(TAG, "Skip Firebase Messaging")
        }
    }

    /**
     * Reports a large_text event when the font scale is above 1.2 (1.3 counts, 1.2 exactly does
     * not) and a voice_over event when touch exploration is on; both can fire.
     */
    internal fun checkAndLogAccessibility() {
        if (resources.configuration.fontScale > 1.2) {
            mLoggingInstance.sendFirebaseEvent("ACCESSIBILITY", "large_text")
        }

        val manager =
            applicationContext.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
        if (null != manager && manager.isTouchExplorationEnabled) {
            mLoggingInstance.sendFirebaseEvent("ACCESSIBILITY", "voice_over")
        }
    }

    /**
     * Managed Realm objects are copied out first, so the coroutine can use the accessory after
     * this Realm is closed. "ADD" returns at once if the accessory is already provisioned.
     * "DELETE" on an essentials accessory removes it. Every other case, including "DELETE" on
     * other accessories, goes to provisionDevice with the action unchanged.
     */
    fun addDeviceProvisioningJobInBackground(accessory: Accessory, action: String) {
        var accessoryCopy = accessory
        // Only valid managed objects are copied; an unmanaged accessory is used as it is.
        if (accessoryCopy.isManaged() && accessoryCopy.isValid()) {
            Realm.getDefaultInstance().use {
                accessoryCopy = it.copyFromRealm(accessoryCopy)
            }
        }
        if (action == "ADD" && Helpers.isAccessoryProvisioned(applicationContext, accessoryCopy)) {
            return
        } else {
            GlobalScope.launch {
                if (action == "DELETE" && accessoryCopy.isEssentials) {
                    provisioningHelpers.removeProvisionedEssentialDevice(
                        applicationContext,
                        accessoryCopy
                    )
                } else {
                    provisioningHelpers.provisionDevice(
                        applicationContext,
                        accessoryCopy,
                        action
                    )
                }
            }
        }
    }

    /**
     * Starts addAccountJob without waiting for it.
     */
    fun addAccountJobInBackground() {
        GlobalScope.launch {
            addAccountJob()
        }
    }

    /**
     * If palettes already exist, asynchronously deletes those flagged cameFromAurora that no
     * Animation uses as primary or secondary palette; otherwise seeds DEFAULT_PALETTES. The
     * palette count is read once, so only one branch runs per call.
     */
    internal fun loadPalettes() {
        Realm.getDefaultInstance().use {
            val setPalettes = it.where(Palette::class.java).findAll()
            // If palettes are already loaded, delete those loaded from aurora that no animation uses
            if (setPalettes.size > 0) {
                it.executeTransactionAsync { bgRealm ->
                    val usedPaletteUuids = ArrayList<String>()
                    bgRealm.where(Animation::class.java).findAll().forEach { animation ->
                        animation.palette?.uuid?.let {
                            usedPaletteUuids.add(
                                it
                            )
                        }
                        animation.secondaryPalette?.uuid?.let {
                            usedPaletteUuids.add(
                                it
                            )
                        }
                    }
                    // When no animation references any palette, nothing is deleted at all, rather
                    // than every cameFromAurora palette.
                    if (usedPaletteUuids.size > 0) {
                        bgRealm.where(Palette::class.java).equalTo("cameFromAurora", true)
                            .not().`in`("uuid", usedPaletteUuids.toTypedArray()).findAll()
                            .deleteAllFromRealm()
                    }
                }
            }
            // Should only be 0 the first time
            if (setPalettes.size == 0) {
                it.executeTransactionAsync { bgRealm ->
                    Constants.DEFAULT_PALETTES.forEach { palette -> bgRealm.copyToRealmOrUpdate(palette) }
                }
            }
        }

    }

    /**
     * Seeds the two default basic-animation sets, each once, guarded by its own preference flag.
     * It then gives every BasicAnimation that has no palette a new single-color palette derived
     * from its temperature. Default playlists are created through the same Realm right after the
     * async transaction is queued.
     */
    internal fun loadBasicAnimations() {
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync { bgRealm ->
                if (!SharedPreferenceHelpers.getLoadedWhitesAnimation(baseContext)) {
                    Constants.DEFAULT_BASIC_ANIMATIONS.forEach { bgRealm.copyToRealmOrUpdate(it) }
                    SharedPreferenceHelpers.putLoadedWhitesAnimation(baseContext)
                }

                if (!SharedPreferenceHelpers.getLoadedElementsWhitesAnimation(baseContext)) {
                    Constants.DEFAULT_ELEMENTS_BASIC_ANIMATIONS.forEach {
                        bgRealm.copyToRealmOrUpdate(it)
                    }
                    SharedPreferenceHelpers.putLoadedElementsWhitesAnimation(baseContext)
                }

                bgRealm.where(BasicAnimation::class.java).findAll().forEach {
                    // Only animations without a palette get one, so running this again changes
                    // nothing.
                    if (it.palette == null) {
                        val palette = bgRealm.copyToRealmOrUpdate(
                            Palette(
                                "",
                                null,
                                intArrayOf(
                                    Helpers.colorFromTemperature(it.temperature)
                                ), 80f, false
                            )
                        )
                        it.palette = palette
                    }
                }
            }

            PlaylistDAO.createDefaultPlaylists(it, this)
        }
    }

    /**
     * On success, parses the raw response body as JSON and updates the current user's email, token
     * time and, if a profile exists, first, last and display names, then writes the user in an
     * async transaction. The typed User argument is only checked for null.
     */
    private fun addAccountJob() {
        jalnerelNetworking.getAccountInfo(object : Callback<User> {
            override fun success(user: User?, response: Response) {
                Realm.getDefaultInstance()
                    .use {
                        it.executeTransactionAsync { bgRealm ->
                            try {
                                // Requires the body to be a TypedByteArray; any other body type
                                // throws ClassCastException.
                                val bodyBytes = (response.body as TypedByteArray).bytes
                                val string = String(bodyBytes)
                                val jsonObject = JSONObject(string)
                                // getString throws JSONException when a key is missing; that
                                // exception is caught below and logged, and the user is not saved.
                                if (user != null) {
                                    val email = jsonObject.getString("email")
                                    val firstName = jsonObject.getString("first_name")
                                    val lastName = jsonObject.getString("last_name")

                                    // Save user info into the realm.
                                    val currentUser = User.currentUser!!

                                    JalnerelLog.d(
                                        TAG,
                                        "Saving user: ${currentUser.id!!}"
                                    )
                                    currentUser.email = email
                                    currentUser.tokenUpdatedAt = Date()

                                    if (currentUser.userProfile != null) {
                                        JalnerelLog.d(
                                            TAG,
                                            "User has userProfile"
                                        )
                                        currentUser.userProfile?.setFirstName(firstName)
                                        currentUser.userProfile?.setLastName(lastName)

                                        val displayName = jsonObject.getString("display_name")
                                        currentUser.userProfile?.setDisplayName(
                                            if (!displayName.isNullOrEmpty()) {
                                                displayName
                                            } else {
                                                ""
                                            })
                                    }

                                    bgRealm.copyToRealmOrUpdate(currentUser)
                                }
                            } catch (e: JSONException) {
                                Log.e(TAG, "Cannot Parse JSON", e)
                            }
                        }
                    }
            }

            // Failures are ignored, so the stored user stays as it was.
            override fun failure(error: RetrofitError?) {
                // No-Op
            }
        })
    }

    /**
     * Deletes the whole cache directory only when the preference asks for it, then records that it
     * was cleared so this runs once per request.
     */
    private fun clearCache() {
        val clear = SharedPreferenceHelpers.shouldClearCache(this)
        if (clear) {
            cacheDir.deleteRecursively()
            SharedPreferenceHelpers.cacheCleared(this)
        }
    }

    companion object {
        const val TAG = "JalnerelApplication"
        private const val MULTICAST_LOCK_NAME = "com.github.druk.dnssd.DNSSD"

        /**
         * Set in onCreate from Koin; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mLoggingInstance: JalnerelLoggingInstance

        /**
         * Set by activityForeground and activityBackground; nothing here resets it in any other
         * way.
         */
        var isActivityVisible: Boolean = false
        /**
         * Weak, so a toast that has been dismissed can be garbage collected.
         */
        private var currentToast: WeakReference<Toast>? = null
        internal lateinit var context: WeakReference<Context>

        /**
         * Cancels the toast only if it is still reachable; the reference itself is kept.
         */
        fun cancelToast() {
            if (currentToast != null) {
                val toast = currentToast?.get()
                if (toast != null) {
                    toast.cancel()
                }
            }
        }

        /**
         * Drops the old reference without cancelling the old toast, so a toast that is still
         * showing stays on screen.
         */
        fun setCurrentToast(newToast: Toast) {
            currentToast?.clear()
            currentToast = WeakReference(newToast)
        }

        @JvmStatic
        fun getContext(): WeakReference<Context> {
            return this.context
        }

        /**
         * The context's application must be a JalnerelApplication, otherwise the cast throws
         * ClassCastException.
         */
        fun getDnsListener(context: Context): RxDnssd =
            (context.applicationContext as JalnerelApplication).rxDnssd

        /**
         * Replaces the shared listener; callers that already hold the old instance from
         * getDnsListener keep using it.
         */
        fun refreshDnSListener(context: Context) {
            (context.applicationContext as JalnerelApplication).rxDnssd =
                (context.applicationContext as JalnerelApplication).createDnsListener()
        }

        /**
         * Marks the app visible; paired with activityBackground to keep isActivityVisible current.
         */
        @JvmStatic
        fun activityForeground() {
            JalnerelLog.d(TAG, "App Foreground")
            isActivityVisible = true
        }

        @JvmStatic
        fun activityBackground() {
            JalnerelLog.d(TAG, "App Background")
            isActivityVisible = false
        }
    }
}
