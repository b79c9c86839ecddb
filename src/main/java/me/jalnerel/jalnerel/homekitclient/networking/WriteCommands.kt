/*
 * Declares the contract that app code uses to send writes, and a few reads, to accessories, with
 * success and failure reported through lambdas or suspend results rather than return values. Most
 * operations come as a pair. A default method takes only a success callback and forwards to an
 * abstract twin that also takes a failure lambda receiving Constants.FAILURE_REASON, passing null
 * for it. Implementations supply only the abstract members, and the defaults keep no state.
 * Progress goes to ProgressListener objects registered through the add and remove methods. Some
 * operations also have suspend forms that return a Boolean or a nullable failure reason.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.RemoteSide
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.ThreadNetwork
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * An implementer provides every abstract member. The bodies here only forward arguments, so they
 * change only when the abstract overload they target changes its parameter list.
 */
interface WriteCommands {

    /**
     * Receives progress values tagged with the accessory and characteristic they belong to, so a
     * single listener can follow several writes at once. Nothing here fixes the range of progress;
     * the implementation that calls it decides that.
     */
    interface ProgressListener {
        fun progressUpdated(accessory: Accessory, characteristic: Characteristic, progress: Float)
    }

    /**
     * Registration is by object instance, so keep the same listener reference for the matching
     * removeProgressListener call.
     */
    fun addProgressListener(progressListener: ProgressListener)

    /**
     * Takes the listener object itself, so removing an equal but different instance depends on the
     * implementation's collection.
     */
    fun removeProgressListener(progressListener: ProgressListener)

    /**
     * Generic write function
     */
    fun writeHSV(accessory: Accessory,
                 hue: Float?,
                 saturation: Float?,
                 brightness: Float?,
                 callback: (() -> Unit)? = null) {
        // The explicit null sixth argument is what sends this call to the abstract overload. A
        // five-argument call would match this default without using any defaults, and Kotlin
        // prefers that candidate, so dropping the null would make the method call itself forever.
        writeHSV(accessory, hue, saturation, brightness, callback, null)
    }

