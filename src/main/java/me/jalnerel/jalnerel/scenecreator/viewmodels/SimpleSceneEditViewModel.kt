/*
 * Holds the editing state for one simple scene on one accessory and drives the device while the
 * user edits it. The screen calls initializeAccessory and initializeScene first and must assign
 * readController and writeController, because the lateinit fields are read by the brightness, save
 * and preview methods. Edits change currentEditingScene and are previewed through
 * sendDisplayCommand. saveScene stores the scene through SimpleSceneDAO, then writes it to the
 * accessory and reports the outcome on saveProgress. Button and tutorial events reach the view as
 * integer codes on paletteAction and tutorialAction, and the Realm opened at construction is
 * closed in onCleared.
 */
package me.jalnerel.jalnerel.scenecreator.viewmodels

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import io.realm.Realm

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.RealmLiveData
import me.jalnerel.jalnerel.RealmLiveObject
import me.jalnerel.jalnerel.asLiveData
import me.jalnerel.jalnerel.customui.TutorialView
import me.jalnerel.jalnerel.homekitclient.networking.ReadCommands
import me.jalnerel.jalnerel.homekitclient.networking.WriteCommands
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.EffectType
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.scenecreator.models.Effect

class SimpleSceneEditViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One Realm serves every query and copy in this view model; onCleared closes it, so managed
     * objects taken from it must not be used after that.
     */
    private val realm: Realm = Realm.getDefaultInstance()
    lateinit var accessory: Accessory
    lateinit var readController: ReadCommands
    lateinit var writeController: WriteCommands

    var paletteSelected = MutableLiveData<Boolean>().apply { value = false }
    lateinit var brightnessCharacteristic: RealmLiveObject<Characteristic>
    var paletteAction = MutableLiveData<Int>()
    lateinit var scene: RealmLiveData<SimpleScene>
    /**
     * Stays empty until a save succeeds; cancelChanges writes only when it is not blank.
     */
    var sceneName = ""
    var maxSceneAlert = MutableLiveData(false)
    val palette = MutableLiveData<Palette>()

    lateinit var currentEditingScene: SimpleScene

    val isFirstMotionSelected = MutableLiveData<Boolean>().apply { value = false }
    /**
     * Set by the caller; when true, saveScene applies the scene limit and cancelChanges may write
     * an animation.
     */
    var isNewEffect = false
    var seizureWarningDismissed = false
    var showSeizureWarning = true
    val panelLayoutString = MutableLiveData<String>()
    val saveProgress = MutableLiveData<Int>()

    var isEditingMotionDetail = false

    var tutorialAction = MutableLiveData<Int>()

    var tutorialObjectiveCompleted = MutableLiveData<Boolean>()

    var isInTutorial = false
    var isDisplayingColorTutorial = false
    var isDisplayingSceneCreatorTutorial = false
    var tutorialStep = 0
    var tutorialObjective = 0
    var tutorialView: TutorialView? = null

    fun initializeAccessory(uuid: String): Boolean {
        val res = realm.where(Accessory::class.java).equalTo("uuid", uuid).equalTo("deleted",false).findFirst()
        res?.let{
            accessory = res
            Log.e(TAG, "initialized scene edit " + accessory.accessoryType)
            // The characteristic is read from the managed result before accessory is replaced by
            // an unmanaged copy, so brightnessCharacteristic is backed by a managed object; the !!
            // throws if the accessory has no such characteristic.
            val brightCh = accessory.getCharacteristic("43", "8")!!
            brightnessCharacteristic = brightCh.asLiveData<Characteristic>()
            accessory = realm.copyFromRealm(res)
            return true
        }
        return false
    }

    fun initializeScene(uuid: String): Boolean{
        val copy = SimpleSceneDAO.getSimpleSceneCopyFromUUID(uuid)
            copy?.let{
                // When no scene matches, false is returned and currentEditingScene stays unset, so
                // methods that read it must not be called.
                currentEditingScene = copy
                isFirstMotionSelected.value = true
                return true
            }
        return false
    }

    fun updateStateFromAccessory() {
        if (accessory.isValid) {
            readController.readBrightness(accessory, null)
        }
    }

    fun brightnessSliderValueChanged(progress: Int) {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("SIMPLE_SCENE_CREATOR", "brightness_changed")
        if (accessory.canBeConnected()) {
            Log.d(TAG, "Brightness bar updating view")
            Log.d(TAG, "Brightness bar:$progress%")
            Log.d(TAG, "Writing universal brightness")
            writeController.writeBrightness(accessory, progress, null)
        }
    }

    fun saveScene(text: String) {
        writeController.clearQueuedWrites()
        // Trimming every char up to ' ' strips spaces and control characters at both ends, so "
        // Sunset\n" becomes "Sunset".
        currentEditingScene.name = text.trim { it <= ' ' }
        currentEditingScene.palette = palette.value
        val pal = currentEditingScene.palette
        if(pal!=null){
            // A managed palette is detached so the scene handed to the DAO holds an unmanaged
            // palette.
            if (pal.isManaged()) {
                currentEditingScene.palette = realm.copyFromRealm(pal)
            }
        }
        val scenes = SimpleSceneDAO.getAllSimpleScenesCopy(accessory.uuid!!)
        // The scene limit only blocks adding a new scene, not editing an existing one
        if (scenes.size>11 && isNewEffect) {
            // With 12 or more saved scenes a new scene is refused and the alert raised; with 11 it
            // is still saved.
            maxSceneAlert.value = true
        }
        else {
            SimpleSceneDAO.saveNewScene(currentEditingScene)
            val application = getApplication<Application>() as JalnerelApplication
            application.updateExistingGroupScenes()
            // On success sceneName takes the trimmed name and saveProgress becomes SAVE_FINISHED;
            // on failure a toast is shown and saveProgress becomes SAVE_ERR.
            writeController.writeSimpleScene(accessory, if (currentEditingScene.isManaged) realm.copyFromRealm(currentEditingScene) else currentEditingScene,
                {
                    sceneName = text.trim { it <= ' ' }
                    saveProgress.value = SAVE_FINISHED
                },
                {
                    Helpers.sendDeviceNotReachableToast()
                    saveProgress.value = SAVE_ERR
                })
        }
    }

    fun cancelChanges() {
        // sceneName is only set by a successful save, so this writes only after a new scene has
        // been saved at least once.
        if (sceneName.isNotBlank() && isNewEffect) {
            writeController.writeAnimation(accessory, sceneName, null)
        }
    }


    fun sendDisplayCommand() {
        // The write controller may not have been set yet
        if (!::writeController.isInitialized) {
            return
        }
        // Queued writes are dropped before the preview so only the current scene is sent.
        writeController.clearQueuedWrites()
        writeController.displaySimpleScene(accessory, currentEditingScene, null, null)
    }

    fun isAtSeizureSafeSpeed(effect: Effect): Boolean {
        // Only a transition time above 5 counts; exactly 5 returns false.
        return effect.transitionTime > 5
    }

    fun effectChosen(plugin: EffectType?, change: Boolean) {
        // A null effect type is ignored, and a non-null one changes the scene and preview only
        // when change is true.
        if(plugin == null) return
        if (change) {
            isFirstMotionSelected.value = true
            currentEditingScene.effectType = plugin.toString()
            sendDisplayCommand()
        }
    }

    fun swapPaletteButtonPressed() {
        // Only signals the view; NEW_PALETTE is never posted by this class.
        paletteAction.value = SWAP_PALETTE
    }

    fun editPaletteButtonPressed() {
        paletteAction.value = EDIT_PALETTE
    }

    fun stepThroughSceneCreatorTutorial() {
        tutorialAction.value = TUTORIAL_STEP_THROUGH
    }

    fun showUnavailableToast() {
        tutorialAction.value = TUTORIAL_OPTION_UNAVAILABLE
    }

    fun tutorialObjectiveCompleted() {
        // Posts a code on tutorialAction, unlike the method below, which sets the separate
        // tutorialObjectiveCompleted flag.
        tutorialAction.value = TUTORIAL_OBJECTIVE_COMPLETED
    }

    fun sceneCreatorTutorialObjectiveCompleted(){
        tutorialObjectiveCompleted.value = true
    }

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }

    /**
     * Palette and tutorial codes share values, such as SWAP_PALETTE and TUTORIAL_STEP_THROUGH both
     * being 1, so each code means something only on its own LiveData; of the save codes, this
     * class posts only SAVE_FINISHED and SAVE_ERR.
     */
    companion object {
        const val NEW_PALETTE = 0
        const val SWAP_PALETTE = 1
        const val EDIT_PALETTE = 2
        const val TAG = "SimpleSceneEditVM"
        const val TUTORIAL_STEP_THROUGH = 1
        const val TUTORIAL_OPTION_UNAVAILABLE = 2
        const val TUTORIAL_OBJECTIVE_COMPLETED = 3

        const val SAVE_OOM = -2
        const val SAVE_ERR = -1
        const val SAVE_START = 0
        const val SAVE_FINISHED = 1
    }
}
