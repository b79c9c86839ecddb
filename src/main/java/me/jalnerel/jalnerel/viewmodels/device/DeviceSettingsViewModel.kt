/*
 * Holds the state of a device settings screen and passes user actions on to a delegate that
 * carries them out. The hosting view must assign mDelegate before it calls any forwarding method
 * or getBrightness. LiveData fields hold toggle states, calibration progress, the device name and
 * sync details for observers to watch. The init block gives several of them defaults, and
 * setAccessory decides from an Accessory which options to show.
 */
package me.jalnerel.jalnerel.viewmodels.device

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import me.jalnerel.jalnerel.models.Accessory

class DeviceSettingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Contract for the host that does the real work. Each forwarding method below calls exactly
     * one member, so a new action needs both a member here and a wrapper below.
     */
    interface DeviceSettingDelegate {
        fun setupOrientation()
        fun showConfigSelectionDialog(configTitle:String?,configCurrent : String?)
        fun toggleRetainOfOff(switchState : Boolean)
        fun toggleGlobalTouch(switchState: Boolean)
        fun toggleBrightnessSensor(switchState: Boolean)
        fun toggleTouch(switchState: Boolean)
        fun infoButtonPressed(title:String,message: String)
        fun changeMinMaxBrightness(min : Int,max : Int)
        fun getBrightness() : Int
        fun showCalibrationDialog()
        fun changeBrightnessSensorMode(newMode : String?)
        fun changeDeviceName(newName : String?)
        fun locateDevice()
        fun deleteDevice()
        fun initDeviceProvisioning()
        fun showBackUpPrompt(timeStamp : String)
        fun setDeviceSync(enabled : Boolean)
        fun setDeviceSceneTransition(enabled : Boolean)
        fun resetPanelCalibration()
    }

    /**
     * Because this is lateinit, reading it before the host assigns it throws
     * UninitializedPropertyAccessException, and every wrapper reads it.
     */
    lateinit var mDelegate : DeviceSettingDelegate
    var cloudCharacterstic: Long = 0L
    lateinit var serialNumber: String
    lateinit var hardWareNumber : String
    lateinit var firmWareNumber : String
    lateinit var modelNumber : String
    lateinit var defaultName : String
    var isCalibrating : Boolean = false
    var calibrationStep = MutableLiveData<Int>()
    var calibrationProgress = MutableLiveData<Int>()
    var didFirstCall = MutableLiveData<Boolean>()
    var didSceneTransitionCall = MutableLiveData<Boolean>()
    var sceneTransitionStatus = MutableLiveData<Boolean>()
    var globalTouchToggleState = MutableLiveData<Boolean>()
    var touchToggleState = MutableLiveData<Boolean>()
    var brightnessToggleState = MutableLiveData<Boolean>()
    var brightnessMode = MutableLiveData<Int>()
    var minBrightness: Int = 0
    /**
     * These are plain fields, not LiveData, so a change to the 0 and 1 defaults is not pushed to
     * observers.
     */
    var maxBrightness: Int = 1
    var deviceName = MutableLiveData<String>()
    var lastSync = MutableLiveData<Long>()
    var deviceBackUpToggle = MutableLiveData<Boolean>()
    var isProvisioned = MutableLiveData<Boolean>()
    var canRestoreFromBackup = MutableLiveData<Boolean>()
    var shouldShowIdentify: Boolean = true
    var shouldShowBackup: Boolean = true
    var isCalibrated: Boolean = false
    var deviceAvailable : Boolean = false
    /**
     * Starts as true from its constructor, unlike most other LiveData fields, which start empty or
     * are set in init. setAccessory overwrites it.
     */
    var isThreadEnabled : MutableLiveData<Boolean> = MutableLiveData(true)
    var deviceUuid : String? = null
    val loading = MutableLiveData<Boolean>()

    /**
     * postValue can be called from a background thread and reaches observers later on the main
     * thread. If several posts come before that, only the last is delivered.
     */
    fun setLoading(isLoading: Boolean) {
        loading.postValue(isLoading)
    }

    /**
     * Reads the value straight from the delegate each time; this model keeps no copy of it.
     */
    fun getBrightness() : Int {
        return mDelegate.getBrightness()
    }

    /**
     * setValue must run on the main thread. Fields not set here, such as deviceName and
     * brightnessMode, stay null until something assigns them.
     */
    init {
        calibrationStep.value = CALIBRATION_NOT_START
        didFirstCall.value = false
        touchToggleState.value = false
        globalTouchToggleState.value = true
        brightnessToggleState.value = false
    }

    /**
     * Values stored in calibrationStep, which starts at CALIBRATION_NOT_START.
     */
    companion object {
        const val CALIBRATION_NOT_START = 0
        const val CALIBRATION_START = 1
        const val CALIBRATION_FINISHED = 2
        const val CALIBRATION_STOPPED = 3
    }

    fun showConfigSelectionDialog(option: String?, value: String?){
        mDelegate.showConfigSelectionDialog(option,value)
    }

    fun setupOrientation(){
        return mDelegate.setupOrientation()
    }

    fun toggleRetainPowerOff(state: Boolean) {
        mDelegate.toggleRetainOfOff(state)
    }

    fun toggleTouch(state : Boolean) {
        mDelegate.toggleTouch(state)
    }

    fun toggleGlobalTouch(state: Boolean) {
        mDelegate.toggleGlobalTouch(state)
    }

    fun toggleBrightnessSensor(state: Boolean) {
        mDelegate.toggleBrightnessSensor(state)
    }

    fun infoButtonPressed(title: String, infoText: String) {
        mDelegate.infoButtonPressed(title,infoText)
    }

    fun changeMinMaxBrightness(min: Int,max : Int) {
        mDelegate.changeMinMaxBrightness(min,max)
    }

    fun showCalibrationDialog() {
        mDelegate.showCalibrationDialog()
    }

    fun changeBrightnessSensorMode(mode : String?) {
        mDelegate.changeBrightnessSensorMode(mode)
    }

    /**
     * Sends the current deviceName value, which is null if nothing has set it yet.
     */
    fun changeDeviceName() {
        mDelegate.changeDeviceName(deviceName.value)
    }

    fun locateDevice() {
        mDelegate.locateDevice()
    }

    fun deleteDevice() {
        mDelegate.deleteDevice()
    }

    fun initDeviceProvisioning() {
        mDelegate.initDeviceProvisioning()
    }

    fun showBackUpPrompt(date: String) {
        mDelegate.showBackUpPrompt(date)
    }

    fun setDeviceSync(enabled: Boolean) {
        mDelegate.setDeviceSync(enabled)
    }

    fun setDeviceSceneTransition(enabled: Boolean) {
        mDelegate.setDeviceSceneTransition(enabled)
    }

    fun resetPanelCalibrationToDefault() {
        mDelegate.resetPanelCalibration()
    }

    /**
     * When isEssentials is true, both the identify and backup options are hidden together.
     * isThreadEnabled becomes true only when rhythmLegacyMode equals 2, so a mode of 1 gives
     * false. It uses setValue, so this must be called on the main thread.
     */
    fun setAccessory(accessory: Accessory) {
        shouldShowIdentify = !accessory.isEssentials
        shouldShowBackup = !accessory.isEssentials
        isThreadEnabled.value = accessory.rhythmLegacyMode == 2
    }
}
