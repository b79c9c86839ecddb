/*
 * Drives a dashboard list of effects (Animation), basic animations and playlists for one device:
 * it loads them from Realm, filters them by search text and plugin type, and lets the user start,
 * favorite, reorder, rename and delete them. setupWithUUID must run first. It sets deviceUUID and
 * currentAurora and attaches Realm-backed sources, and every later query reads those values.
 * Changes to the search text, the plugin type or the stored effects reach the animationList
 * mediator, which calls refreshAnimationList. That function copies Realm objects into plain lists
 * and publishes them to animationList, playlistList, basicAnimationList or favList, depending on
 * favToggled and playlistToggled. Position-based actions map an adapter position back into the
 * same lists, and starting an item goes through the connection service's WriteController.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.DiffUtil
import io.realm.Realm
import io.realm.RealmObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.RealmLiveData
import me.jalnerel.jalnerel.activities.dashboard.DashboardLPControlViewActivity
import me.jalnerel.jalnerel.adapters.dashboard.DashboardAnimationAdapter
import me.jalnerel.jalnerel.asLiveData
import me.jalnerel.jalnerel.copy
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.ReadCommands
import me.jalnerel.jalnerel.homekitclient.networking.WriteController
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.PluginSetting
import me.jalnerel.jalnerel.models.dao.ActionSetDAO
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO
import me.jalnerel.jalnerel.models.dao.PlaylistDAO
import me.jalnerel.jalnerel.models.utils.Ordered

/**
 * The hosting screen sets the public flags below (favToggled, playlistToggled, showAll,
 * enableBasic, isDragEnabled). Each refresh and each position lookup reads them again, so they
 * must match what the list currently shows.
 */
class AnimationSelectorViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "AnimSelectorVM"
    }

    /**
     * Only refreshAnimationList assigns this, so reading it before the first refresh throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentTab: CurrentTab
    /**
     * While true, search, plugin-type and Realm changes do not trigger a refresh, so the list
     * being dragged is not replaced. itemMoved only reorders while this is true.
     */
    var isDragEnabled = false
    /**
     * Playlist mode. Wherever the code checks both flags, favToggled is checked first and takes
     * precedence over this one.
     */
    var playlistToggled = false
    var favToggled = false
    /**
     * Set to skip the seizure check once. beginAnimation resets it to false the next time it
     * passes the check for a transTime effect.
     */
    var seizureWarningDismissed = false
    var showSeizureWarning = false
    /**
     * beginAnimation sets this to true when it blocks an effect whose transTime is too fast. The
     * observer is expected to show the warning.
     */
    val seizureWarning = MutableLiveData<Boolean>()
    /**
     * toggleAnimationSelect changes this set in place and then assigns it again, so observers fire
     * even though the instance is the same.
     */
    private val _selectedAnimations = MutableLiveData<MutableSet<String>>()
    val selectedAnimations: LiveData<MutableSet<String>> = _selectedAnimations
    /**
     * Found by uuid in setupWithUUID and null if no Accessory matches. In that case startPlaylist
     * and startBasicAnimation write nothing, and beginAnimation only logs.
     */
    var currentAurora: Accessory? = null
    var isEdit: Boolean = false
    /**
     * Empty until setupWithUUID. Device-scoped queries and the delete and rename lookups filter on
     * it.
     */
    var deviceUUID = ""
    /**
     * When false, effects with hasInteractiveFeature are dropped. In favorites mode, basic
     * animations and playlists are also left out.
     */
    var showAll = true
    var isRenamingScene = false
    /**
     * When false, getBasicAnimations returns an empty list, so the offset used in position mapping
     * becomes zero.
     */
    var enableBasic = true

    /**
     * Assigned in setupWithUUID. Touching it before that call throws.
     */
    private lateinit var playlistRealmLiveData: RealmLiveData<Playlist>
    /**
     * Stays null unless enableBasic was true when setupWithUUID ran.
     */
    private var basicAnimationRealmLiveData: RealmLiveData<BasicAnimation>? = null

    /**
     * Has no value at first, so queries receive null as the search until setSearchString is
     * called.
     */
    private val _searchString = MutableLiveData<String>()
    val searchString: LiveData<String> = _searchString

    /**
     * Starts at ALL, so the `!!` reads in setupWithUUID and refreshAnimationList never see null.
     * Because it has an initial value, it also emits once when the mediator first becomes active,
     * which causes an initial refresh.
     */
    private val _pluginType = MutableLiveData<Animation.PluginType>(Animation.PluginType.ALL)

    /**
     * Its sources (search, plugin type, device Realm results) only call refreshAnimationList. The
     * list value itself comes from postValue in that function.
     */
    val animationList = MediatorLiveData<List<Animation>>()
    /**
     * Receives copies from the Realm live data attached in setupWithUUID, and also values posted
     * by refreshAnimationList for the COLOR plugin type.
     */
    val basicAnimationList = MediatorLiveData<List<BasicAnimation>>()
    val playlistList = MediatorLiveData<List<Playlist>>()

    /**
     * Publishes favList. favList is the working copy that position lookups in favorites mode index
     * into and that itemMoved reorders.
     */
    val favListLiveData = MutableLiveData<List<Ordered>>()
    var favList = listOf<Ordered>()
    /**
     * redrawFav() sets this to true. Nothing in this class sets it back to false.
     */
    var redrawFav = MutableLiveData<Boolean>().apply { value = false }

    /**
     * The two triggers are skipped while dragging. MediatorLiveData only forwards source changes
     * while it has an active observer.
     */
    init {
        animationList.addSource(_searchString) {
            if (isDragEnabled.not())
                refreshAnimationList()
        }
        animationList.addSource(_pluginType) {
            if (isDragEnabled.not())
                refreshAnimationList()
        }
    }

    /**
     * Basic animations occupy the first positions of the ALL list, so the size of this list is the
     * offset into animationList. For example, with 3 basic animations, position 5 maps to
     * animationList[2]. The result is non-empty only for the COLOR or ALL plugin type.
     */
    fun getBasicAnimations() =
        if (enableBasic && (_pluginType.value == Animation.PluginType.COLOR || _pluginType.value == Animation.PluginType.ALL)) {
            BasicAnimationDAO.getAllBasicAnimationsRealmResult(_searchString.value, currentAurora)
        } else {
            listOf<BasicAnimation>()
        }

    /**
     * Takes only the search string, while animationList comes from a query that also takes
     * deviceUUID and the plugin type. Indexes in the two lists can differ, so callers match by
     * uuid to convert between them.
     */
    fun getAllAnimations() = Realm.getDefaultInstance().use { realm ->
        AnimationDAO.getAllAnimationsRealmResult(realm, _searchString.value)
    }

    /**
     * Runs a fresh query on every call. Callers index into it with an adapter position, which
     * assumes the same order as the displayed playlist list.
     */
    fun getPlaylists(): List<Playlist> = Realm.getDefaultInstance().use { realm ->
        PlaylistDAO.getPlaylistRealmResults(
            realm,
            _searchString.value
        )
    }

    /**
     * Swaps the dashboardOrder of the items at the two positions and re-sorts. For example, with
     * orders A=0, B=1, C=2, moving 0 to 2 gives A=2 and C=0, so the order becomes C, B, A. This
     * works because refreshAnimationList numbers favorites 0..n-1 to match positions. Nothing is
     * saved here; updateFavListOrder stores the result.
     */
    fun itemMoved(oldPosition: Int, newPosition: Int) {
        if (isDragEnabled) {
            val old = favList.firstOrNull { it.dashboardOrder == oldPosition }
            val new = favList.firstOrNull { it.dashboardOrder == newPosition }
            old?.dashboardOrder = newPosition
            new?.dashboardOrder = oldPosition
            favList = favList.sortedBy { it.dashboardOrder }
            favListLiveData.value = favList
        }
    }

    //Initialize the Realm variables
    fun setupWithUUID(deviceUuid: String) {
        // Set before the queries below because they read deviceUUID and not the parameter.
        this.deviceUUID = deviceUuid

        Realm.getDefaultInstance().use { realm ->
            currentAurora = realm.where(Accessory::class.java)
                .equalTo("uuid", deviceUuid).findFirst()

            // Built with the search text and plugin type current at setup. Later changes to those
            // do not rebuild this source; they trigger a refresh through their own sources
            // instead.
            val realmResults = AnimationDAO.getAnimationRealmResultsForDevice(
                realm,
                deviceUUID,
                _pluginType.value!!,
                _searchString.value
            )
            // Any change to the device's stored effects re-runs the refresh, except while
            // dragging.
            animationList.addSource(realmResults.asLiveData()) {
                if (isDragEnabled.not())
                    refreshAnimationList()
            }

            playlistRealmLiveData = PlaylistDAO.getPlaylistRealmResults(
                realm,
                searchString.value
            ).asLiveData()
            // copyFromRealm returns unmanaged objects, so the published list stays readable after
            // this temporary Realm instance is closed.
            playlistList.addSource(playlistRealmLiveData) {
                playlistList.value = Realm.getDefaultInstance().use { realm ->
                    realm.copyFromRealm(it)
                }
            }

            // When enableBasic is off, no basic source is attached, and refreshAnimationList also
            // posts no basic list.
            if (enableBasic) {
                basicAnimationRealmLiveData =
                    BasicAnimationDAO.getAllBasicAnimationsRealmResult(
                        searchString.value,
                        currentAurora
                    ).asLiveData()
                basicAnimationList.addSource(basicAnimationRealmLiveData!!) {
                    basicAnimationList.value = Realm.getDefaultInstance().use { realm ->
                        realm.copyFromRealm(it)
                    }
                }
            }
        }
    }

    /**
     * Favorites mode publishes one mixed list of Ordered items to favList. Otherwise it posts
     * device effects to animationList, and then playlists or basic animations when those modes
     * apply.
     */
    fun refreshAnimationList() {
        // Runs on the IO dispatcher, so results are published with postValue rather than by
        // setting value. favList is published on the main thread; currentTab is written from this
        // background thread.
        viewModelScope.launch(Dispatchers.IO) {

            val mAnimationList = mutableListOf<Ordered>()

            if (favToggled) {
                currentTab = CurrentTab.FAVORITES

                // The Realm results are copied because dashboardOrder is rewritten below outside
                // any transaction. Managed Realm objects cannot be changed outside a transaction.
                Realm.getDefaultInstance().use { realm ->
                    realm.where(Animation::class.java)
                        .equalTo("accessoryUuid", deviceUUID)
                        .findAll().let { realmResult ->
                            val animList = realm.copyFromRealm(realmResult)
                            // Favorites in this device's effects. Interactive effects are excluded
                            // unless showAll is set.
                            val retreivedRealmObjects = animList.filter {
                                if (showAll)
                                    it.isFav
                                else
                                    it.isFav && it.hasInteractiveFeature.not()
                            }
                            mAnimationList.addAll(retreivedRealmObjects)

                            // Basic animations and playlists join the favorites only when showAll
                            // is true. Each is sorted by its stored order before being added.
                            if (showAll) {
                                if (enableBasic) {
                                    val basicAnimList = realm.where(BasicAnimation::class.java)
                                        .equalTo("isFav", true)
                                        .sort("order")
                                        .findAll()
                                    val basicAnimListCopy =
                                        realm.copyFromRealm(basicAnimList)
                                    mAnimationList.addAll(basicAnimListCopy)
                                }


                                val playlistList = realm.where(Playlist::class.java)
                                    .equalTo("isFav", true)
                                    .sort("order")
                                    .findAll()

                                val playlistListCopy = realm.copyFromRealm(playlistList)
                                mAnimationList.addAll(playlistListCopy)
                            }
                        }
                }
                // Sorts by the existing dashboardOrder and then renumbers. For example, orders 4,
                // 0, 7 sort to 0, 4, 7 and become 0, 1, 2, so each item's order equals its
                // position, which itemMoved relies on.
                if (mAnimationList.size > 1) {
                    mAnimationList.sortBy { it.dashboardOrder }
                }
                for ((index, it) in mAnimationList.withIndex()) {
                    it.dashboardOrder = index
                }
                // Runs on the main thread so favList and favListLiveData change together and the
                // LiveData can be set directly.
                withContext(Dispatchers.Main) {
                    favList = mAnimationList
                    favListLiveData.value = favList
                }

            } else {
                currentTab = CurrentTab.ALL
                Realm.getDefaultInstance().use { realm ->
                    val animListResult = AnimationDAO.getAnimationRealmResultsForDevice(
                        realm,
                        deviceUUID,
                        _pluginType.value!!,
                        _searchString.value
                    )
                    val animList = realm.copyFromRealm(
                        animListResult
                    )
                    // Keeps every effect when showAll is true; otherwise drops effects with
                    // hasInteractiveFeature.
                    val retreivedRealmObjects = animList.filter {
                        if (showAll)
                            true
                        else
                            it.hasInteractiveFeature.not()
                    }
                    val filteredList = retreivedRealmObjects.toMutableList()

                    if (filteredList.size > 1) {
                        filteredList.sortBy { it.order }
                    }
                    // Posted from the IO thread. If several posts happen before the main thread
                    // runs, observers only see the last one.
                    animationList.postValue(filteredList.toList())

                    // Playlist mode still posts the effect list above and then also posts
                    // playlists, copied with the current search text.
                    if (playlistToggled) {
                        currentTab = CurrentTab.PLAYLIST
                        val pList = realm.copyFromRealm(
                            PlaylistDAO.getPlaylistRealmResults(
                                realm,
                                searchString.value
                            )
                        )
                        playlistList.postValue(pList)
                    }

                    // In this branch, basic animations are posted only for the COLOR plugin type.
                    if (enableBasic && _pluginType.value == Animation.PluginType.COLOR) {
                        val basicAnimList =
                            realm.copyFromRealm(
                                BasicAnimationDAO.getAllBasicAnimationsRealmResult(
                                    _searchString.value,
                                    currentAurora
                                )
                            )
                        basicAnimationList.postValue(basicAnimList)
                    }
                }
            }
        }
    }

    /**
     * Ignoring an unchanged value avoids a redundant refresh through the mediator source. This
     * uses setValue, so it must be called on the main thread.
     */
    fun setSearchString(search: String) {
        if (_searchString.value == search) return

        _searchString.value = search
    }

    /**
     * Same rule as setSearchString. A changed type reaches refreshAnimationList through the source
     * added in init.
     */
    fun setPluginType(pluginType: Animation.PluginType) {
        if (_pluginType.value == pluginType) return

        _pluginType.value = pluginType
    }

    /**
     * Writes each item's dashboardOrder into its stored order inside one Realm transaction. Items
     * are matched by uuid, and effects are also matched by deviceUUID. Items with no stored match
     * are skipped, and a null list writes nothing.
     */
    suspend fun updateFavListOrder(animlist: List<Ordered>?) {
        Realm.getDefaultInstance().use {
            it.executeTransactionCoroutine { realm ->
                animlist?.forEach { animation ->
                    when (animation) {
                        is Animation -> {
                            realm.where(Animation::class.java)
                                .equalTo("accessoryUuid", deviceUUID)
                                .equalTo("uuid", animation.uuid)
                                .findFirst()?.also {
                                    it.order = animation.dashboardOrder
                                }
                        }
                        is BasicAnimation -> {
                            realm.where(BasicAnimation::class.java)
                                .equalTo("uuid", animation.uuid)
                                .findFirst()?.also {
                                    it.order = animation.dashboardOrder
                                }
                        }
                        is Playlist -> {
                            realm.where(Playlist::class.java)
                                .equalTo("uuid", animation.uuid)
                                .findFirst()?.also {
                                    it.order = animation.dashboardOrder
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set to the playlist name when a playlist write completes, and cleared to "" when an effect
     * or basic animation write completes.
     */
    var currentPlaylistName: String? = ""
    val currentAnimation = MutableLiveData<AnimationDisplay>()
    val currentAdapterAnimation = MutableLiveData<AnimationDisplay>()

    /**
     * Positions are read the same way as in the lists. In favorites mode they index favList; in
     * playlist mode they index getPlaylists(); otherwise basic animations come first and effects
     * after them.
     */
    fun effectPressed(
        service: HubConnectionService,
        position: Int,
        callback: (() -> Unit)?
    ) {

        // Records the previous effect name before a new start can change currentAnimation.
        oldAnimationName = currentAnimation.value?.name

        if (favToggled) {
            val animation = favList[position]
            when (animation) {
                is Animation -> beginAnimation(
                    service,
                    currentAurora,
                    animation,
                    callback = callback
                )
                is BasicAnimation -> startBasicAnimation(service.writeController, animation, callback = callback)
                is Playlist -> startPlaylist(service.writeController, animation, callback = callback)
            }
        } else {
            if (playlistToggled) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                    "DashBoard",
                    "playlist_activated"
                )
                val playlist = getPlaylists()[position]
                startPlaylist(service.writeController, playlist, callback = callback)
            } else {
                // For example, with 2 basic animations, position 1 starts the second basic
                // animation and position 2 starts animationList[0]. If animationList has no value
                // yet, nothing starts.
                if (position < getBasicAnimations().size) {
                    val basicAnimation = getBasicAnimations()[position]
                    startBasicAnimation(service.writeController, basicAnimation, callback = callback)
                } else {
                    val animation =
                        animationList.value?.get(position - getBasicAnimations().count())
                    if (animation != null) {
                        beginAnimation(service, currentAurora, animation, callback)
                    }
                }
            }
        }
    }


    /**
     * Checks run in order: a rhythm playlist needs a rhythm-connected currentAurora; then the
     * playlist must pass validatePlaylistEffects for this device or have type equal to 5. Only
     * then does it write. currentPlaylistName and the callback are updated only inside the write
     * completion.
     */
    private fun startPlaylist(
        writeController: WriteController?,
        playlist: Playlist,
        callback: (() -> Unit)?
    ) {
        if (playlist.hasRythmn) {
            val aurora = currentAurora
            // A null currentAurora counts as not connected here, so the notification is sent and
            // nothing is written.
            if (aurora == null || !aurora.isRhythmConnected()) {
                Helpers.sendRhythmNotConnectedForAurora(null)
                return
            }
        }

        if (PlaylistDAO.validatePlaylistEffects(playlist.uuid, deviceUUID)
            || playlist.type == 5
        ) {
            currentAurora?.also {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                    "DASHBOARD",
                    "playlist_activated"
                )
                writeController?.writeDisplayPlayList(playlist, it) {
                    currentPlaylistName = playlist.name
                    callback?.invoke()
                }
            }
        } else {
            // Shown when validation fails and the type is not 5. Nothing is written.
            Helpers.sendCustomToast(R.string.playlistSceneError)
        }
    }

    /**
     * Does nothing when currentAurora or writeController is null. On completion it updates
     * currentAnimation, clears the playlist name and calls the callback. Then, unless isEssentials
     * is set, it asks for an animation-selection read when the controller also implements
     * ReadCommands.
     */
    private fun startBasicAnimation(
        writeController: WriteController?,
        basicAnimation: BasicAnimation,
        callback: (() -> Unit)?
    ) {
        currentAurora?.also {
            writeController?.writeBasicAnimation(it, basicAnimation) {
                currentAnimation.value = AnimationDisplay(basicAnimation)
                currentPlaylistName = ""
                callback?.invoke()
                if (!it.isEssentials) (writeController as? ReadCommands)?.readAnimationSelect(it)
            }
        }
    }

    /**
     * Returns false when the seizure check, the rhythm check or a missing effect name stops the
     * start, and true otherwise. A null accessory also returns true after only logging, and a null
     * service or controller returns true without writing.
     */
    private fun beginAnimation(
        connService: HubConnectionService?,
        accessory: Accessory?,
        animation: Animation,
        callback: (() -> Unit)?
    ): Boolean {

        //Check given animation for transTime plugin setting
        run {
            // Only effects whose plugin settings contain a "transTime" entry are checked, and the
            // first such entry is the one tested.
            animation.pluginSettings?.let { it ->
                if (it.any { it.name == "transTime" }) {
                    //If the plugin settings has a transTime setting,
                    //check it with the seizure
                    val transTime = it.first { it.name == "transTime" }
                    //If the setting should show a warning
                    if (showSeizureWarning && !seizureWarningDismissed && !isAtSeizureSafeSpeed(
                            transTime
                        )
                    ) {
                        //Update the seizure warning LiveData for the activity to act on.
                        //Check if the current value is not already true to avoid double update on observing.
                        if (seizureWarning.value != true) {
                            seizureWarning.value = true
                        }
                        //Don't begin the animation now, wait until the seizure warning activity has finished
                        return false;
                    } else {
                        //If the flag was set opposite the preference for a warning, a beginAnimation was in progress despite the warning
                        //Reset it so next time we don't accidentally run
                        seizureWarningDismissed = false
                    }
                }
            }
        }
        // Used only when an action set exists. It falls back to 100 when the action or its value
        // is missing.
        var writeBrightness = 100

        if (accessory != null) {

            if (animation.isRhythmAnimation && !accessory.isRhythmConnected()) {
                Helpers.sendRhythmNotConnectedForAurora(null)
                return false
            }

            val accessoryUuid = deviceUUID
            val tag = TAG
            // If no action set exists and the name is known, the effect is added to one. Otherwise
            // the brightness of the first action set's first action of characteristic type "8" is
            // written. The index and null exceptions are caught and logged, so the effect write
            // below still runs.
            try {
                val actionSets: Collection<ActionSet>? =
                    ActionSetDAO.getActionSetFromAnimation(animation)
                val animationName = animation.name

                if ((actionSets == null || actionSets.isEmpty()) && animationName != null) {
                    ActionSetDAO.addAnimationToActionSet(animationName, accessoryUuid)
                } else {
                    // actionset is not nil or animation name is nil
                    //find the actionset
                    if (connService != null) {
                        connService.writeController?.let {
                            val actionSetToUse =
                                ActionSetDAO.getActionSetFromAnimation(animation)
                            // get(0) on an empty list throws IndexOutOfBoundsException, which the
                            // catch below handles.
                            val action = actionSetToUse?.get(0)
                                ?.getActionsForCharacteristicType("8")?.get(0)

                            // longValue is narrowed with toInt. A missing action, value or action
                            // set gives 100.
                            writeBrightness = action?.longValue?.toInt() ?: 100
                            it.writeBrightness(accessory, writeBrightness)
                        }
                    }
                }
            } catch (e: IndexOutOfBoundsException) {
                JalnerelLog.e(tag, "Got an IndexOutOfBoundsException error on Actionset")
            } catch (e: NullPointerException) {
                JalnerelLog.e(tag, "Got an NullPointerException error on Actionset")
            }

            // A null name returns false here, possibly after brightness was already written above.
            // currentAnimation changes only in the write's completion callback.
            if (connService != null) {
                connService.writeController?.let {
                    val animAccessory = accessory.copy()
                    it.writeAnimation(
                        animAccessory,
                        animation.name ?: return false,
                        callback = {
                            currentAnimation.value = AnimationDisplay(animation)
                            currentPlaylistName = ""
                            callback?.invoke()
                        }
                    )
                }
            }
        } else {
            JalnerelLog.d("DashboardViewModel", "Accessory is null")
        }
        return true
    }

    /**
     * Values above 5 pass. For example, a transTime of 5 triggers the warning and 6 does not.
     */
    private fun isAtSeizureSafeSpeed(pluginSetting: PluginSetting): Boolean {
        return (pluginSetting.intValue > 5)
    }

    /**
     * Written by effectPressed with the name that was current before a new start.
     */
    var oldAnimationName: String? = ""


    /**
     * Items in favList and the copied lists are unmanaged, so the stored playlist is found again
     * by uuid inside the transaction. A missing match deletes nothing. The refresh runs only after
     * the user confirms.
     */
    private fun deletePlaylist(context: Context, playlist: Playlist) {
        AlertDialog.Builder(context, R.style.AlertDialogTheme)
            .setTitle(context.getString(R.string.deletePlaylist))
            .setPositiveButton(
                context.getString(R.string.delete)
            ) { _, _ ->
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction {
                        it.where(Playlist::class.java)
                            .equalTo("uuid", playlist.uuid)
                            .findFirst()?.let { stored -> RealmObject.deleteFromRealm(stored) }
                    }
                }
                refreshAnimationList()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    //Called to confirm given animation is to be deleted, then deletes the animation
    private fun deleteAnimation(
        context: Context,
        accessory: Accessory?,
        animation: RealmObject?
    ) {
        //Ensure animation exists
        if (animation != null) {
            //Show dialog asking for user to confirm delete
            AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(context.getString(R.string.deleteScene))
                .setPositiveButton(
                    context.getString(R.string.delete)
                ) { _, _ ->
                    Realm.getDefaultInstance().use { realm ->
                        realm.executeTransaction {
                            when (animation) {
                                is Animation -> it.where(Animation::class.java)
                                    .equalTo("accessoryUuid", deviceUUID)
                                    .equalTo("uuid", animation.uuid)
                                    .findFirst()?.let { stored -> RealmObject.deleteFromRealm(stored) }
                                is BasicAnimation -> it.where(BasicAnimation::class.java)
                                    .equalTo("uuid", animation.uuid)
                                    .findFirst()?.let { stored -> RealmObject.deleteFromRealm(stored) }
                            }
                        }
                    }
                    refreshAnimationList()
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        }
    }

    /**
     * The logging event at the end is sent as soon as the button is pressed, whether or not the
     * user later confirms the delete.
     */
    fun effectDeleteButtonPressed(
        context: DashboardLPControlViewActivity,
        position: Int
    ) {
        if (favToggled) {
            val animation = favList.elementAt(position)
            when (animation) {
                is Animation -> deleteAnimation(context, currentAurora, animation)
                is BasicAnimation -> deleteAnimation(context, null, animation)
                is Playlist -> deletePlaylist(context, animation)
            }
        } else {
            // The basic-animation range is checked only outside playlist mode. In playlist mode
            // every position indexes the playlists, with a bounds check.
            if (!playlistToggled && position < getBasicAnimations().size) {
                val basicAnimation = getBasicAnimations()[position]
                deleteAnimation(context, null, basicAnimation)
            } else {
                if (playlistToggled) {
                    if (position < getPlaylists().size) {
                        deletePlaylist(context, getPlaylists()[position])
                    }
                } else {
                    // Effects are offset by the basic count. If animationList has no value, null
                    // is passed and no dialog appears.
                    val animation =
                        animationList.value?.get(position - getBasicAnimations().size)
                    deleteAnimation(context, currentAurora, animation)
                }
            }
        }
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DashBoard", "delete_scene")
    }

    /**
     * Runs on the viewModelScope main dispatcher. In favorites mode, a null uuid leaves the
     * coroutine through return@launch, so the refresh at the end is skipped. In the other modes, a
     * null uuid only skips the toggle.
     */
    fun effectFavToggled(
        position: Int
    ) {
        viewModelScope.launch {
            if (favToggled) {
                val animation = favList.elementAt(position)
                when (animation) {
                    is Animation -> AnimationDAO.toggleAnimationFav(animation.uuid ?: return@launch)
                    is BasicAnimation -> BasicAnimationDAO.toggleFav(animation.uuid ?: return@launch)
                    is Playlist -> PlaylistDAO.toggleFav(animation.uuid ?: return@launch)
                }
            } else {
                if (playlistToggled) {
                    val playlist = getPlaylists()[position]
                    playlist.uuid?.let {
                        PlaylistDAO.toggleFav(it)
                    }
                } else {
                    // The range check uses getBasicAnimations(), but the item is read from
                    // basicAnimationList's current value.
                    if (position < getBasicAnimations().size) {
                        val basicAnimation =
                            basicAnimationList.value?.get(position)
                        basicAnimation?.uuid?.let {
                            BasicAnimationDAO.toggleFav(it)
                        }
                    } else {
                        val animation =
                            animationList.value?.get(position - getBasicAnimations().size)
                        animation?.uuid?.let {
                            AnimationDAO.toggleAnimationFav(it)
                        }
                    }
                }
            }
            // Refreshes so favorite flags and favList reflect the toggle.
            refreshAnimationList()
        }
    }

    /**
     * In ALL, the display position is turned into an animationList item and then matched by key in
     * getAllAnimations. The key is the uuid, or accessoryUuid-name when the uuid is null. For
     * example, with 2 basic animations, position 4 takes animationList[2]; if its uuid matches
     * index 7, the result is getAllAnimations()[7].uuid. With no match, pos keeps the
     * animationList index.
     */
    fun getAnimationUUID(position: Int, tab: CurrentTab): String {
        try {
            when (tab) {
                CurrentTab.ALL -> {
                    return if (position < getBasicAnimations().size) {
                        val basicAnimation = getBasicAnimations()[position]
                        basicAnimation.uuid ?: ""
                    } else {
                        //Remove the length of basic animations from the position to get the position in animationList
                        var pos = position - getBasicAnimations().size
                        //Loop through all of the animations.
                        run loop@{
                            getAllAnimations().forEachIndexed { index, it ->
                                //If the uuid matches the current index, change the position value and break
                                var uuid =
                                    if (it.uuid != null) it.uuid else it.accessoryUuid + "-" + it.name
                                if (uuid == animationList.value!![pos].uuid) {
                                    pos = index
                                    return@loop
                                }
                            }
                        }
                        return getAllAnimations()[pos].uuid ?: ""
                    }
                }
                CurrentTab.FAVORITES -> {
                    // Treats the favorite as an Animation first. If it is not one, the
                    // ClassCastException is swallowed here and the BasicAnimation path runs. A
                    // Playlist then fails that second cast and the outer catch returns "". With no
                    // uuid match, pos stays 0, so the first item's uuid is returned.
                    try {
                        var pos = 0
                        getAllAnimations().forEachIndexed { index, it ->
                            if (it.uuid == (favList[position] as Animation).uuid)
                                pos = index
                        }
                        return getAllAnimations()[pos].uuid ?: ""
                    } catch (_: Exception) {

                    }
                    var pos = 0
                    getBasicAnimations().forEachIndexed { index, it ->
                        if (it.uuid == (favList[position] as BasicAnimation).uuid)
                            pos = index
                    }
                    return getBasicAnimations()[pos].uuid ?: ""
                }
                CurrentTab.PLAYLIST -> {
                    return ""
                }
            }
        } catch (_: ClassCastException) {
            return ""
        }

    }

    /**
     * Favorites that are playlists yield null. Outside favorites, the basic-then-effects offset
     * applies, and it yields null when animationList has no value.
     */
    fun getAnimation(position: Int, favorite: Boolean = false): RealmObject? {
        return if (favorite) {
            when (val anim = favList[position]) {
                is Animation -> anim
                is BasicAnimation -> anim
                else -> null
            }
        } else {
            if (position < getBasicAnimations().size) {
                getBasicAnimations()[position]
            } else {
                animationList.value?.get(position - getBasicAnimations().size)
            }
        }
    }

    /**
     * Converts a tab position into the index that effectRenameButtonPressed expects. Effects are
     * matched by key into getAllAnimations; favorites use indexOfFirst in the matching query list,
     * which gives -1 when nothing matches. Playlist positions are passed through unchanged.
     */
    fun getAnimationDetails(
        context: DashboardLPControlViewActivity,
        position: Int,
        tab: CurrentTab
    ) {
        when (tab) {
            CurrentTab.ALL -> {
                var pos = position
                val isBasic = if (position < getBasicAnimations().size) {
                    true
                } else {
                    val newPos = position - getBasicAnimations().size
                    pos = newPos
                    run loop@{
                        getAllAnimations().forEachIndexed { index, it ->
                            val uuid = if (it.uuid != null) it.uuid else it.accessoryUuid + "-" + it.name
                            if (uuid == animationList.value!![newPos].uuid) {
                                pos = index
                                return@loop
                            }
                        }
                    }
                    false
                }
                effectRenameButtonPressed(context, pos, isBasic)
                // Resetting the plugin type to ALL only emits, and so only refreshes through the
                // init source, when it was different.
                _pluginType.value = Animation.PluginType.ALL
            }
            CurrentTab.PLAYLIST -> {
                effectRenameButtonPressed(
                    context,
                    position,
                    false,
                    true
                )
            }
            CurrentTab.FAVORITES -> {
                var isPlaylist = false
                var pos = 0
                val isBasic = if (favList[position] is Animation) {
                    pos = getAllAnimations().indexOfFirst {
                        it.uuid == (favList[position] as Animation).uuid
                    }
                    false
                } else if (favList[position] is BasicAnimation) {
                    pos = getBasicAnimations().indexOfFirst {
                        it.uuid == (favList[position] as BasicAnimation).uuid
                    }
                    true
                } else if (favList[position] is Playlist) {
                    pos = getPlaylists().indexOfFirst {
                        it.uuid == (favList[position] as Playlist).uuid
                    }
                    isPlaylist = true
                    false
                } else {
                    false
                }
                effectRenameButtonPressed(context, pos, isBasic, isPlaylist)
            }
        }
        // Runs right after the dialog is shown, not after the rename. The dialog handlers refresh
        // again once they save.
        refreshAnimationList()
    }

    /**
     * position indexes getBasicAnimations() when isBasic is set, getPlaylists() for playlists, and
     * getAllAnimations() otherwise. Each dialog's onComplete returns false after a name-taken
     * toast and true after saving.
     */
    fun effectRenameButtonPressed(
        context: DashboardLPControlViewActivity,
        position: Int,
        isBasic: Boolean = false,
        isPlaylist: Boolean = false
    ) {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DashBoard", "rename_scene")
        if (isBasic) {
            val basicAnimation = getBasicAnimations()[position]
            val dialog = TextInputDialog(
                context.getString(R.string.renameScene),
                basicAnimation.name ?: "",
                object : TextInputDialog.OnCompletionListener {
                    override fun onComplete(text: String): Boolean {
                        // Trims leading and trailing characters with codes up to the space
                        // character, so "  Blue\n" becomes "Blue".
                        val finalText = text.trim { it <= ' ' }
                        Log.w("DashboardViewModel", "scene name: $finalText")

                        //make sure general name doesn't already exists
                        if (BasicAnimationDAO.isNameUnique(finalText)) {//if no name match, proceed
                            basicAnimation.uuid?.also {
                                BasicAnimationDAO.renameAndSave(it, finalText)
                            }
                            refreshAnimationList()
                            return true
                        } else {
                            Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
                            return false
                        }

                    }

                    override fun onCancel() {
                    }
                })
            dialog.show(context.supportFragmentManager, "DashboardViewModel")
        } else {
            // Taken when the caller flags a playlist or when playlist mode is on, even if
            // isPlaylist is false.
            if (isPlaylist || playlistToggled) {
                val playlist = getPlaylists()[position]
                val dialog = TextInputDialog(
                    context.getString(R.string.renamePlaylist),
                    playlist.name ?: "",
                    object : TextInputDialog.OnCompletionListener {
                        override fun onComplete(text: String): Boolean {
                            val finalText = text.trim { it <= ' ' }
                            // Playlist names are checked against every stored playlist, and the
                            // check runs before the rename transaction in the same Realm instance.
                            Realm.getDefaultInstance().use { realm ->
                                // Playlist names have to be unique
                                if (realm.where(Playlist::class.java)
                                        .equalTo("name", finalText)
                                        .findFirst() != null
                                ) {
                                    Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
                                    return false
                                }
                                realm.executeTransaction {
                                    it.where(Playlist::class.java)
                                        .equalTo("uuid", playlist.uuid)
                                        .findFirst()?.name = finalText
                                }
                            }
                            refreshAnimationList()
                            return true
                        }

                        override fun onCancel() {
                        }
                    }
                )
                dialog.show(context.supportFragmentManager, "DashboardViewModel")

            } else {
                var animation: Animation
                // If reading .animation throws IllegalStateException, the error is logged and no
                // dialog opens.
                if (getAllAnimations()[position] is BasicAnimation) {
                    //Basic animations aren't actually in  the animation list
                    //Get the loaded effect out of the basic animations
                    try {
                        animation =
                            (getAllAnimations()[position] as BasicAnimation).animation
                    } catch (e: IllegalStateException) {
                        JalnerelLog.e(TAG, e.message)
                        return
                    }
                } else {
                    //This is a normal animation, just make it an animation normally
                    animation = getAllAnimations()[position]
                }


                val dialog = TextInputDialog(
                    context.getString(R.string.renameScene),
                    animation.name ?: "",
                    object : TextInputDialog.OnCompletionListener {
                        override fun onComplete(text: String): Boolean {
                            val finalText = text.trim { it <= ' ' }
                            // Effect names only need to be unique among this device's effects, and
                            // the rename is matched by both deviceUUID and uuid.
                            Realm.getDefaultInstance().use { realm ->
                                // Scene names have to be unique on this device
                                if (realm.where(Animation::class.java)
                                        .equalTo("accessoryUuid", deviceUUID)
                                        .equalTo("name", finalText)
                                        .findFirst() != null
                                ) {
                                    Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
                                    return false
                                }
                                realm.executeTransaction {
                                    it.where(Animation::class.java)
                                        .equalTo("accessoryUuid", deviceUUID)
                                        .equalTo("uuid", animation.uuid)
                                        .findFirst()?.name = finalText
                                }
                            }
                            refreshAnimationList()
                            return true
                        }

                        override fun onCancel() {
                        }
                    }
                )
                dialog.show(context.supportFragmentManager, "DashboardViewModel")
            }
        }
    }

    /**
     * The diff runs on Dispatchers.Default, and the updates are dispatched to the adapter back on
     * the main dispatcher of viewModelScope. Items are the same when their uuid matches and count
     * as unchanged when their name matches, so changes to other fields send no change
     * notification. A null newList is treated as empty, which reports every old item as removed.
     */
    fun calculateDiffAndUpdate(
        mAnimationList: List<Animation>,
        newList: List<Animation>?,
        adapter: DashboardAnimationAdapter
    ) {
        viewModelScope.launch {
            val updatedList = newList ?: listOf()
            // Work out the changes off the main thread, then hand them to the adapter
            val diffResult = withContext(Dispatchers.Default) {
                DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                    override fun getOldListSize() = mAnimationList.size

                    override fun getNewListSize() = updatedList.size

                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                        mAnimationList[oldItemPosition].uuid == updatedList[newItemPosition].uuid

                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                        mAnimationList[oldItemPosition].name == updatedList[newItemPosition].name
                })
            }
            diffResult.dispatchUpdatesTo(adapter)
        }
    }

    //Update the characteristic with the currently running animation
    fun updateAnimationCharacteristic() {
        val accessory = currentAurora
        val characteristic =
            accessory?.getCharacteristic(
                "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
            )
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                characteristic?.stringValue = currentAnimation.value?.name
            }
        }
    }

    fun redrawFav() {
        redrawFav.value = true
    }

    fun setSelectedAnimations(animations: MutableSet<String>) {
        _selectedAnimations.value = animations
    }

    fun toggleMultiSelect(uid: String?) {
        toggleAnimationSelect(uid, false)
    }

    fun toggleSelectOne(uid: String?) {
        toggleAnimationSelect(uid, true)
    }

    fun isAnimationSelected(uid: String?): Boolean {
        val selected = _selectedAnimations.value ?: return false
        return uid != null && selected.contains(uid)
    }

    /**
     * In select-one mode, a new uid clears the set first, but deselecting only removes that one
     * uid. For example, with {a, b}, toggling c gives {c}, while toggling b gives {a}. The first
     * toggle starts from a new empty set.
     */
    private fun toggleAnimationSelect(uid: String?, selectOne: Boolean) {
        if (uid != null) {
            val currentSelectedScenes = _selectedAnimations.value ?: hashSetOf()

            if (currentSelectedScenes.contains(uid)) {
                currentSelectedScenes.remove(uid)
            } else {
                if (selectOne) {
                    // Clear the set if was pressed and now should be the only Effect selected
                    currentSelectedScenes.clear()
                }
                currentSelectedScenes.add(uid)
            }
            _selectedAnimations.value = currentSelectedScenes
        }
    }

    /**
     * Tells callers which list a position indexes. refreshAnimationList sets it, and it is passed
     * to getAnimationUUID and getAnimationDetails.
     */
    enum class CurrentTab {
        ALL,
        FAVORITES,
        PLAYLIST
    }

    /**
     * Starts at 0. setScroll uses setValue, so it must be called on the main thread.
     */
    val onScrollChanged: MutableLiveData<Int> = MutableLiveData(0)

    fun setScroll(scrollOffset: Int) {
        onScrollChanged.value = scrollOffset
    }

    var scrollToAnimationName: String = ""
}