    /**
     * Both lambdas are nullable, so a caller may ignore either outcome. A call with exactly five
     * arguments lands on the default above, which then arrives here with failure null.
     */
    fun writeHSV(accessory: Accessory,
                 hue: Float?,
                 saturation: Float?,
                 brightness: Float?,
                 callback: (() -> Unit)?,
                 failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Coroutine counterpart of writeHSV. Here every component is non-null, so all three must be
     * supplied, and the outcome is a Boolean result instead of lambdas.
     */
    suspend fun writeHsvSuspending(accessory: Accessory, hue: Float, saturation: Float, brightness: Float): Boolean
    /**
     * The failure lambda comes before basicAnimation. A caller that passes a Boolean in the fourth
     * position therefore reaches the overload below, because a Boolean cannot fill the failure
     * slot.
     */
    fun writeTemperature(accessory: Accessory,
                         temperature: Float,
                         callback: (() -> Unit)?,
                         failure: ((Constants.FAILURE_REASON) -> Unit)? = null,
                         basicAnimation: Boolean = false)
    /**
     * Four-parameter form with callback defaulting to null, so writeTemperature(accessory,
     * temperature) resolves only here.
     */
    fun writeTemperature(accessory: Accessory,
                         temperature: Float,
                         callback: (() -> Unit)? = null,
                         basicAnimation: Boolean = false) {
        // The null in the fourth position fits only the failure parameter of the five-parameter
        // abstract overload, so this call cannot resolve back to itself.
        writeTemperature(accessory, temperature, callback, null, basicAnimation)
    }


    /**
     * Suspend form without the basicAnimation flag. The outcome comes back as a Boolean.
     */
    suspend fun writeTemperatureSuspending(accessory: Accessory,
                         temperature: Float): Boolean

    /**
     * Brightness is an Int here, whereas writeHSV takes a Float brightness. The scale of each is
     * decided by the implementation.
     */
    fun writeBrightness(accessory: Accessory,
                        brightness: Int,
                        callback: (() -> Unit)? = null) {
        writeBrightness(accessory, brightness, callback, null)
    }

    /**
     * Abstract target of the brightness default above. Nothing in this signature limits the Int to
     * a range.
     */
    fun writeBrightness(accessory: Accessory,
                        brightness: Int,
                        callback: (() -> Unit)?,
                        failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Suspend brightness write that reports a Boolean instead of calling lambdas.
     */
    suspend fun writeBrightnessSuspending(accessory: Accessory,
                        brightness: Int): Boolean

    fun writeOnOff(accessory: Accessory,
                   isOn: Boolean,
                   callback: (() -> Unit)? = null) {
        // Forwards with failure null, using the same six-versus-five argument resolution as
        // writeHSV.
        writeOnOff(accessory, isOn, callback, null)
    }

    /**
     * Abstract on/off write. A caller that wants to hear about failures must use this form
     * directly.
     */
    fun writeOnOff(accessory: Accessory,
                   isOn: Boolean,
                   callback: (() -> Unit)?,
                   failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    fun writeTouchEnabled(accessory: Accessory, enabled: Boolean, callback: (() -> Unit)? = null) {
        // Forwards to the four-parameter abstract form with no failure handler.
        writeTouchEnabled(accessory, enabled, callback, null)
    }

    fun writeTouchEnabled(accessory: Accessory, enabled: Boolean, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    fun writeGlobalTouchEnabled(accessory: Accessory, enabled: Boolean, callback: (() -> Unit)? = null) {
        // Same forwarding pattern as writeTouchEnabled, but it targets writeGlobalTouchEnabled.
        writeGlobalTouchEnabled(accessory, enabled, callback, null)
    }

    fun writeGlobalTouchEnabled(accessory: Accessory, enabled: Boolean, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Characteristic specific write functions
     */
    fun writeAccessoryPaired(accessory: Accessory, paired: Boolean, callback: (() -> Unit)? = null) {
        // Pairing-state write without a failure handler. A failed write therefore reaches no
        // caller code from this path.
        writeAccessoryPaired(accessory, paired, callback, null)
    }

    fun writeAccessoryPaired(accessory: Accessory, paired: Boolean, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    @Throws(JSONException::class)
    fun writeEnableSchedules(accessory: Accessory, scheduleArray: JSONArray, enabled: Boolean, callback: (() -> Unit)? = null) {
        writeEnableSchedules(accessory, scheduleArray, enabled, callback, null)
    }

    /**
     * A JSONException is thrown synchronously to the caller, apart from the failure lambda.
     * Callers must handle both paths.
     */
    @Throws(JSONException::class)
    fun writeEnableSchedules(accessory: Accessory, scheduleArray: JSONArray, enabled: Boolean, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    fun writeDeleteService(accessory: Accessory, callback: (() -> Unit)? = null) {
        // Forwards the service deletion with no failure handler.
        writeDeleteService(accessory, callback, null)
    }

    fun writeDeleteService(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Both lists are typed ArrayList rather than List, so callers must pass mutable ArrayList
     * instances even when they do not change them.
     */
    fun writeTouchConfig(accessory: Accessory, gesture: ArrayList<String>, systemAction: ArrayList<String>, callback: (() -> Unit)? = null) {
        writeTouchConfig(accessory, gesture, systemAction, callback, null)
    }

    /**
     * The two lists are passed as separate arguments. Any pairing between a gesture and a
     * systemAction entry is left to the implementation.
     */
    fun writeTouchConfig(accessory: Accessory, gesture: ArrayList<String>, systemAction: ArrayList<String>, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Declared to throw JSONException for the same Java-interop reason as writeEnableSchedules.
     */
    @Throws(JSONException::class)
    fun writeDeleteSchedules(accessory: Accessory, scheduleArray: JSONArray, callback: (() -> Unit)? = null) {
        writeDeleteSchedules(accessory, scheduleArray, callback, null)
    }

    /**
     * Removes the schedules described by scheduleArray. JSON errors surface as an exception, not
     * through failure.
     */
    @Throws(JSONException::class)
    fun writeDeleteSchedules(accessory: Accessory, scheduleArray: JSONArray, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    fun writeOrientation(accessory: Accessory, angle: Float, callback: (() -> Unit)? = null) {
        // The angle is a Float whose unit and range this interface does not fix.
        writeOrientation(accessory, angle, callback, null)
    }

    fun writeOrientation(accessory: Accessory, angle: Float, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    //Write identify for all devices
    fun writeDeviceIdentify(accessory: Accessory, callback: (() -> Unit)? = null) {
        // Forwards to the abstract identify write with failure null.
        writeDeviceIdentify(accessory, callback, null)
    }

    fun writeDeviceIdentify(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    //Write identify for remotes
    fun writeIdentifyRemote(accessory: Accessory, remoteUUID: Long, callback: (() -> Unit)? = null) {
        // remoteUUID is a Long here, while writeSetRemoteDfu takes it as a String, so callers must
        // convert the identifier between forms depending on the call.
        writeIdentifyRemote(accessory, remoteUUID, callback, null)
    }

    /**
     * Takes a remote identifier besides the accessory, unlike writeDeviceIdentify, which needs
     * only the accessory.
     */
    fun writeIdentifyRemote(accessory: Accessory, remoteUUID: Long, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    fun writeSetRemoteDfu(accessory: Accessory, remoteUUID: String, callback: (() -> Unit)? = null) {
        // Forwards the String remote identifier unchanged.
        writeSetRemoteDfu(accessory, remoteUUID, callback, null)
    }

    fun writeSetRemoteDfu(accessory: Accessory, remoteUUID: String, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    //write commandInterface command
    fun writeCommandInterfaceCommand(accessory: Accessory, ci_command: ByteArray, callback: ((ByteArray) -> Unit)? = null) {
        // Unlike most operations, the success lambda receives a ByteArray, and this default hands
        // it to the abstract form untouched.
        writeCommandInterfaceCommand(accessory, ci_command, callback, null)
    }

    /**
     * ci_command is sent as raw bytes. Any framing or meaning of the bytes belongs to the
     * implementation.
     */
    fun writeCommandInterfaceCommand(accessory: Accessory, ci_command: ByteArray, callback: ((ByteArray) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    fun writePreviewBaseAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)? = null) {
        // Forwards the base animation preview with failure null.
        writePreviewBaseAnimation(accessory, animation, callback, null)
    }
    fun writePreviewBaseAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)
    /**
     * Takes an animation string plus a Palette instead of an Animation object.
     */
    fun writePreviewOverlayAnimation(accessory: Accessory, animationString: String, palette: Palette, callback: (() -> Unit)? = null) {
        writePreviewOverlayAnimation(accessory, animationString, palette, callback, null)
    }
    /**
     * The parameter order is accessory, string, palette, the reverse of
     * writePreviewStaticAnimation. Because String and Palette differ, a swapped call fails to
     * compile rather than misbehaving.
     */
    fun writePreviewOverlayAnimation(accessory: Accessory, animationString: String, palette: Palette, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)
    /**
     * Same Animation-based shape as writePreviewBaseAnimation, forwarding to its own abstract
     * overload.
     */
    fun writePreviewAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)? = null) {
        writePreviewAnimation(accessory, animation, callback, null)
    }
    fun writePreviewAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Here the Palette comes before the animation string, opposite to
     * writePreviewOverlayAnimation.
     */
    fun writePreviewStaticAnimation(accessory: Accessory, palette: Palette, animationString: String, callback: (() -> Unit)? = null) {
        writePreviewStaticAnimation(accessory, palette, animationString, callback, null)
    }

    fun writePreviewStaticAnimation(accessory: Accessory, palette: Palette, animationString: String, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Forwards a BasicAnimation model rather than a full Animation.
     */
    fun writeBasicAnimation(accessory: Accessory, basicAnimation: BasicAnimation, callback: (() -> Unit)? = null) {
        writeBasicAnimation(accessory, basicAnimation, callback, null)
    }

    fun writeBasicAnimation(accessory: Accessory, basicAnimation: BasicAnimation, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * The Playlist is the first parameter here, whereas writeDisplayOnlinePlayList takes the
     * accessory first.
     */
    fun writeDisplayPlayList(playlist: Playlist, accessory: Accessory, callback: (() -> Unit)? = null) {
        writeDisplayPlayList(playlist, accessory, callback, null)
    }

    fun writeDisplayPlayList(playlist: Playlist, accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * The accessory comes first, the opposite order from writeDisplayPlayList. The types differ,
     * so a mix-up will not compile.
     */
    fun writeDisplayOnlinePlayList(accessory: Accessory, playlist: Playlist, callback: (() -> Unit)? = null) {
        writeDisplayOnlinePlayList(accessory, playlist, callback, null)
    }

    fun writeDisplayOnlinePlayList(accessory: Accessory, playlist: Playlist, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * A single callback and failure handler cover the whole list, not one per accessory.
     */
    fun writeBatchBrightness(accessories: List<Accessory>, brightness: Int, callback: (() -> Unit)? = null) {
        writeBatchBrightness(accessories, brightness, callback, null)
    }

    /**
     * Behaviour for an empty list, or for a partial failure across accessories, is set by the
     * implementation. The signature allows only one outcome per call.
     */
    fun writeBatchBrightness(accessories: List<Accessory>, brightness: Int, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * No default overload exists. Both lambdas are non-null and required, and the four byte arrays
     * are passed through as given.
     */
    fun writeAutoCCT(accessory: Accessory, time: ByteArray, tz: ByteArray, longLat: ByteArray, config: ByteArray, callback: () -> Unit, failure: (Constants.FAILURE_REASON) -> Unit)

    fun writeAutoCCTEnabled(accessory: Accessory, enabled: Boolean, callback: (() -> Unit)? = null) {
        // Forwards the enable flag with failure null.
        writeAutoCCTEnabled(accessory, enabled, callback, null)
    }

    fun writeAutoCCTEnabled(accessory: Accessory, enabled: Boolean, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * The success lambda is required and receives a ByteArray. Only failure is optional.
     */
    fun writeAutoCCTConfig(accessory: Accessory, config: ByteArray, callback: (ByteArray) -> Unit, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * No default form exists. The displayed flag comes before the accessory, as in the two methods
     * below.
     */
    fun writeAutoCCTDisplayed(displayed: Boolean, accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)
    /**
     * Shares the parameter order and nullability of writeAutoCCTDisplayed.
     */
    fun writeAutoCCTDayDisplayed(displayed: Boolean, accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)
    /**
     * Same shape again. Callers must pass the callback explicitly, even if it is null.
     */
    fun writeAutoCCTGraphDisplayed(displayed: Boolean, accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    fun writeShowMotionSensor(accessory: Accessory, show: Boolean, callback: (() -> Unit)? = null) {
        // Forwards the show flag with failure null.
        writeShowMotionSensor(accessory, show, callback, null)
    }

    fun writeShowMotionSensor(accessory: Accessory, show: Boolean, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Takes the existing Animation plus the new name, so the implementation can refer to the old
     * entry.
     */
    fun writeRenameAnimation(accessory: Accessory, animation: Animation, newName: String, callback: (() -> Unit)? = null) {
        writeRenameAnimation(accessory, animation, newName, callback, null)
    }

    fun writeRenameAnimation(accessory: Accessory, animation: Animation, newName: String, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Forwards the deletion of the given Animation with no failure handler.
     */
    fun writeDeleteAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)? = null) {
        writeDeleteAnimation(accessory, animation, callback, null)
    }

    fun writeDeleteAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Suspend form that returns a nullable Constants.FAILURE_REASON instead of calling lambdas.
     * Because a two-argument call fits both this and the default below, pass a callback argument
     * to be sure of reaching the callback form.
     */
    suspend fun writeSaveAnimation(accessory: Accessory, animation: Animation): Constants.FAILURE_REASON?
    fun writeSaveAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)? = null) {
        // Three arguments, so only the abstract form with a callback and a failure handler can
        // match.
        writeSaveAnimation(accessory, animation, callback, null)
    }
    fun writeSaveAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Selects an animation by its name string rather than by an Animation object.
     */
    fun writeAnimation(accessory: Accessory, animationName: String, callback: (() -> Unit)? = null) {
        writeAnimation(accessory, animationName, callback, null)
    }

    fun writeAnimation(accessory: Accessory, animationName: String, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Forwards the raw time bytes. Their encoding is set by the caller and the implementation.
     */
    fun writeTime(accessory: Accessory, time: ByteArray, callback: (() -> Unit)? = null) {
        writeTime(accessory, time, callback, null)
    }
    fun writeTime(accessory: Accessory, time: ByteArray, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)
    /**
     * Unlike writeTime, this takes no time value. Whatever is written is produced by the
     * implementation, which may throw JSONException.
     */
    @Throws(JSONException::class)
    fun writeControllerTime(accessory: Accessory, callback: (() -> Unit)? = null) {
        writeControllerTime(accessory, callback, null)
    }
    @Throws(JSONException::class)
    fun writeControllerTime(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Has no default overload, and its success lambda is required.
     */
    fun writeTimezone(accessory: Accessory, tz: ByteArray, callback: () -> Unit, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    fun writeUpdateFirmware(accessory: Accessory, callback: (() -> Unit)? = null) {
        // Forwards the firmware update request with failure null.
        writeUpdateFirmware(accessory, callback, null)
    }

    fun writeUpdateFirmware(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Takes a SimpleScene object, whereas startSceneById refers to a scene by its Int id.
     */
    fun displaySimpleScene(accessory: Accessory, scene: SimpleScene, callback: (() -> Unit)? = null) {
        displaySimpleScene(accessory, scene, callback, null)
    }

    fun displaySimpleScene(accessory: Accessory, scene: SimpleScene, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Forwards the Int scene id unchanged.
     */
    fun startSceneById(accessory: Accessory, sceneID: Int, callback: (() -> Unit)? = null) {
        startSceneById(accessory, sceneID, callback, null)
    }

    fun startSceneById(accessory: Accessory, sceneID: Int, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Suspend twin of writeSimpleScene returning a nullable failure reason. The same two-argument
     * overlap as writeSaveAnimation applies, so pass a callback to reach the callback form.
     */
    suspend fun writeSimpleScene(accessory: Accessory, scene: SimpleScene): Constants.FAILURE_REASON?
    fun writeSimpleScene(accessory: Accessory, scene: SimpleScene, callback: (() -> Unit)? = null) {
        writeSimpleScene(accessory, scene, callback, null)
    }
    /**
     * Abstract callback form of the scene write.
     */
    fun writeSimpleScene(accessory: Accessory, scene: SimpleScene, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Deletes by Int id, mirroring startSceneById.
     */
    fun deleteSceneById(accessory: Accessory, sceneID: Int, callback: (() -> Unit)? = null) {
        deleteSceneById(accessory, sceneID, callback, null)
    }

    fun deleteSceneById(accessory: Accessory, sceneID: Int, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Takes no accessory, so the ActionSet alone has to carry whatever identifies its targets.
     */
    fun writeActionSet(actionSet: ActionSet, callback: (() -> Unit)? = null) {
        writeActionSet(actionSet, callback, null)
    }

    fun writeActionSet(actionSet: ActionSet, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Location is passed as prepared bytes, and the success lambda is required.
     */
    fun writeLongLat(accessory: Accessory, data: ByteArray, callback: () -> Unit, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * The success lambda is required and receives a ByteArray, as writeAutoCCTConfig does.
     */
    fun writeRetainOffState(accessory: Accessory, shouldRetainOffState: Boolean, callback: ((ByteArray) -> Unit), failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * mode is a bare Int whose allowed values are defined outside this interface.
     */
    fun writeCloudSync(accessory: Accessory, mode: Int, callback: (() -> Unit)? = null) {
        writeCloudSync(accessory, mode, callback, null)
    }

    fun writeCloudSync(accessory: Accessory, mode: Int, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Same Int mode shape as writeCloudSync, aimed at a different write.
     */
    fun writeRhythmMode(accessory: Accessory, mode: Int, callback: (() -> Unit)? = null) {
        writeRhythmMode(accessory, mode, callback, null)
    }

    fun writeRhythmMode(accessory: Accessory, mode: Int, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * One of several calibration writes that take no payload. Their required order, if any, is
     * enforced by the implementation.
     */
    fun writeStopBrightnessCalibration(accessory: Accessory, callback: (() -> Unit)? = null) {
        writeStopBrightnessCalibration(accessory, callback, null)
    }
    fun writeStopBrightnessCalibration(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)
    /**
     * The hsv array has no fixed length in its type. The expected element count is left to the
     * implementation.
     */
    @Throws(JSONException::class)
    fun writeStartCalibration(accessory: Accessory, hsv: FloatArray, callback: (() -> Unit)? = null) {
        writeStartCalibration(accessory, hsv, callback, null)
    }
    @Throws(JSONException::class)
    fun writeStartCalibration(accessory: Accessory, hsv: FloatArray, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)
    /**
     * The calibration values go through as a JSONArray, and JSON errors surface as an exception.
     */
    @Throws(JSONException::class)
    fun writeSetCalibration(accessory: Accessory, calibrationValues: JSONArray, callback: (() -> Unit)? = null) {
        writeSetCalibration(accessory, calibrationValues, callback, null)
    }
    @Throws(JSONException::class)
    fun writeSetCalibration(accessory: Accessory, calibrationValues: JSONArray, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)
    fun writeStartBrightnessCalibration(accessory: Accessory, callback: (() -> Unit)? = null) {
        writeStartBrightnessCalibration(accessory, callback, null)
    }
    fun writeStartBrightnessCalibration(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Nothing here checks that min is at most max, or limits mode. The values go through as given.
     */
    fun writeBrightnessConfig(accessory: Accessory, enabled: Boolean, mode: Int, min: Int, max: Int, callback: (() -> Unit)? = null) {
        writeBrightnessConfig(accessory, enabled, mode, min, max, callback, null)
    }

    fun writeBrightnessConfig(accessory: Accessory, enabled: Boolean, mode: Int, min: Int, max: Int, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Reset, discard and save take only the accessory and differ only in which abstract method
     * they reach.
     */
    fun writeResetCalibration(accessory: Accessory, callback: (() -> Unit)? = null) {
        writeResetCalibration(accessory, callback, null)
    }

    fun writeResetCalibration(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    fun writeDiscardCalibration(accessory: Accessory, callback: (() -> Unit)? = null) {
        writeDiscardCalibration(accessory, callback, null)
    }

    fun writeDiscardCalibration(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    fun writeSaveCalibration(accessory: Accessory, callback: (() -> Unit)? = null) {
        writeSaveCalibration(accessory, callback, null)
    }

    fun writeSaveCalibration(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * The restore Boolean is forwarded with failure null.
     */
    fun writeCloudRestore(accessory: Accessory, restore: Boolean, callback: (() -> Unit)? = null) {
        writeCloudRestore(accessory, restore, callback, null)
    }
    fun writeCloudRestore(accessory: Accessory, restore: Boolean, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)
    /**
     * Forwards the enable flag for the heat map write.
     */
    fun writeEnableHeatMap(accessory: Accessory, enable: Boolean, callback: (() -> Unit)? = null) {
        writeEnableHeatMap(accessory, enable, callback, null)
    }
    fun writeEnableHeatMap(accessory: Accessory, enable: Boolean, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    @Throws(JSONException::class)
    fun writeSaveSchedules(accessory: Accessory, scheduleArray: JSONArray, callback: (() -> Unit)? = null) {
        writeSaveSchedules(accessory, scheduleArray, callback, null)
    }

    @Throws(JSONException::class)
    fun writeSaveSchedules(accessory: Accessory, scheduleArray: JSONArray, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Identifies the target by remote and side together and names the animation by string.
     */
    fun writeRemoteSideAction(accessory: Accessory, remote: Remote, remoteSide: RemoteSide, animationName: String, callback: (() -> Unit)? = null) {
        writeRemoteSideAction(accessory, remote, remoteSide, animationName, callback, null)
    }

    fun writeRemoteSideAction(accessory: Accessory, remote: Remote, remoteSide: RemoteSide, animationName: String, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Forwards the transition flag with no failure handler.
     */
    fun writeDeviceTransition(accessory: Accessory, transition: Boolean, callback: (() -> Unit)? = null) {
        writeDeviceTransition(accessory, transition, callback, null)
    }

    fun writeDeviceTransition(accessory: Accessory, transition: Boolean, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Deletes the given Remote from the accessory with failure null.
     */
    fun writeDeleteRemote(accessory: Accessory, remote: Remote, callback: (() -> Unit)? = null) {
        writeDeleteRemote(accessory, remote, callback, null)
    }

    fun writeDeleteRemote(accessory: Accessory, remote: Remote, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Identifies the accessory by a UUID string instead of an Accessory object. The callback
     * carries no data, so nothing that is read comes back through this signature.
     */
    fun readAnimationsFromAccessory(accessoryUUID: String, callback: (() -> Unit)? = null)

    /**
     * The only read here whose required callback receives a result, an Animation.
     */
    fun readAnimationFromAccessory(accessory: Accessory, animationName: String, callback: (Animation) -> Unit)

    /**
     * checkOnlyUUID defaults to false, so a two-argument call performs the default form of the
     * read.
     */
    fun readRemotesFromAccessory(accessoryUUID: String, checkOnlyUUID: Boolean = false, callback: (() -> Unit)? = null)

    /**
     * Takes no callback at all, so a caller gets no completion signal from this call.
     */
    fun readSchedulesFromAccessory(accessoryUUID: String)

    fun readPluginFromAccessory(accessoryUUID: String)

    /**
     * Callback and suspend forms of the same check. Both yield a Boolean for the given palette.
     */
    fun checkIfCctPalette(accessory: Accessory, palette: Palette, callback: (Boolean) -> Unit)
    suspend fun checkIfCctPalette(accessory: Accessory, palette: Palette): Boolean

    /**
     * palettes defaults to null. The callback receives a JSONObject together with a list of
     * palettes.
     */
    fun convertRgbToApproximateCct(accessory: Accessory, palettes: List<Palette>? = null, callback: (JSONObject, List<Palette>) -> Unit)

    /**
     * The request is a String, and completion is reported through the listener type nested in
     * WriteController.QueuedRead rather than through a lambda.
     */
    fun queueWriteThenRead(accessory: Accessory, request: String, readListener: WriteController.QueuedRead.QueuedReadListener)
    fun clearQueuedWrites()
    /**
     * Returns a nullable String. writeProvisionChallenge, which follows, also returns String?, and
     * readSchedulesFromAllAccessory takes no arguments at all.
     */
    suspend fun getAuthTokenFromDevice(accessory: Accessory): String?
    suspend fun writeProvisionChallenge(accessory: Accessory, challenge: String): String?
    fun readSchedulesFromAllAccessory()

    /**
     * The legacy mode is a bare Int. The success lambda is required and failure is optional.
     */
    fun setRhythmLegacyMode(accessory: Accessory,
                            rhythmLegacyMode: Int,
                            callback: () -> Unit,
                            failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Writes credentials from a ThreadNetwork model, while clearThreadNetworkCredentials below
     * takes no network.
     */
    fun writeThreadNetworkCredentials(accessory: Accessory,
                                      threadNetwork: ThreadNetwork,
                                      callback: () -> Unit,
                                      failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    fun clearThreadNetworkCredentials(accessory: Accessory,
                                      callback: () -> Unit,
                                      failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Returns a nullable Boolean. isAdding applies to the whole devicesToChange list, and
     * provisionToThreadNetwork, which follows, mirrors writeThreadNetworkCredentials in shape.
     */
    suspend fun changeAuthorizedDevices(
        gateway: Accessory,
        devicesToChange: List<Accessory>,
        isAdding: Boolean
    ) : Boolean?

    fun provisionToThreadNetwork(accessory: Accessory,
                                 threadNetwork: ThreadNetwork,
                                 callback: () -> Unit,
                                 failure: ((Constants.FAILURE_REASON) -> Unit)? = null)

    /**
     * Returns Unit and takes no callback, so no result comes back through this signature.
     */
    fun getDebugModelNumber(accessory: Accessory, characteristic: Characteristic)

    /**
     * Like getDebugModelNumber, it gives no result or completion signal to the caller.
     */
    fun getVersionInfo(accessory: Accessory)
}
