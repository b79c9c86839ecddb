/*
 * Backs a dashboard screen for one accessory. It binds to the accessory's Realm record by uuid,
 * exposes selected characteristics as live data, and derives name, pairing, reachability, remote
 * and aux states through MediatorLiveData. It queues requests through a WriteController to learn
 * the running animation, the brightness-sensor setting and the controller clock. Replies come back
 * through QueuedReadListener callbacks as Base64-encoded JSON. setCurrentAurora must succeed
 * before almost any other method runs, because they read its lateinit fields; setConnection then
 * picks up the connection and starts the animation and clock checks.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope

import io.realm.Realm

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JsonHelpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.RealmLiveObject
import me.jalnerel.jalnerel.asLiveData
import me.jalnerel.jalnerel.copy
import me.jalnerel.jalnerel.differentFromHSV
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.ReadCommands
import me.jalnerel.jalnerel.homekitclient.networking.WriteCommands
import me.jalnerel.jalnerel.homekitclient.networking.WriteController
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO
import me.jalnerel.jalnerel.utilities.ImageStoreHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds one Realm instance for its lifetime. Live objects from that instance are passed to write
 * controllers only as copies (copyFromRealm or copy).
 */
class SingleDeviceViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Opened when the ViewModel is built and closed in onCleared, so every managed object read
     * through it becomes unusable after the ViewModel is cleared.
     */
    val realm: Realm =  Realm.getDefaultInstance()

    /**
     * Every lateinit field here is assigned only by a successful setCurrentAurora; reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var currentAurora : RealmLiveObject<Accessory>
    var auroraUUID = ""
    /**
     * True while a single-animation request is in flight, so loadAnimationForAurora does not queue
     * a duplicate; both callbacks of that request reset it.
     */
    var isLoadingAnimation = false
    /**
     * Drives the animation shown on screen; written from stored animations, device replies or the
     * basic-animation fallback.
     */
    val currentAnimation = MutableLiveData<AnimationDisplay>()
    lateinit var currentAnimationNameCharacteristic: RealmLiveObject<Characteristic>
    lateinit var currentPlaylistUUIDCharacteristic: RealmLiveObject<Characteristic>
    lateinit var currentAuroraLayout: RealmLiveObject<Characteristic>
    lateinit var currentDeviceRotation: RealmLiveObject<Characteristic>
    /**
     * Assigned only for light panels with rhythm connected, so other accessories must not read it.
     */
    lateinit var currentAuroraAuxPlugged: RealmLiveObject<Characteristic>
    lateinit var currentAuroraIsOn: RealmLiveObject<Characteristic>
    lateinit var currentAuroraBrightness: RealmLiveObject<Characteristic>

    val currentAuroraHasRemote = MediatorLiveData<Boolean>()
    val currentAuroraName = MediatorLiveData<String>()
    val currentAuroraAuxStatus = MediatorLiveData<Boolean>()
    val currentAuroraIsPaired = MediatorLiveData<Boolean>()
    /**
     * Starts as true so the screen treats the device as reachable until the accessory record first
     * emits.
     */
    val currentAuroraIsReachable = MediatorLiveData<Boolean>().apply { value = true }
    val autoBrightnessEnabled = MutableLiveData<Boolean>(false)
    val isTimeCalibrated = MutableLiveData<Boolean>(false)

    /**
     * Read by setConnection and readAutoBrightness; while it is null those calls queue nothing.
     */
    var writeController : WriteController? = null

    var accessoryConnection : AccessoryConnection? = null

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }

    /**
     * Looks the accessory up by uuid, binds every characteristic field and wires the mediators,
     * returning true; with no matching record it returns false and leaves the lateinit fields
     * unset. Each characteristic lookup is forced with !!, so the record must contain all of them.
     */
    fun setCurrentAurora(uuid : String): Boolean {
        // Stored even when the lookup below finds nothing.
        auroraUUID = uuid
        realm.where(Accessory::class.java).equalTo("uuid", uuid).findFirst()?.let {
            currentAurora = it.asLiveData()

            // "43" is the lightbulb service; "25" is On, "8" is Brightness
            currentAuroraIsOn = currentAurora.value?.getCharacteristic("43", "25")!!.asLiveData()
            currentAuroraBrightness = currentAurora.value?.getCharacteristic("43", "8")!!.asLiveData()
            currentAnimationNameCharacteristic = currentAurora.value?.getCharacteristic(
                "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")!!.asLiveData()
            currentPlaylistUUIDCharacteristic = currentAurora.value?.getCharacteristic(
                "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E690B-CFA1-4D37-A10F-0071CEEEEEBD")!!.asLiveData()
            currentAuroraLayout = currentAurora.value?.getCharacteristic(
                "A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD")!!.asLiveData()
            currentDeviceRotation = currentAurora.value?.getCharacteristic(
                "A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7904-CFA1-4D37-A10F-0071CEEEEEBD")!!.asLiveData()

            // Without both conditions the aux status mediator gets no source and never receives a
            // value.
            if (currentAurora.value?.isLightPanel == true && currentAurora.value?.isRhythmConnected() == true) {
                currentAuroraAuxPlugged = currentAurora.value?.getCharacteristic(
                    "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6909-CFA1-4D37-A10F-0071CEEEEEBD")!!.asLiveData()

                // Reads the characteristic's stored value as a nullable Boolean; a value of any
                // other type would make the cast throw.
                currentAuroraAuxStatus.addSource(currentAuroraAuxPlugged, Observer {
                    currentAuroraAuxStatus.value = currentAuroraAuxPlugged.value?.value as Boolean?
                })
            }

            // Each mediator recomputes whenever the accessory record changes. Adding the same
            // source again with a new Observer makes addSource throw IllegalArgumentException, so
            // a second successful call on the same ViewModel fails here.
            currentAuroraName.addSource(currentAurora, Observer {
                currentAuroraName.value = it?.name
            })

            currentAuroraIsPaired.addSource(currentAurora, Observer {
                currentAuroraIsPaired.value = it?.isPaired()
            })

            // A null emission leaves the previous reachability in place. The log shows
            // isReachable, isMQTTConnected and their OR, but the stored value comes from
            // canBeConnected.
            currentAuroraIsReachable.addSource(currentAurora, Observer {
                it?.let { aurora ->
                    JalnerelLog.d("MQTT", "connectivity changed ${aurora.isReachable}, ${aurora.isMQTTConnected}, ${aurora.isReachable || aurora.isMQTTConnected}")
                    currentAuroraIsReachable.value = aurora.canBeConnected()
                }
            })

            currentAuroraHasRemote.addSource(currentAurora, Observer {
                currentAuroraHasRemote.value = it?.hasRemotePairings()
            })

            // A one-time snapshot of the stored flag; later updates arrive through
            // parseBrightnessSensor.
            autoBrightnessEnabled.value = currentAurora.value?.isBrightnessSensorEnabled

            return true
        }

        return false
    }

    /**
     * Requires setCurrentAurora first and returns quietly if the record is no longer valid. It
     * fetches the shared connection for this accessory, then loads the animation, and checks the
     * controller clock only when the accessory can be connected.
     */
    fun setConnection() {
        // Early return if current accessory is not valid
        if (currentAurora.value?.isValid() != true) return

        accessoryConnection = AccessoryConnectionManager.getConnection(currentAurora.value)

        JalnerelLog.d(TAG, "Set Connection to $accessoryConnection")

        // Runs after accessoryConnection is assigned, because loadAnimationForAurora returns
        // without doing anything while that field is null.
        loadAnimationForAurora(writeController)

        if (currentAurora.value?.canBeConnected() == true) {
            checkControllerTimeSet(writeController)
        }
    }

    /**
     * Issues reads for brightness, on/off and the playing playlist. The animation select read is
     * skipped for Essentials devices. With a null readController those reads are skipped, but the
     * Canvas and ULP brightness-sensor query still goes through the writeController field.
     */
    fun loadLatestState(readController: ReadCommands?) {
        currentAurora.value?.let {

            readController?.readBrightness(it)
            readController?.readOnOff(it)

            if (!it.isEssentials) {
                readController?.readAnimationSelect(it)
            }

            readController?.readPlaylistPlaying(it)

            if (it.isCanvas || it.isULP) {
                readAutoBrightness()
            }
        }
    }

    /**
     * Sends {"command":"requestBrightnessSensorConfig"} as a write-then-read and hands the
     * Base64-decoded reply to parseBrightnessSensor; nothing is queued without an accessory or a
     * write controller.
     */
    private fun readAutoBrightness() {
        val request = JSONObject()
            .put("command", "requestBrightnessSensorConfig")

        val listener = object: WriteController.QueuedRead.QueuedReadListener {
            override fun readCompleted(read: WriteController.QueuedRead) {
                val characteristic = read.characteristic

                // A reply without a byte array ends the callback here, leaving
                // autoBrightnessEnabled unchanged.
                val decoded = String(Base64.decode(characteristic?.byteArrayValue ?: return, Base64.DEFAULT))

                parseBrightnessSensor(decoded)
            }

            override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
                Log.e(TAG, "Read Fails (Brightness Sensor):" + reason)
            }

        }

        currentAurora.value?.let {
            writeController?.let { writeController ->
                writeController.queueWriteThenRead(realm.copyFromRealm(it), request.toString(), listener)
            }
        }
    }

    /**
     * Expects a reply shaped like {"brightnessSensorConfig":{"enabled":true}}; it stores the flag
     * in the database and mirrors it into autoBrightnessEnabled. Malformed JSON or a missing key
     * throws JSONException, which is logged, and both stores stay as they were.
     */
    private fun parseBrightnessSensor(response: String) {
        try {
            JSONObject(response).getJSONObject("brightnessSensorConfig").getBoolean("enabled")?.let { enabled ->
                AccessoryDAO.writeBrightnessSensorEnabled(currentAurora.value?.uuid, enabled)
                autoBrightnessEnabled.value = enabled
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Cannot Parse JSON", e)
        }
    }

    /**
     * Chooses how to fill currentAnimation from the accessory's animation-name characteristic. The
     * solid-colour name goes through loadBasicAnimation. A name matching the displayed animation,
     * other than shuffle, is reused. A name found in local storage is used directly. Anything else
     * is requested from the device.
     */
    fun loadAnimationForAurora(writeController: WriteController?) {

        // Looked up by the uuid of the animation currently displayed, so that a repeated call can
        // reuse it.
        val selectedAnimation =
            realm.where(Animation::class.java).equalTo("uuid", currentAnimation.value?.uuid).findFirst()

        val auroraAccessory = currentAurora.value

        // Placed after the query, so the query runs even when this guard returns.
        if (isLoadingAnimation) return

        if (auroraAccessory == null) {
            Log.e(TAG, "AuroraAccessory was null!")
            return
        }

        // A missing connection returns silently; only a missing controller is logged.
        if (writeController == null || accessoryConnection == null) {
            if (writeController == null) {
                Log.e(TAG, "Write controller was null")
            }
            return
        }

        auroraAccessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.let{
            if (it.stringValue == Constants.CONTROLLER_SOLID_ANIMATION_NAME) {
                // The basic-animation load suspends, so it runs in viewModelScope; the controller
                // is passed as its ReadCommands.
                viewModelScope.launch {
                    if(!loadBasicAnimation(writeController)){
                        // no basic animation could be loaded, fall back to a plain solid animation display
                        currentAnimation.value = AnimationDisplay(Constants.CONTROLLER_SOLID_ANIMATION_NAME, "", null, null, null, null)
                    }
                }

                return
            }

            it.let {
                JalnerelLog.d(TAG, "Aurora: " + auroraAccessory.name)
                JalnerelLog.d(TAG, "Aurora Animation: " + it.stringValue)
                JalnerelLog.d(TAG, "Current Animation: " + (if (selectedAnimation == null) "null" else selectedAnimation.name!!))
                // Avoiding sending single animation request if the characteristic animation and the current animation is same
                if (selectedAnimation != null && selectedAnimation.name == it.stringValue && selectedAnimation.name != Constants.CONTROLLER_SHUFFLE_ANIMATION_NAME) {
                    setCurrentAnimation(selectedAnimation)
                    return
                }

                // Resolves the name against animations stored for this accessory in this Realm;
                // null means the device must be asked.
                val aurAnimation = AnimationDAO.animationForName(it.stringValue!!, auroraAccessory, realm)
                JalnerelLog.d(TAG, "Current Animation 2: " + (if (aurAnimation == null) "null" else aurAnimation.name!!))

                // Automatically send the request to get the animation if it is null
                if (aurAnimation == null) {
                    // Without this characteristic no request can be sent, and the loading flag is
                    // never set.
                    val write = auroraAccessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD")
                    if (write == null) {
                        JalnerelLog.d(TAG, "No write characterisic available. No animation loaded.")
                        return
                    }

                    // Set before queuing so calls arriving before the reply hit the guard above.
                    isLoadingAnimation = true
                    val listener = object : WriteController.QueuedRead.QueuedReadListener {
                        override fun readCompleted(read: WriteController.QueuedRead) {
                            JalnerelLog.d(TAG, "Read completed animation")
                            try {
                                // Cleared first, so a JSON or null failure below cannot leave it
                                // stuck. It also lets a later call pass the guard.
                                isLoadingAnimation = false
                                val characteristic = read.characteristic
                                val decoded = String(
                                    Base64.decode(characteristic?.byteArrayValue, Base64.DEFAULT)
                                )
                                JalnerelLog.d(TAG, "### Animation JSON String: $decoded")
                                val jsonObj = JSONObject(decoded)
                                val animation = Animation(
                                    jsonObj,
                                    auroraAccessory.uuid
                                )
                                // The Animation is never null. Only its name decides, and a null
                                // or empty name is logged and not requested again.
                                if (animation?.name != null && animation?.name != "") {
                                    setCurrentAnimation(animation)
                                } else {
                                    Log.e(TAG, "Animation reply had no name")
                                }
                            } catch (exp: JSONException) {
                                Log.e(TAG, "Error getting json for animations: " + exp.message)
                            } catch (exp: NullPointerException) {
                                Log.e(TAG, "Error getting Json for animations: byteArrayValue is Null " + exp.message)
                            }
                        }

                        override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
                            JalnerelLog.d(TAG, "Failed to read animation data: $reason")
                            isLoadingAnimation = false
                        }
                    }
                    // The request names the animation reported by the characteristic, and the
                    // accessory is copied so the controller gets an unmanaged object.
                    val request = JsonHelpers.getSingleAnimationRequest(it?.stringValue)
                    val auroraCopy = realm.copyFromRealm(auroraAccessory)
                    writeController?.queueWriteThenRead(auroraCopy, request, listener)
                    JalnerelLog.d(TAG, "Writing request animation: $request")
                } else {
                    setCurrentAnimation(aurAnimation)
                }
            }
        } ?: Log.e(TAG, "Select char was null was null")
    }

    /**
     * Suspends until the coroutine launched below resumes it. It returns true after setting
     * currentAnimation from a matching basic animation, and false when there is no accessory or no
     * match. Each characteristic read here must exist with the cast type (Float or Long), or the
     * cast throws.
     */
    suspend fun loadBasicAnimation(readController: ReadCommands?) = suspendCancellableCoroutine<Boolean> { cont ->
        currentAurora.value?.let {

            val accessoryCopy = realm.copyFromRealm(it)

            viewModelScope.launch {
                // Refreshes the copy's characteristics first, so the values read below reflect the
                // device when readBasicAnimation updates them.
                readController?.readBasicAnimation(accessoryCopy)

                // Truncates to whole numbers, so a stored hue of 240.7 becomes 240 before the
                // lookup.
                val hue = (accessoryCopy.getCharacteristic("43", "13")?.value as Float).toInt()
                val sat = (accessoryCopy.getCharacteristic("43", "2F")?.value as Float).toInt()
                // Read only for the log line; the lookup uses hue, saturation and type.
                val brightness = (accessoryCopy.getCharacteristic("43", "8")?.value as Long).toInt()
                var animationType = (accessoryCopy.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")?.value as Long).toInt()

                // fall back to animation type 0 when the type doesn't match the hue and saturation
                if (animationType.differentFromHSV(hue, sat)) {
                    animationType = 0
                }

                JalnerelLog.d(TAG, "load basic animation from $hue, $sat, $brightness, $animationType")

                val basicAnimation = BasicAnimationDAO.getBasicAnimationCopy(hue, sat, animationType)

                if(basicAnimation != null) {
                    currentAnimation.value = AnimationDisplay(basicAnimation)
                    cont.resume(true)
                } else {
                    cont.resume(false)
                }
            }
        } ?: cont.resume(false)
    }

    /**
     * Builds an ARGB colour from the stored hue, saturation and brightness, or returns null with
     * no accessory. For example, hue 120, saturation 100 and brightness 50 become the array [120,
     * 1.0, 0.5] before conversion.
     */
    fun getBasicColorBackground() : Int? {

        return currentAurora.value?.let {
            val auroraCopy = realm.copyFromRealm(it)

            val hue = (auroraCopy.getCharacteristic("43", "13")?.value as Float).toInt()
            val sat = (auroraCopy.getCharacteristic("43", "2F")?.value as Float).toInt()
            val brightness = (auroraCopy.getCharacteristic("43", "8")?.value as Long).toInt()

            // Saturation and brightness are divided by 100 so values held as percentages become
            // the 0–1 fractions HSVToColor takes; hue passes through in degrees.
            val hsv = floatArrayOf(hue.toFloat(), sat.toFloat() / 100f, brightness.toFloat() / 100f)

            Color.HSVToColor(hsv)
        }


    }

    /**
     * Accepts null and still publishes a new AnimationDisplay built from it.
     */
    fun setCurrentAnimation(animation: Animation?) {
        JalnerelLog.d(TAG, "setting current animation to ${animation?.name}")
        currentAnimation.value = AnimationDisplay(animation)
    }

    /**
     * Returns false in two cases: a rhythm animation on an accessory without rhythm connected,
     * after the not-connected notice is sent, or an animation with no name while a controller is
     * present. Otherwise it returns true, even when accessory or controller is null and nothing is
     * written. The empty callback means true only says the write was handed off.
     */
    fun beginAnimation(writeController: WriteCommands?, accessory: Accessory?, animation: Animation) : Boolean {
        accessory?.let {
            if (animation.isRhythmAnimation && !it.isRhythmConnected()) {
                Helpers.sendRhythmNotConnectedForAurora(null)
                return false
            }
            writeController?.let { writeCtrl ->
                val auroraCopy = it.copy()
                animation.name?.let { animationName ->
                    writeCtrl.writeAnimation(auroraCopy, animationName) {}
                } ?: return false
            }
        }
        return true
    }

    /**
     * Writes the rhythm mode using a copy of the current accessory; does nothing without an
     * accessory or controller.
     */
    fun micAuxButtonPressed(writeController: WriteCommands?, rhythmMode: Int) {
        currentAurora.value?.let{
            writeController?.let { writeCtrl ->
                writeCtrl?.writeRhythmMode(it.copy(), rhythmMode)
            }
        }
    }

    /**
     * Asks the controller for its clock. When the reply's epoch seconds differ from the phone's by
     * more than 2, or its zone offset differs, it calls setControllerTime; otherwise it marks the
     * clock calibrated. A reply missing either key changes nothing.
     */
    fun checkControllerTime(writeController: WriteCommands?) {
        val getTimeRequest = JsonHelpers.getControllerTimeRequest()

        // A separate Realm instance, closed by use as soon as the request is queued, so it is not
        // kept open while the reply is awaited.
        Realm.getDefaultInstance().use { realm ->
            writeController?.queueWriteThenRead(realm.copyFromRealm(currentAurora.value)!!,
                getTimeRequest,
                object: WriteController.QueuedRead.QueuedReadListener {
                    override fun readCompleted(read: WriteController.QueuedRead) {
                        val characteristic = read.characteristic

                        // This reply is decoded from stringValue, whereas the animation and
                        // brightness replies use byteArrayValue.
                        val str = String(Base64.decode(characteristic?.stringValue, Base64.DEFAULT))

                        val res = try {
                            JSONObject(str)
                        } catch (e: JSONException) {
                            Log.e(TAG, "Cannot Parse JSON", e)
                            // An unparsable reply ends the callback without setting the time.
                            return
                        }

                        Log.e(TAG, "read Controller time $res")

                        if(res.has("currEpochTime") && res.has("timeZoneOffset")) {
                            // compare current system time with the controllers time. If they are more than 2 seconds different set the controllers time
                            val sysTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(Date().time)
                            val controllerTime = res.getLong("currEpochTime")

                            // Example: phone at 1,000,010 s and controller at 1,000,007 s gives 3,
                            // which exceeds the 2-second window and triggers a sync.
                            val result = sysTimeInSeconds - controllerTime

                            // timezoneOffset is minutes behind UTC, so UTC+2 gives -120; negating
                            // and multiplying by 60 gives 7200 seconds, the unit compared against
                            // the controller's timeZoneOffset.
                            if (abs(result) <= 2 && -Date().timezoneOffset * 60 == res.getInt("timeZoneOffset")) {
                                // don't need to set
                                isTimeCalibrated.value = true
                            } else {
                                setControllerTime(writeController)
                                JalnerelLog.d(TAG, "currTime ${res.getString("currEpochTime")} ${res.getString("timeZoneOffset")}")
                            }
                        }
                    }

                    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
                        Log.e(TAG, "time request failed: $reason")
                    }
                })
        }
    }

    /**
     * Asks whether the controller's clock has been set and writes it when the reply says false. No
     * accessory returns before anything is queued. Parse errors and a missing key are swallowed,
     * so nothing is written then.
     */
    fun checkControllerTimeSet(writeController: WriteCommands?) {
        val request = JsonHelpers.getIsControllerTimeSetRequest()

        Realm.getDefaultInstance().use { realm ->
            writeController?.queueWriteThenRead(realm.copyFromRealm(currentAurora.value ?: return),
                request,
                object: WriteController.QueuedRead.QueuedReadListener {
                    override fun readCompleted(read: WriteController.QueuedRead) {
                        try {
                            val characteristic = read.characteristic

                            val str = String(Base64.decode(characteristic?.stringValue, Base64.DEFAULT))

                            val res = JSONObject(str)

                            Log.e(TAG, "read Controller time $res")

                            // A missing controllerTimeSet key throws JSONException, which the
                            // empty catch below swallows, so no time is written.
                            if (res.getBoolean("controllerTimeSet") == false) {
                                setControllerTime(writeController)
                            }
                        } catch (e: JSONException) { }

                    }

                    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
                        Log.e(TAG, "time request failed: $reason")
                    }
                })
        }
    }

    /**
     * Hands a copy of the current accessory to writeControllerTime; a null controller or accessory
     * makes this a no-op.
     */
    fun setControllerTime(writeController: WriteCommands?) {
        writeController?.let { writeCtrl ->
            currentAurora.value?.let {
                writeCtrl.writeControllerTime(it.copy())
            }
        }
    }

    /**
     * Writes the displayed animation's name into the stored animation-name characteristic inside a
     * Realm transaction. The local record then matches what is shown; nothing is sent to the
     * device here.
     */
    fun updateAnimationCharacteristic() {
        val write = currentAurora.value?.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")

        // Runs on this ViewModel's Realm, so it must be called on the thread that opened it; with
        // no characteristic the transaction commits no change.
        realm.executeTransaction {
            write?.let { char ->
                char.stringValue = currentAnimation.value?.name
            }
        }
    }

    /**
     * Saves the layout bitmap on the IO dispatcher under the accessory's cache file name, then
     * stores the layout string keyed by uuid on Main. Without a uuid nothing is saved; without a
     * cache file name only the string is saved.
     */
    fun saveLayoutCache(context: Context?, layoutString: String, bitmap: Bitmap?) {
        viewModelScope.launch {
            val layoutFilename = currentAurora.value?.uuid ?: return@launch
            currentAurora.value?.layoutCacheFileName?.let { fileName ->
                withContext(Dispatchers.IO) {
                    ImageStoreHelper.saveToInternalStorage(context, bitmap, fileName)
                }
            }
            withContext(Dispatchers.Main) {
                AccessoryDAO.saveLayoutCache(layoutFilename, layoutString)
            }
        }
    }

    /**
     * Stores the rotation against the accessory's uuid on the Main dispatcher; does nothing when
     * there is no accessory or uuid.
     */
    fun saveLayoutRotation(layoutRotation: Int) {
        viewModelScope.launch {
            currentAurora.value?.let {
                val accessoryUuid = it.uuid ?: return@launch
                withContext(Dispatchers.Main) {
                    AccessoryDAO.saveLayoutRotation(accessoryUuid, layoutRotation)
                }
            }
        }
    }

    /**
     * Tab positions used by the dashboard screens that host this ViewModel, along with the log
     * tag.
     */
    companion object {
        private const val TAG = "SingleDeviceViewModel"

        const val BASIC_TAB_INDEX = 0
        const val COLOUR_TAB_INDEX = 1
        const val RHYTHM_TAB_INDEX = 2
        const val INTERACTIVE_TAB_INDEX = 3
        const val GROUP_TAB_INDEX = 3
        const val CANVAS_GROUP_TAB_INDEX = 4
    }
}
