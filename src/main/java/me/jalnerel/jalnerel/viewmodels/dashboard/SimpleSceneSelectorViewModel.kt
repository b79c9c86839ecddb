/*
 * Backs a dashboard scene picker for one accessory. It reads simple scenes and basic animations
 * from Realm through the DAOs and publishes them through LiveData, then starts a chosen item on
 * the device through the hub's WriteController. It also deletes, renames and toggles favorites
 * through confirmation and text dialogs. setupWithUUID has to run first so that deviceUUID and
 * currentAurora are set, and every change ends in refreshSimpleSceneList. A position from the UI
 * indexes favListLiveData when favToggled is set, and otherwise indexes getAllScenes(), where
 * basic animations come before simple scenes.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import io.realm.Realm
import io.realm.RealmObject

import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.WriteController
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.PluginSetting
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.models.utils.Ordered

open class SimpleSceneSelectorViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "AnimSelectorVM"
    }

    enum class CurrentTab {
        ALL,
        FAVORITES
    }

    enum class SnackBarEvent {
        DELETING, DELETED, DELETE_FAILED
    }

    /**
     * Assigned only inside refreshSimpleSceneList, so reading it before the first refresh throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentTab: CurrentTab

    var currentAurora: Accessory? = null
    /**
     * Decides which list every position argument refers to: the favorites list when true,
     * getAllScenes() when false.
     */
    var favToggled: Boolean = false
    var isDragEnabled: Boolean = false
    var isEdit: Boolean = false
    var isRenamingScene = false
    /**
     * Each assignment triggers a full refresh, so setting the filter re-queries Realm straight
     * away.
     */
    var searchString: String? = null
        set(value) {
            field = value
            this.refreshSimpleSceneList()
        }
    var showSeizureWarning = false
    var seizureWarningDismissed = false
    val seizureWarning = MutableLiveData<Boolean>()
    /**
     * toggleSelectOne keeps this set to at most one name.
     */
    var selectedScenes: MutableSet<String> = mutableSetOf()
    /**
     * Scene ids that startSimpleScene has written to the device; an id found here is started by id
     * instead of being written again.
     */
    var allScenesOnDevice: MutableList<Int> = mutableListOf()
    var deviceUUID: String = ""

    /**
     * Secret Labs light strips get no basic animations, so every list builder below skips them
     * when this is true; with no accessory loaded it returns false.
     */
    fun isSecretLabs(): Boolean = currentAurora?.isSecretLabsLightStrip ?: false

    override fun onCleared() {
        super.onCleared()
    }

    /**
     * Runs new DAO queries on every call, so methods that call it several times re-query each
     * time. Animations come first, then scenes: with 3 animations and 2 scenes, positions 0–2 are
     * animations and 3–4 are scenes.
     */
    fun getAllScenes(): List<Ordered> {
        val allScenes: MutableList<Ordered> = if (!isSecretLabs()) BasicAnimationDAO.getAllBasicAnimationsRealmResult(searchString, currentAurora).toMutableList<Ordered>() else mutableListOf()
        allScenes.addAll(SimpleSceneDAO.getAccessorySimpleScenesRealmResult(searchString, deviceUUID).toMutableList())
        return allScenes
    }

    fun getBasicAnimations(): List<BasicAnimation> {
        if (!isSecretLabs())
            return BasicAnimationDAO.getAllBasicAnimationsRealmResult(searchString, currentAurora)
        else
            return emptyList()
    }

    /**
     * Simple scenes for the ALL tab, as detached copies sorted by dashboardOrder.
     */
    val sceneList = MediatorLiveData<List<SimpleScene>>()

    val basicAnimationList = MediatorLiveData<List<BasicAnimation>>()

    /**
     * Favorites of both types, with dashboardOrder renumbered to match list position.
     */
    val favListLiveData = MutableLiveData<List<Ordered>>()
    var redrawFav = MutableLiveData<Boolean>().apply { value = false }

    /**
     * Swaps the dashboardOrder values of the two items and re-sorts. Moving position 1 to 3 gives
     * the item at 1 order 3 and the item at 3 order 1; the items between them keep their order.
     * This only changes the in-memory copies, and updateFavListOrder persists the new order.
     */
    fun itemMoved(oldPosition: Int, newPosition: Int) {
        if (isDragEnabled) {
            val movedItem = favListLiveData.value?.firstOrNull { it.dashboardOrder == oldPosition }
            val displacedItem = favListLiveData.value?.firstOrNull { it.dashboardOrder == newPosition }
            movedItem?.dashboardOrder = newPosition
            displacedItem?.dashboardOrder = oldPosition
            favListLiveData.value = favListLiveData.value?.sortedBy { it.dashboardOrder }
        }
    }

    /**
     * The Realm instance is closed when the use block ends. The lookup matches the accessory by
     * uuid and leaves currentAurora null if there is no match.
     */
    fun setupWithUUID(deviceUuid: String) {
        this.deviceUUID = deviceUuid
        Realm.getDefaultInstance().use {
            currentAurora = it.where(Accessory::class.java).equalTo("uuid", deviceUuid).findFirst()
        }
        refreshSimpleSceneList()
    }

    /**
     * The favorites branch works on copyFromRealm results, which are unmanaged objects, so
     * dashboardOrder can be rewritten without a transaction. Stored orders 4, 9, 2 sort to 2, 4, 9
     * and are then renumbered 0, 1, 2, which keeps itemMoved's order-equals-position assumption
     * true. In the ALL branch the unchecked cast holds because only SimpleScene copies are added
     * there.
     */
    @Suppress("UNCHECKED_CAST")
    fun refreshSimpleSceneList() {
        val results = mutableListOf<Ordered>()
        if (favToggled) {
            currentTab = CurrentTab.FAVORITES
            Realm.getDefaultInstance().use { realm ->
                results.addAll(realm.copyFromRealm(realm.where(SimpleScene::class.java).equalTo("accessoryUuid", deviceUUID).sort("order").findAll()).filter { scene -> scene.isFavorite })
            }
            if (!isSecretLabs()) {
                Realm.getDefaultInstance().use { realm ->
                    results.addAll(realm.copyFromRealm(realm.where(BasicAnimation::class.java).sort("order").findAll()).filter { anim -> anim.isFav })
                }
            }
            if (results.size > 1) {
                results.sortBy { it.dashboardOrder }
            }
            var i = 0
            for (s in results) {
                s.dashboardOrder = i
                i++
            }
            this.favListLiveData.value = results
        } else {
            currentTab = CurrentTab.ALL
            results.addAll(SimpleSceneDAO.getAllSimpleScenesCopy(deviceUUID).sortedBy { it.dashboardOrder })
            sceneList.value = results as List<SimpleScene>
            if (!isSecretLabs()) {
                basicAnimationList.value = BasicAnimationDAO.getAllBasicAnimationsRealmResult(searchString, currentAurora).toList()
            }
        }
        if (currentTab == CurrentTab.ALL) sceneList.value = results.toList() as List<SimpleScene>
    }

    /**
     * Writes each SimpleScene's dashboardOrder into its stored order for this device inside one
     * transaction. BasicAnimation entries fall through the when unchanged, and a null list commits
     * an empty transaction. Must be called from a coroutine.
     */
    suspend fun updateFavListOrder(animlist: List<Ordered>?) {
        // update order
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionCoroutine { transactionRealm ->
                animlist?.forEach {
                    when (it) {
                        is SimpleScene -> transactionRealm.where(SimpleScene::class.java)
                            .equalTo("accessoryUuid", deviceUUID)
                            .equalTo("uuid", it.uuid)
                            .findFirst()?.order = it.dashboardOrder
                    }
                }
            }
        }
    }

    // name of the most recently selected scene
    var oldSceneName: String? = ""

    /**
     * Updated only from WriteController completion callbacks, after the device has accepted a
     * start.
     */
    val currentScene = MutableLiveData<AnimationDisplay>()
    val onScrollChanged = MutableLiveData<Int>(0)

    /**
     * Saves the previous scene's name first, so the name is kept even if the start never
     * completes. get(position) throws if the position is outside the selected list.
     */
    fun effectPressed(service: HubConnectionService, position: Int, callback: (() -> Unit)?) {
        oldSceneName = currentScene.value?.name
        if (favToggled) {
            when (favListLiveData.value?.get(position)) {
                is SimpleScene ->
                    startSimpleScene(service.writeController, favListLiveData.value?.get(position) as SimpleScene, callback)
                is BasicAnimation ->
                    startBasicAnimation(service.writeController, favListLiveData.value?.get(position) as BasicAnimation, callback)
            }

        } else {
            when (getAllScenes()[position]) {
                is SimpleScene ->
                    startSimpleScene(service.writeController, getAllScenes()[position] as SimpleScene, callback)
                is BasicAnimation ->
                    startBasicAnimation(service.writeController, getAllScenes()[position] as BasicAnimation, callback)
            }

        }
    }

    /**
     * Without an accessory it returns without calling the callback. On completion it publishes the
     * animation, runs the callback, and on non-Essentials devices reads the active animation back.
     */
    private fun startBasicAnimation(writeController: WriteController?, basicAnimation: BasicAnimation, callback: (() -> Unit)?) {
        val currentDevice = currentAurora ?: return
        writeController?.writeBasicAnimation(currentDevice, basicAnimation) {
            currentScene.value = AnimationDisplay(basicAnimation)
            callback?.invoke()
            if (!currentDevice.isEssentials) {
                writeController.readAnimationSelect(currentDevice)
            }
        }
    }

    /**
     * sceneId must be non-null, because both branches force-unwrap it.
     */
    private fun startSimpleScene(writeController: WriteController?, scene: SimpleScene, callback: (() -> Unit)?) {
        val currentDevice = currentAurora
        // scenes not yet on the device (and not defaults) have to be written before they can be started
        if (!allScenesOnDevice.contains(scene.sceneId) && !SimpleSceneDAO.simpleSceneIsDefault(scene.sceneId!!)) {
            if (writeController != null && currentDevice != null) {
                writeController.writeSimpleScene(currentDevice, scene, {
                    allScenesOnDevice.add(scene.sceneId!!)
                    writeController.writeAutoCCTEnabled(currentDevice, false)
                    callback?.invoke()
                }, { })
            }
        } else if (writeController != null && currentDevice != null) {
            // On success it publishes the scene, turns auto CCT off, and only then runs the
            // caller's callback.
            writeController.startSceneById(currentDevice, scene.sceneId!!) {
                currentScene.value = AnimationDisplay(scene)
                writeController.writeAutoCCTEnabled(currentDevice, false)
                callback?.invoke()
            }
        }
    }

    private fun isAtSeizureSafeSpeed(pluginSetting: PluginSetting): Boolean {
        return pluginSetting.intValue > 5
    }

    /**
     * Confirming deletes the stored scene that matches both this device and the scene's uuid, in a
     * synchronous transaction on the calling thread. DELETING and DELETED are posted around the
     * deletion, and the list is refreshed afterwards.
     */
    private fun deleteScene(context: Context, accessory: Accessory, scene: SimpleScene?) {
        if (scene != null) {
            AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(context.getString(R.string.deleteScene))
                .setPositiveButton(context.getString(R.string.delete)) { _, _ ->
                    snackbarUpdates.value = SnackBarEvent.DELETING
                    Realm.getDefaultInstance().use { realm ->
                        realm.executeTransaction { transactionRealm ->
                            transactionRealm.where(SimpleScene::class.java)
                                .equalTo("accessoryUuid", deviceUUID)
                                .equalTo("uuid", scene.uuid)
                                .findFirst()?.let { RealmObject.deleteFromRealm(it) }
                        }
                    }
                    snackbarUpdates.value = SnackBarEvent.DELETED
                    refreshSimpleSceneList()
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        }
    }

    /**
     * Unlike deleteScene, the lookup matches on uuid alone, with no device filter, and no snackbar
     * events are posted.
     */
    private fun deleteBasicAnimation(context: Context, accessory: Accessory, scene: BasicAnimation?) {
        if (scene != null) {
            AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(context.getString(R.string.deleteScene))
                .setPositiveButton(context.getString(R.string.delete)) { _, _ ->
                    Realm.getDefaultInstance().use { realm ->
                        realm.executeTransaction { transactionRealm ->
                            transactionRealm.where(BasicAnimation::class.java)
                                .equalTo("uuid", scene.uuid)
                                .findFirst()?.let { RealmObject.deleteFromRealm(it) }
                        }
                    }
                    refreshSimpleSceneList()
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        }
    }

    /**
     * Needs currentAurora loaded, because of the !! unwraps. The analytics event is sent when the
     * button is pressed, before the dialog is answered, so a cancelled delete is logged too.
     */
    fun effectDeleteButtonPressed(context: ServiceBoundActivity, position: Int) {
        if (favToggled) {
            val aurora = currentAurora!!
            when (val favScene = favListLiveData.value?.get(position)) {
                is SimpleScene ->
                    deleteScene(context, aurora, favScene)
                is BasicAnimation ->
                    deleteBasicAnimation(context, aurora, favScene)
            }
        } else {
            when (getAllScenes()[position]) {
                is SimpleScene ->
                    deleteScene(context, currentAurora!!, getAllScenes()[position] as SimpleScene)
                is BasicAnimation ->
                    deleteBasicAnimation(context, currentAurora!!, getAllScenes()[position] as BasicAnimation)
            }
        }
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DashBoard", "delete_scene")
    }

    /**
     * Runs on viewModelScope. In the favorites branch a null uuid returns from the launch without
     * refreshing, while in the ALL branch a null uuid skips the toggle but still refreshes.
     */
    fun effectFavToggled(position: Int) {
        viewModelScope.launch {
            if (favToggled) {
                when (val favScene = favListLiveData.value?.get(position)) {
                    is SimpleScene ->
                        SimpleSceneDAO.toggleFav(favScene.uuid ?: return@launch)
                    is BasicAnimation ->
                        BasicAnimationDAO.toggleFav(favScene.uuid ?: return@launch)
                }
            } else {
                if (getAllScenes()[position] is BasicAnimation) {
                    (getAllScenes()[position] as BasicAnimation).uuid?.let { BasicAnimationDAO.toggleFav(it) }
                } else if (getAllScenes()[position] is SimpleScene) {
                    (getAllScenes()[position] as SimpleScene).uuid?.let { SimpleSceneDAO.toggleFav(it) }
                }
            }
            refreshSimpleSceneList()
        }
    }

    /**
     * Returns the uuid for an animation or the sceneId as a string for a scene. A
     * ClassCastException is turned into the empty return.
     */
    fun getSceneID(position: Int, tab: CurrentTab): String{
        try{
            return when (tab) {
                CurrentTab.ALL -> {
                    if(getAllScenes()[position] is BasicAnimation) (getAllScenes()[position] as BasicAnimation).uuid ?: ""
                    else (getAllScenes()[position] as SimpleScene).sceneId.toString() ?: ""
                }
                // The scan has no break, so the last match wins. If nothing matches, sceneIndex
                // stays 0 and isBasic stays false, so getAllScenes()[0] is cast to SimpleScene.
                // When that item is an animation, the cast throws and the catch returns "".
                CurrentTab.FAVORITES -> {
                    // find the favorite's index in the list of all scenes
                    var isBasic = false
                    var i = 0
                    var sceneIndex = 0
                    val favScene = favListLiveData.value?.get(position)
                    for(scene in getAllScenes().toList()){
                        if(scene is SimpleScene && favScene is SimpleScene && scene.sceneId == favScene.sceneId) sceneIndex = i
                        else if(scene is BasicAnimation && favScene is BasicAnimation && scene.uuid == favScene.uuid){
                            sceneIndex = i
                            isBasic = true
                        }
                        i++
                    }
                    if(isBasic) (getAllScenes()[sceneIndex] as BasicAnimation).uuid ?: ""
                    else (getAllScenes()[sceneIndex] as SimpleScene).sceneId.toString() ?: ""
                }
            }
        } catch (ex: java.lang.ClassCastException){
            return ""
        }
    }

    /**
     * In favorites mode a BasicAnimation yields null through the safe cast. Otherwise the position
     * indexes sceneList, which holds only simple scenes, not getAllScenes().
     */
    fun getScene(position: Int, favorite: Boolean = false): RealmObject? =
        if (favorite) {
            favListLiveData.value?.get(position) as? SimpleScene
        } else {
            sceneList.value?.get(position)
        }

    /**
     * Converts a favorites position into its index in getAllScenes(), stopping at the first match,
     * because effectRenameButtonPressed indexes that list. The refresh here runs as soon as the
     * dialog is shown; the rename itself refreshes again on completion.
     */
    fun getSceneDetails(context: ServiceBoundActivity, position: Int, tab: CurrentTab){
        var isBasic = false
        when(tab){
            CurrentTab.ALL -> {
                if(getAllScenes()[position] is BasicAnimation) isBasic = true
                effectRenameButtonPressed(context, position, isBasic)
            }
            CurrentTab.FAVORITES -> {
                // find the favorite's index in the list of all scenes
                var i = 0
                var sceneIndex = 0
                val favScene = favListLiveData.value?.get(position)
                for(scene in getAllScenes().toList()){
                    if(scene is SimpleScene && favScene is SimpleScene && scene.sceneId == favScene.sceneId) {
                        sceneIndex = i
                        break
                    }
                    else if(scene is BasicAnimation && favScene is BasicAnimation && scene.uuid == favScene.uuid){
                        sceneIndex = i
                        isBasic = true
                        break
                    }
                    i++
                }
                effectRenameButtonPressed(context, sceneIndex, isBasic)
            }
        }
        refreshSimpleSceneList()
    }

    /**
     * position must index getAllScenes(), and an animation's name must be non-null because of the
     * !!.
     */
    private fun effectRenameButtonPressed(context: ServiceBoundActivity, position: Int, isBasic: Boolean) {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DashBoard", "rename_scene")
        val scene = getAllScenes()[position]
        val newNameDialog = TextInputDialog(
            context.getString(R.string.renameScene),
            if(isBasic) (scene as BasicAnimation).name!! else (scene as SimpleScene).name ?: "",
            object : TextInputDialog.OnCompletionListener {
                override fun onComplete(text: String): Boolean {
                    // The predicate strips leading and trailing characters up to and including
                    // space, so "  Sunset\t" becomes "Sunset".
                    val newName = text.trim { it <= ' ' }
                    Log.w("DashboardViewModel", "scene name: $newName")

                    // Animation names are checked for uniqueness without a device argument, while
                    // scene names are checked per device. A duplicate shows a toast and returns
                    // false before anything is saved.
                    if(isBasic){
                        if(!BasicAnimationDAO.isNameUnique(newName)){
                            Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
                            return false
                        }
                        (scene as BasicAnimation).uuid!!.let { BasicAnimationDAO.renameAndSave(it, newName) }
                    }
                    else {
                        if (!SimpleSceneDAO.isNameUnique(newName, deviceUUID)) {
                            Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
                            return false
                        }
                        (scene as SimpleScene).uuid?.let {
                            SimpleSceneDAO.renameAndSave(it, newName)
                            // Runs after a scene rename, so that group scenes built from it are
                            // updated as well.
                            getApplication<JalnerelApplication>().updateExistingGroupScenes()
                        }
                    }
                    refreshSimpleSceneList()
                    return true
                }

                override fun onCancel() {

                }
            })
        newNameDialog.show(context.supportFragmentManager, "DashboardViewModel")
    }

    /**
     * Sets the flag to true; nothing in this class resets it.
     */
    fun redrawFav() {
        redrawFav.value = true
    }

    /**
     * Picking a new name replaces the previous one, and picking the current name again clears it.
     * For example, {"A"} plus "B" gives {"B"}, and then "B" again gives {}. A null name leaves the
     * set unchanged.
     */
    fun toggleSelectOne(name: String?) {
        if(name != null) {
            if (selectedScenes.contains(name))
                selectedScenes.remove(name)
            else {
                selectedScenes.clear()
                selectedScenes.add(name)
            }
        }
    }

    /**
     * deleteScene posts DELETING and DELETED here; deleteBasicAnimation posts nothing.
     */
    val snackbarUpdates = MutableLiveData<SnackBarEvent>()

    fun setScroll(scrollOffset: Int) {
        onScrollChanged.value = scrollOffset
    }

}
