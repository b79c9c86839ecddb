/*
 * Holds the editing state for a scene creator screen and sends previews, brightness, orientation
 * and saves to one accessory through WriteCommands, with reads through ReadCommands. A caller
 * assigns writeController and readController, then calls initializeAurora to load the accessory
 * from Realm and initializeAnimation to load the animation being edited. Most other methods use
 * these lateinit fields and throw if they run before those steps. Palette, static-versus-motion
 * and overlay state live in LiveData, and two MediatorLiveData combine them into currentPalette
 * and showOverlayCard. Each preview clears queued writes before sending, and saveAnimation
 * detaches Realm-managed objects and reports its outcome as a SAVE_* code on saveProgress.
 */
package me.jalnerel.jalnerel.scenecreator.viewmodels

import android.app.Application
import android.util.Base64
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import io.realm.Realm
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.RealmLiveData
import me.jalnerel.jalnerel.RealmLiveObject
import me.jalnerel.jalnerel.asLiveData
import me.jalnerel.jalnerel.homekitclient.networking.ReadCommands
import me.jalnerel.jalnerel.homekitclient.networking.WriteCommands
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.Plugin
import me.jalnerel.jalnerel.models.PluginSetting
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.StandardCharsets

class SceneEditViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Opened when the view model is built and closed in onCleared. Managed objects read from it,
     * such as the characteristics and animations wrappers, belong to this instance.
     */
    private val realm = Realm.getDefaultInstance()

    /**
     * setModeStatic, displayOverlay and sendDisplayCommand return early while this is unassigned.
     * saveAnimation, cancelChanges and the brightness and orientation writers use it directly, so
     * it must be set before they run.
     */
    lateinit var writeController: WriteCommands
    lateinit var readController: ReadCommands
    /**
     * initializeAurora first holds the managed Realm object here and then replaces it with an
     * unmanaged copy.
     */
    lateinit var accessory: Accessory
    lateinit var animations: RealmLiveData<Animation>
    lateinit var brightnessCharacteristic: RealmLiveObject<Characteristic>
    lateinit var layoutCharacteristic: RealmLiveObject<Characteristic>
    var isInTutorial = false
    var isNewEffect = false
    var isLoadingAnimation = false
    var tutorialStep = 0
    var tutorialObjective = 0
    /**
     * Stays null until initializeAnimation copies the animation's plugin into it. pluginChosen
     * does not change it.
     */
    val currentPlugin = MutableLiveData<Plugin?>()
    private val _pluginFilterState = MutableLiveData<PluginFilterState>()
    val pluginFilterState: LiveData<PluginFilterState> = _pluginFilterState
    var isDisplayingColorTutorial = false
    var isDisplayingSceneCreatorTutorial = false
    var isEditFromPaint = false
    var paletteSelected = MutableLiveData<Boolean>()
    var paletteAction = MutableLiveData<Int>()
    var isEditingMotionDetail = false
    val isEditingStatic = MutableLiveData<Boolean>()
    /**
     * Within this class only the success callback of saveAnimation assigns it. cancelChanges reads
     * it.
     */
    var animationName = ""
    /**
     * While true, the static preview in setModeStatic sends staticAnimationData instead of
     * currentAnimationData. The first setModeStatic or displayOverlay call clears it.
     */
    private var firstTimeStatic = true
    val paintPalette: MutableLiveData<Palette> = MutableLiveData<Palette>()
    val motionPalette: MutableLiveData<Palette> = MutableLiveData<Palette>()
    /**
     * Mirrors paintPalette while isEditingStatic is true and motionPalette while it is false,
     * through the sources added in init.
     */
    val currentPalette: MediatorLiveData<Palette> = MediatorLiveData<Palette>()
    val canBackgroundMotionBeDisplayed = MutableLiveData<Boolean>()
    val isFirstMotionSelected = MutableLiveData<Boolean>()
    /**
     * True only when canBackgroundMotionBeDisplayed and isFirstMotionSelected are both true.
     */
    val showOverlayCard: MediatorLiveData<Boolean> = MediatorLiveData<Boolean>()
    val isDisplayOverlay = MutableLiveData<Boolean>()
    var showSeizureWarning = true
    var seizureWarningDismissed = false
    /**
     * The three lists below are filled by reloadPlugins. getSortedPluginList filters only
     * basePluginList.
     */
    var colorPluginList: List<Plugin> = emptyList()
    var rhythmPluginList: List<Plugin> = emptyList()
    var basePluginList: List<Plugin> = emptyList()
    val panelLayoutString = MutableLiveData<String>()
    /**
     * Receives the SAVE_* codes from saveAnimation.
     */
    val saveProgress = MutableLiveData<Int>()
    var tutorialAction = MutableLiveData<Int>()
    var tutorialObjectiveCompleted = MutableLiveData<Boolean>()

    lateinit var currentEditingAnimation: Animation

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }

    init {
        // initialize plugin state
        currentPlugin.value = null

        // initialize filter
        _pluginFilterState.value = PluginFilterState(
            colorFilterOn = false, rhythmFilterOn = false, interactiveFilterOn = false
        )

        // initialize properties related to edit state
        paletteSelected.value = false
        // Set before the sources are added, so once currentPalette is observed it starts from
        // motionPalette.
        isEditingStatic.value = false
        // A palette change passes through only when it matches the current mode. For example,
        // updating motionPalette while isEditingStatic is true leaves currentPalette on
        // paintPalette.
        currentPalette.addSource(paintPalette) {
            if (isEditingStatic.value == true) {
                currentPalette.value = paintPalette.value
            }
        }
        currentPalette.addSource(motionPalette) {
            if (isEditingStatic.value == false) {
                currentPalette.value = motionPalette.value
            }
        }
        // Switching mode copies the chosen palette's current value, which is null if that palette
        // was never set.
        currentPalette.addSource(isEditingStatic) {
            if (isEditingStatic.value == false) {
                currentPalette.value = motionPalette.value
            } else if (isEditingStatic.value == true) {
                currentPalette.value = paintPalette.value
            }
        }
        canBackgroundMotionBeDisplayed.value = false
        isFirstMotionSelected.value = false
        // Each source combines its own new value with the other flag's current value. So the card
        // follows whichever flag changes last: with canBackgroundMotionBeDisplayed already true,
        // setting isFirstMotionSelected to true makes it true.
        showOverlayCard.addSource(canBackgroundMotionBeDisplayed) {
            showOverlayCard.value = it == true && isFirstMotionSelected.value == true
        }
        showOverlayCard.addSource(isFirstMotionSelected) {
            showOverlayCard.value = it == true && canBackgroundMotionBeDisplayed.value == true
        }
        isDisplayOverlay.value = false

    }

    /**
     * Needs accessory to be assigned. The version check goes only to the color list. All three
     * lists get the same flag, which is false for an accessory that is none of Canvas, ULP or
     * Elements.
     */
    fun reloadPlugins() {
        val is10 = accessory.latestSupportedAnimationVersion() == "1.0"
        val isElementsOrNewerPanel =
            (accessory.isCanvas || accessory.isULP || accessory.isElements)
        colorPluginList = Plugin.getColorPluginCopy(is10, isElementsOrNewerPanel)
        rhythmPluginList =
            Plugin.getRhythmPluginCopy(accessory.isCanvas || accessory.isULP || accessory.isElements)
        basePluginList =
            Plugin.getPluginCopy(accessory.isCanvas || accessory.isULP || accessory.isElements)
    }

    /**
     * Looks up the first accessory with this uuid that is not deleted. If none exists it returns
     * false and leaves every lateinit field unset.
     */
    fun initializeAurora(uuid: String?): Boolean {
        val accessoryInRealm =
            realm.where(Accessory::class.java).equalTo("uuid", uuid).equalTo("deleted", false).findFirst()
        if (null != accessoryInRealm) {
            accessory = accessoryInRealm

            Log.e(TAG, "initialized scene edit ${accessory.accessoryType}")

            // Elements, ULP and Lines always allow background motion. Canvas compares its firmware
            // against 1.5.0, and every other type compares against 3.2.0, through
            // Helpers.versionGreaterThanOrEqualTo.
            canBackgroundMotionBeDisplayed.value = (accessory.isElements || accessory.isULP
                    || accessory.isLines
                    || if (accessory.isCanvas) Helpers.versionGreaterThanOrEqualTo(
                accessory.getFirmwareVersion(), "1.5.0"
            ) else Helpers.versionGreaterThanOrEqualTo(
                accessory.getFirmwareVersion(), "3.2.0"
            ))

            // The non-null assertions throw if the accessory lacks either characteristic. These
            // wrappers are built from managed objects before the copy below, so they stay tied to
            // this Realm.
            brightnessCharacteristic = accessory.getCharacteristic("43", "8")!!.asLiveData()
            layoutCharacteristic = accessory.getCharacteristic(
                "A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD"
            )!!.asLiveData()

            animations = AnimationDAO.getBackgroundMotionForDevice(realm, accessory.uuid!!).asLiveData()

            // Done last, because characteristics taken from the unmanaged copy would no longer be
            // Realm-managed.
            accessory = realm.copyFromRealm(accessory)
            return true
        }
        return false
    }

    /**
     * Returns false and changes nothing when the DAO finds no animation. Otherwise exactly one
     * filter is toggled: interactive takes precedence over rhythm, and anything else gets color.
     * From the all-off start state the matching filter turns on, but a second call would turn it
     * off again.
     */
    fun initializeAnimation(uuid: String?): Boolean {
        val animation = AnimationDAO.getAnimationCopyFromUUID(uuid)
        if (null != animation) {
            currentEditingAnimation = animation
            currentPlugin.value = currentEditingAnimation.plugin
            isFirstMotionSelected.value = true
            if (currentEditingAnimation.getIsInteractive()) {
                toggleInteractiveFilter()
            } else if (currentPlugin.value?.isRhythm() == true) {
                toggleRhythmFilter()
            } else {
                toggleColorFilter()
            }
            return true
        }
        return false
    }

    /**
     * Both reads pass null callbacks, so results are not returned here.
     */
    fun updateStateFromAccessory() {
        if (accessory.isValid) {
            readController.readOrientation(accessory, null)
            readController.readBrightness(accessory, null)
        }
    }

    /**
     * An Aurora value is base64 of a JSON object whose layoutData string is published. Canvas,
     * Elements, ULP and Lines values are published unchanged, and other types publish nothing.
     */
    fun updateUI(characteristic: Characteristic?) {
        Log.d(TAG, "Updating UI!!")
        if (characteristic != null && characteristic.stringValue != null &&
            characteristic.stringValue!!.isNotEmpty()) {

            val jsonStr = characteristic.stringValue!!
            try {
                if (accessory.isAurora) {
                    // Base64.decode throws IllegalArgumentException on malformed input, which the
                    // JSONException handler below does not catch.
                    val jsonStringLayout = String(Base64.decode(jsonStr, Base64.DEFAULT), StandardCharsets.US_ASCII)
                    Log.d(TAG, "Layout string: $jsonStringLayout")

                    panelLayoutString.value = JSONObject(jsonStringLayout).getString("layoutData")
                } else if (accessory.isCanvas || accessory.isElements || accessory.isULP
                    || accessory.isLines) {
                    panelLayoutString.value = jsonStr
                }
            } catch (e: JSONException) {
                // On bad JSON, panelLayoutString keeps its previous value.
                Log.d(TAG, "Could not load panel JSON: " + e.message)
            }
        } else if (characteristic == null) {
            Log.d(TAG, "Characteristic null")
        } else {
            Log.d(TAG, "Characteristic value null")
        }
    }

    fun brightnessSliderValueChanged(value: Int) {
        // The analytics event is sent on every call, even when the write below is skipped.
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("SCENE_CREATOR", "brightness_changed")
        if (accessory.canBeConnected()) {
            Log.d(TAG, "Brightness bar updating view")
            Log.d(TAG, "Brightness bar:$value%")
            Log.d(TAG, "Writing universal brightness")
            writeController.writeBrightness(accessory, value, null)
        }
    }

    fun updateOrientation(value: Float) {
        writeController.writeOrientation(accessory, value, null)
    }

    /**
     * Does nothing until writeController is assigned and paintPalette has a value. With an overlay
     * shown, or with pushToAurora false, it previews the overlay with currentAnimationData.
     * Otherwise it previews a static scene: the first such call sends staticAnimationData and
     * later calls send currentAnimationData. Either way currentAnimationData is stored on the
     * animation.
     */
    fun setModeStatic(pushToAurora: Boolean, staticAnimationData: String, currentAnimationData: String) {
        if (this::writeController.isInitialized && null != paintPalette.value) {
            if (isDisplayOverlay.value == true || !pushToAurora) {
                writeController.clearQueuedWrites()
                val palette = paintPalette.value ?: return
                writeController.writePreviewOverlayAnimation(
                    accessory, currentAnimationData, palette, null, null
                )
            } else {
                writeController.clearQueuedWrites()
                val palette = paintPalette.value!!
                writeController.writePreviewStaticAnimation(
                    accessory, palette, if (firstTimeStatic) staticAnimationData else currentAnimationData, null
                )
            }
            currentEditingAnimation.animationData = currentAnimationData
            firstTimeStatic = false
        }
    }

    fun displayOverlay(animData: String) {
        if (!this::writeController.isInitialized) return
        writeController.clearQueuedWrites()
        currentEditingAnimation.animationData = animData
        firstTimeStatic = false
        writeController.writePreviewAnimation(accessory, currentEditingAnimation, null, null)
    }

    /**
     * Passes the same string as both arguments, so the first-time choice in setModeStatic makes no
     * difference here.
     */
    fun updateStaticBrightness(animData: String?) {
        if (null != animData) {
            setModeStatic(true, animData, animData)
        }
    }

    /**
     * Needs writeController, accessory and currentEditingAnimation to be assigned.
     */
    fun saveAnimation(text: String) {
        writeController.clearQueuedWrites()
        // This trims ASCII control characters and spaces, as String.trim in Java does, so "\tMy
        // Scene " becomes "My Scene". animationName is later set from the trimmed name.
        val trimmedName = text.trim { it <= ' ' }
        currentEditingAnimation.name = trimmedName
        currentEditingAnimation.secondaryPalette = paintPalette.value
        // With an overlay, the primary palette is left as it was and only secondaryPalette carries
        // the paint palette. Without one, editing static forces the STATIC type, and the type then
        // picks the paint or the motion palette.
        currentEditingAnimation.hasOverlay = isDisplayOverlay.value ?: false
        if (!currentEditingAnimation.hasOverlay) {
            if (isEditingStatic.value == true) {
                currentEditingAnimation.setAnimationType(Constants.ANIMATION_TYPE.STATIC)
            }
            if (currentEditingAnimation.getAnimationType() == Constants.ANIMATION_TYPE.STATIC) currentEditingAnimation.palette =
                paintPalette.value else currentEditingAnimation.palette = motionPalette.value
        }
        val secondaryPalette = currentEditingAnimation.secondaryPalette
        // copyFromRealm rejects unmanaged objects, so only managed palettes are copied. That
        // leaves the animation holding detached palettes.
        if (secondaryPalette != null && secondaryPalette.isManaged) {
            currentEditingAnimation.secondaryPalette = realm.copyFromRealm(
                secondaryPalette
            )
        }
        val palette = currentEditingAnimation.palette
        if (palette != null && palette.isManaged) {
            currentEditingAnimation.palette = realm.copyFromRealm(
                palette
            )
        }
        if (Helpers.canShowLatestColorAnimation()) {
            currentEditingAnimation.version = "2.0"
        } else {
            currentEditingAnimation.version = "1.0"
        }
        val animationRealm: Animation
        // A managed animation is copied out of Realm before it is written. An unmanaged one is
        // passed as it is.
        animationRealm = if (currentEditingAnimation.isManaged) {
            realm.copyFromRealm(currentEditingAnimation)
        } else currentEditingAnimation
        // Success records the trimmed name, which allows cancelChanges, and posts SAVE_FINISHED.
        // Failures map as follows: no Wi-Fi shows a toast and posts SAVE_ERR, out of memory posts
        // SAVE_OOM, and an invalid value posts SAVE_ERR. Any other reason counts as finished when
        // MQTT is connected; otherwise it shows a toast and posts SAVE_ERR.
        writeController.writeSaveAnimation(accessory, animationRealm, {
            animationName = trimmedName
            saveProgress.value = SAVE_FINISHED
        }) { failure ->
            when (failure) {
                Constants.FAILURE_REASON.WIFI_UNAVAILABLE -> {
                    Helpers.sendWifiUnavailableToast()
                    saveProgress.value = SAVE_ERR
                }
                Constants.FAILURE_REASON.OUT_OF_MEMORY -> saveProgress.value = SAVE_OOM
                Constants.FAILURE_REASON.INVALID_VALUE -> {
                    saveProgress.value = SAVE_ERR
                }
                else -> if (accessory.isMQTTConnected) {
                    saveProgress.value = SAVE_FINISHED
                } else {
                    Helpers.sendDeviceNotReachableToast()
                    saveProgress.value = SAVE_ERR
                }
            }
        }
    }

    fun cancelChanges() {
        // Sends nothing until a save of a new effect has succeeded and set animationName.
        if (animationName.isNotBlank() && isNewEffect) {
            writeController.writeAnimation(accessory, animationName, null)
        }
    }

    fun sendDisplayCommand() {
        if (!this::writeController.isInitialized) return
        writeController.clearQueuedWrites()
        // With the overlay shown, only the base animation is previewed. Otherwise the whole
        // animation is previewed.
        if (isDisplayOverlay.value == true) {
            writeController.writePreviewBaseAnimation(accessory, currentEditingAnimation, null, null)
        } else {
            writeController.writePreviewAnimation(accessory, currentEditingAnimation, null, null)
        }
    }

    fun isAtSeizureSafeSpeed(pluginSetting: PluginSetting, plugin: Plugin?): Boolean {
        // For example, an intValue of 5 returns false and 6 returns true.
        return pluginSetting.intValue > 5
    }

    /**
     * Ignored unless the plugin is non-null and the user picked it. Settings are merged only when
     * the animation has a uuid, and the new choice is then previewed at once.
     */
    fun pluginChosen(plugin: Plugin?, initiatedByUser: Boolean) {
        if (null != plugin && initiatedByUser) {
            isFirstMotionSelected.value = true
            currentEditingAnimation.pluginType = plugin.type
            currentEditingAnimation.pluginUuid = plugin.uuid
            currentEditingAnimation.setAnimationType(Constants.ANIMATION_TYPE.PLUGIN)
            if (null != currentEditingAnimation.uuid) {
                currentEditingAnimation.pluginSettings = plugin.getUpdatedPluginSettings(
                    currentEditingAnimation.uuid!!, currentEditingAnimation.pluginSettings
                )
            }
            sendDisplayCommand()
        }
    }

    /**
     * A null setting or a null settings list is a no-op. Only the first setting with the same name
     * is overwritten, and first throws NoSuchElementException if no setting has that name. No
     * preview is sent.
     */
    fun updatePluginSetting(newSetting: PluginSetting?) {
        if (null != newSetting) {
            val settings = currentEditingAnimation.pluginSettings
            if (null == settings) return
            settings.first { m -> m.name == newSetting.name }.apply {
                boolValue = newSetting.boolValue
                doubleValue = newSetting.doubleValue
                suggestedType = newSetting.suggestedType
                intValue = newSetting.intValue
                stringValue = newSetting.stringValue
                uuid = newSetting.uuid
            }

        }
    }

    fun updateLayout() {
        Log.d(TAG, "Loading layout!!")

        // The decoded text is only logged. panelLayoutString is filled by updateUI.
        readController.readLayoutData(accessory, { characteristic ->
            if(null != characteristic) {
                Log.d(
                    TAG,
                    "Layout string: " + characteristic.stringValue
                )
                val jsonStringLayout = String(
                    Base64.decode(
                        characteristic.stringValue,
                        Base64.DEFAULT
                    ), StandardCharsets.US_ASCII
                )
                Log.d(TAG, "GOT LAYOUT STRING: $jsonStringLayout")
            }
        }, null)
    }

    fun getSortedPluginList(): List<Plugin> {
        // Non-null because init sets the filter state. The toggles keep at most one flag on. Color
        // keeps non-game color plugins, rhythm keeps non-game rhythm plugins, interactive keeps
        // only game plugins, and with no flag on the whole list is returned in its original order.
        val filterState = _pluginFilterState.value!!
        return basePluginList
            .filter { if (filterState.colorFilterOn) it.isColor && it.features?.contains(Effect.EffectFeature.GAME.toString()) != true else true}
            .filter { if (filterState.rhythmFilterOn) it.isRhythm() && it.features?.contains(Effect.EffectFeature.GAME.toString()) != true else true}
            .filter { if (filterState.interactiveFilterOn) it.features?.contains(Effect.EffectFeature.GAME.toString()) == true else true}
    }

    /**
     * Immutable, so the toggles replace the whole object and observers of pluginFilterState get a
     * new value.
     */
    data class PluginFilterState(
        val colorFilterOn: Boolean = false,
        val rhythmFilterOn: Boolean = false,
        val interactiveFilterOn: Boolean = false,
    )

    fun stepThroughSceneCreatorTutorial() {
        /**
         * This method and the next two post TUTORIAL_* codes to tutorialAction. Each assignment
         * notifies observers, even when it repeats the last code.
         */
        tutorialAction.value = TUTORIAL_STEP_THROUGH
    }

    fun showUnavailableToast() {
        tutorialAction.value = TUTORIAL_OPTION_UNAVAILABLE
    }

    fun tutorialObjectiveCompleted() {
        tutorialAction.value = TUTORIAL_OBJECTIVE_COMPLETED
    }

    fun sceneCreatorTutorialObjectiveCompleted() {
        tutorialObjectiveCompleted.value = true
    }

    /**
     * This and the next two toggles flip their own flag and clear the other two. For example, with
     * color on, toggleRhythmFilter leaves only rhythm on.
     */
    fun toggleColorFilter() {
        _pluginFilterState.value?.let { currentState ->
            _pluginFilterState.value = PluginFilterState(
                colorFilterOn = !currentState.colorFilterOn,
                rhythmFilterOn = false,
                interactiveFilterOn = false
            )
        }
    }

    fun toggleRhythmFilter() {
        _pluginFilterState.value?.let { currentState ->
            _pluginFilterState.value = PluginFilterState(
                colorFilterOn = false,
                rhythmFilterOn = !currentState.rhythmFilterOn,
                interactiveFilterOn = false
            )
        }
    }

    fun toggleInteractiveFilter() {
        _pluginFilterState.value?.let { currentState ->
            _pluginFilterState.value = PluginFilterState(
                colorFilterOn = false,
                rhythmFilterOn = false,
                interactiveFilterOn = !currentState.interactiveFilterOn
            )
        }
    }

    companion object {
        const val TAG = "SceneEditVM"

        /**
         * The SAVE_* codes are the values posted to saveProgress.
         */
        const val SAVE_START = 0
        const val SAVE_FINISHED = 1
        const val SAVE_ERR = -1
        const val SAVE_OOM = -2

        const val NEW_PALETTE = 0
        const val SWAP_PALETTE = 1
        const val EDIT_PALETTE = 2

        /**
         * The TUTORIAL_* codes are the values posted to tutorialAction.
         */
        const val TUTORIAL_STEP_THROUGH = 1
        const val TUTORIAL_OPTION_UNAVAILABLE = 2
        const val TUTORIAL_OBJECTIVE_COMPLETED = 3
    }

}
