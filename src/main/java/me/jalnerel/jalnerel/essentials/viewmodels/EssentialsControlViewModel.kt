/*
 * Holds the state of an accessory's essentials control screen and forwards user changes to the
 * device. init must run first: it stores the accessory, attaches Realm change listeners so on/off
 * and brightness updates flow into the LiveData fields, and seeds them with the current values.
 * Setters update LiveData at once and, when sendToDevice is true, launch coroutine writes through
 * writeController, skipping a new launch while the previous job is still running. onCleared
 * detaches the listeners and drops the controller.
 */
package me.jalnerel.jalnerel.essentials.viewmodels

import android.app.Application
import android.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import io.realm.RealmChangeListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.RealmLiveObject
import me.jalnerel.jalnerel.asLiveData
import me.jalnerel.jalnerel.homekitclient.networking.WriteCommands
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

class EssentialsControlViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val TAG = "EssentialsControlViewModel"
    }

    /**
     * Set only by init; any method reading it earlier throws.
     */
    lateinit var accessory: Accessory
    /**
     * When null, every write is skipped, because each call site uses a safe call.
     */
    var writeController: WriteCommands? = null
    val onOffLiveData = MutableLiveData<Boolean>(false)
    val brightnessLiveData = MutableLiveData<Int>(100)
    var updateHSV: Boolean = true
    lateinit var circadianEnabled: RealmLiveObject<Characteristic>
    lateinit var longLat: FloatArray
    lateinit var tz: String
    var didUserUpdateBrightnessSlider = false
    private var brightnessSettingJob: Job? = null
    /**
     * Latest brightness not yet sent. The write loop clears it before each send, so only the
     * newest value survives.
     */
    private var pendingBrightness: Int? = null
    private var brightnessCharacteristic: Characteristic? = null
    private var brightnessListener: RealmChangeListener<Characteristic>? = null
    private var onOffCharacteristic: Characteristic? = null
    private var onOffListener: RealmChangeListener<Characteristic>? = null
    private var colorSettingJob: Job? = null
    private var temperatureSettingJob: Job? = null


    override fun onCleared() {
        super.onCleared()
        // Removes the exact listener instances stored in init, since Realm removes listeners by
        // reference.
        brightnessListener?.let { brightnessCharacteristic?.removeChangeListener(it) }
        onOffListener?.let { onOffCharacteristic?.removeChangeListener(it) }
        writeController = null
    }

    /**
     * The !! calls throw if the accessory lacks characteristic "8", "25" or "100" under "43".
     * Listeners call the setters without sendToDevice, so a change coming from the database is
     * never written back to the device.
     */
    fun init(accessory: Accessory) {
        this.accessory = accessory
        accessory.getCharacteristic("43", "8")!!.apply {
            brightnessCharacteristic = this
            brightnessListener = RealmChangeListener<Characteristic> { c ->
                setBrightness((c.value as Number).toInt())
            }.also { addChangeListener(it) }
        }

        accessory.getCharacteristic("43", "25")!!.apply {
            onOffCharacteristic = this
            onOffListener = RealmChangeListener<Characteristic> { c ->
                setOnOff(c.booleanValue)
            }.also { addChangeListener(it) }
        }

        this.circadianEnabled = accessory.getCharacteristic("43", "100")!!.asLiveData()
        // Realm listeners fire only on later changes, so the current values are read once here.
        readDeviceCharacteristic()
    }

    fun readDeviceCharacteristic() {
        accessory.getCharacteristic("43", "25")!!.apply {
            setOnOff(this.booleanValue)
        }
        accessory.getCharacteristic("43", "8")!!.apply {
            setBrightness((this.value as Number).toInt())
        }
    }

    fun setOnOff(isOn: Boolean, sendToDevice: Boolean = false) {
        onOffLiveData.value = isOn
        if (sendToDevice) { writeController?.writeOnOff(accessory, isOn) }
    }

    fun setBrightness(brightness: Int, sendToDevice: Boolean = false) {
        brightnessLiveData.value = brightness
        if (sendToDevice) {
            // Only marks the UI as on; no on/off write is sent from here.
            setOnOff(true)
            pendingBrightness = brightness
            // A new write starts only when no job exists or the last one finished; values arriving
            // meanwhile update the LiveData and the latest one is sent when the running write ends.
            if (brightnessSettingJob?.isCompleted != false) {
                // If a write outlasts the timeout, it is abandoned and the next pending value is
                // sent.
                brightnessSettingJob = viewModelScope.launch {
                    // Example: the user sends 30, then 40, 55 and 70 arrive while 30 is being
                    // written; the next pass sends only 70, and the loop ends once
                    // pendingBrightness is null.
                    while (true) {
                        val value = pendingBrightness ?: break
                        pendingBrightness = null
                        withTimeoutOrNull(2000) {
                            writeController?.writeBrightnessSuspending(accessory, value)
                            delay(100) } } }
            }
        }
    }

    /**
     * The HSV value sets the slider, so a value of 0.5 gives 50. Unlike brightness, a color
     * arriving during a running write is dropped, not queued.
     */
    fun setColor(color: Int, sendToDevice: Boolean = false) {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        brightnessLiveData.value = (hsv[2] * 100).toInt()

        if (sendToDevice) {
            setOnOff(true)
            if (colorSettingJob?.isCompleted != false) {
                colorSettingJob = viewModelScope.launch {
                    // On timeout the job is cancelled, so a later call can launch again. Hue stays
                    // 0–360 while saturation and value are scaled to 0–100.
                    withTimeout(1000) {
                        writeController?.writeHsvSuspending(
                            accessory,
                            hsv[0],
                            hsv[1] * 100,
                            hsv[2] * 100
                        )
                        delay(100)
                    }
                }
            }
        }
    }

    /**
     * Does not touch LiveData, and does nothing unless sendToDevice is true; a call made while the
     * previous job is running is ignored.
     */
    fun setTemp(temp: Float, sendToDevice: Boolean = false, brightness: Int) {
        if (sendToDevice) {
            setOnOff(true)
            if (temperatureSettingJob?.isCompleted != false) {
                temperatureSettingJob = viewModelScope.launch {
                    withTimeout(2000) {
                        writeController?.writeTemperatureSuspending(accessory, temp)
                        // Brightness goes out after the temperature write completes, inside the
                        // same two-second limit.
                        writeController?.writeBrightness(accessory, brightness)
                        delay(100)
                    }
                }
            }
        }
    }

    /**
     * An analytics event is logged only when dragging stops, and only for A19 or light strip
     * accessories. Brightness is sent on every change if the accessory can be connected.
     */
    fun brightnessSliderValueChanged(progress: Int, stoppedTracking: Boolean) {
        if (stoppedTracking) {
            val bundle = HashMap<String, Any>(1)
            bundle["brightness"] = progress
            if (accessory.isA19) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent(bundle, "Dashboard", "brightness_changed_a19")
            } else if (accessory.isLightStrip) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent(bundle, "Dashboard", "brightness_changed_light_strip")
            }
        }

        if (accessory.canBeConnected()) {
            setBrightness(progress, sendToDevice = true)
        }
    }
}
