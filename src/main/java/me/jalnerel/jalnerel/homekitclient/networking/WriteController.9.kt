package me.jalnerel.jalnerel.homekitclient.networking

import android.util.Log
import kotlin.coroutines.suspendCoroutine
import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.JsonHelpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.getColorDictionary
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.Remote
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Write operations that send commands and JSON requests to an accessory.
class WriteController(
        private val interactor: NetworkInteractor
) : WriteCommands, ReadCommands {


    /**
     * Writes every paired action of the set, one command per action. Accessories with a null uuid
     * and unpaired actions are skipped. Hue and saturation go out as separate HSV writes, each
     * with the other components null.
     */
    override fun writeActionSet(actionSet: ActionSet, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {

        actionSet.accessories.forEach { accessory ->

            accessory.uuid?.let { accessoryUUID ->

                actionSet.getActionsForAccessoryUUID(accessoryUUID).forEach { action ->

                    if (action.isPaired) {
                        JalnerelLog.d("WriteController", "Write action: ${accessory.name!!} - ${action.characteristic?.type}, ${action.value}")
                        // Types are matched as exact strings, so short codes like "25" and full
                        // UUIDs must arrive in the same case and form as written here. Any other
                        // type is skipped without a write.
                        when (action.characteristic?.type) {

                            // Power State
                            "25" -> writeOnOff(accessory, action.booleanValue)

                            // Brightness
                            "8" -> writeBrightness(accessory, action.longValue.toInt())

                            // Temperature
                            "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD" -> writeTemperature(accessory, action.floatValue)

                            // Hue
                            "13" -> writeHSV(accessory, action.longValue.toFloat(), null, null)

                            // Saturation
                            "2F" -> writeHSV(accessory, null, action.longValue.toFloat(), null)

                            // Animation
                            "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD" -> writeActionAnimation(accessory, action)
                        }
                    }
                }
            }
        }
    }

    /**
     * An animation action holds at most one usable payload. The checks run in a fixed order: a
     * basic animation wins over a simple scene, and a simple scene wins over the string value.
     */
    private fun writeActionAnimation(accessory: Accessory, action: Action) {

        val basicAnimation = action.basicAnimation
        val simpleScene = action.simpleScene

        when {
            basicAnimation != null -> writeBasicAnimation(accessory, basicAnimation)
            // A scene with a null sceneId ends the method with no write at all. It does not fall
            // through to the string value.
            simpleScene != null -> startSceneById(accessory, simpleScene.sceneId ?: return)
            else -> writeAnimation(accessory, action.stringValue ?: "")
        }
    }


    /**
     * If building the display JSON throws JSONException, the caller gets INVALID_VALUE and nothing
     * is sent.
     */
    override fun writeDisplayPlayList(playlist: Playlist, accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        try{
            val request = playlist.displayJson.toString()

            JalnerelLog.d("WriteController", "writing playlist: $request")
            // The wrapper callback receives this controller, the request text and both uuids.
            writeCustom(accessory, request, writeDisplayPlayListCallback(this, accessory, request, accessory.uuid, playlist.uuid, callback, failure), failure)
        }
        catch (e: JSONException){
            failure?.invoke(FAILURE_REASON.INVALID_VALUE)
        }
    }

    override fun writeDisplayOnlinePlayList(
        accessory: Accessory,
        playlist: Playlist,
        callback: (() -> Unit)?,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {
        try {
            val request = playlist.displayFromOnlineJson.toString()

            JalnerelLog.d("WriteController", "writing online playlist: $request")
            // Unlike the local playlist, this callback wrapper gets no failure handler. Failures
            // reach the caller only through writeCustom.
            writeCustom(
                accessory, request, writeDisplayOnlinePlayListCallback(
                    accessory.uuid,
                    playlist.uuid,
                    callback
                ), failure
            )
            } catch (e: JSONException) {
                failure?.invoke(FAILURE_REASON.INVALID_VALUE)
            }
    }


    /**
     * The time request is built at call time, so each call sends a fresh value.
     */
    override fun writeControllerTime(accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        val request = JsonHelpers.setControllerTimeRequest()

        JalnerelLog.d("WriteController", "setting Controller time: $request")

        writeCustom(accessory, request, callback, failure)
    }

    /**
     * Turns the callback overload into a suspend call. The two adapters share one continuation, so
     * only one of them may resume it; a second resume throws IllegalStateException.
     */
    override suspend fun writeSaveAnimation(accessory: Accessory, animation: Animation): FAILURE_REASON? {

        return suspendCoroutine { continuation ->

            writeSaveAnimation(
                accessory,
                animation,
                saveAnimationCallback(continuation),
                saveAnimationFailure(continuation)
            )
        }
    }

    override fun writeDeviceTransition(
            accessory: Accessory,
            transition: Boolean,
            callback: (() -> Unit)?,
            failure: ((FAILURE_REASON) -> Unit)?
    ) {

        // A single command name carries the state; true and false map to two different commands.
        val request = JSONObject()
                .put("command", if (transition) "enableSceneChangeAnimation" else "disableSceneChangeAnimation")
                .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeBrightnessConfig(
            accessory: Accessory,
            enabled: Boolean,
            mode: Int,
            min: Int,
            max: Int,
            callback: (() -> Unit)?,
            failure: ((FAILURE_REASON) -> Unit)?
    ) {

        // min and max are sent as given, with no range or ordering check.
        val sensor = JSONObject()
                .put("enabled", enabled)
                .put("brightnessSensorMode", mode)
                .put("userMaxBrightness", max)
                .put("userMinBrightness", min)

        val request = JSONObject()
                .put("command", "setBrightnessSensorConfig")
                .put("brightnessSensorConfig", sensor)
                .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeTouchConfig(
            accessory: Accessory,
            gesture: ArrayList<String>,
            systemAction: ArrayList<String>,
            callback: (() -> Unit)?,
            failure: ((FAILURE_REASON) -> Unit)?
    ) {

        try {
            val request = JSONObject()
            request.put("command", "configureTouch")

            val gest = JSONArray()

            // Gestures and actions are read as parallel lists by index. systemAction must be at
            // least as long as gesture, and any extra actions are ignored.
            for (x in gesture.indices)
                gest.put(JSONObject()
                        .put("gesture", gesture[x])
                        .put("action", if (systemAction[x] == "null") JSONObject.NULL else systemAction[x]))

            val gestureActions = JSONObject().put("gestureActions", gest)
            // Gesture actions are nested as touchConfig.userSystemConfig.gestureActions.
            request.put("touchConfig",
                    JSONObject().put("userSystemConfig", gestureActions))


            writeCustom(accessory, request.toString(), callback, failure)

        } catch (e: JSONException) {
            Log.e("DeviceSetting", "Error when making touch gesture configuration request", e)
        }
    }

    /**
     * Uses the same configureTouch command as writeTouchConfig, but userSystemConfig carries only
     * the enabled flag.
     */
    override fun writeTouchEnabled(accessory: Accessory, enabled: Boolean, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        val request = JSONObject()
        request.put("command", "configureTouch")
        request.put("touchConfig",
                JSONObject().put("userSystemConfig",
                        JSONObject().put("enabled", enabled)
                )
        )

        writeCustom(accessory, request.toString(), callback, failure)
    }

    override fun writeGlobalTouchEnabled(accessory: Accessory, enabled: Boolean, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        val request = JSONObject()
                .put("command", "setTouchKillSwitch")
                .put("touchKillSwitchOn", enabled)
                .toString()
        writeCustom(accessory, request, callback, failure)
    }

    override fun writeDeleteSchedules(
            accessory: Accessory,
            scheduleArray: JSONArray,
            callback: (() -> Unit)?,
            failure: ((FAILURE_REASON) -> Unit)?
    ) {

        // The schedule array is passed to the request helper unchanged.
        writeCustom(accessory, JsonHelpers.removeSchedulesRequest(scheduleArray), callback, failure)
    }

    override fun writeSaveSchedules(
            accessory: Accessory,
            scheduleArray: JSONArray,
            callback: (() -> Unit)?,
            failure: ((FAILURE_REASON) -> Unit)?
    ) {

        writeCustom(accessory, JsonHelpers.addSchedulesRequest(scheduleArray), callback, failure)
    }

    override fun writeEnableSchedules(
            accessory: Accessory,
            scheduleArray: JSONArray,
            enabled: Boolean,
            callback: (() -> Unit)?,
            failure: ((FAILURE_REASON) -> Unit)?
    ) {

        // One enabled flag is applied to every schedule in the array.
        writeCustom(accessory, JsonHelpers.changeSchedulesEnabledRequest(scheduleArray, enabled), callback, failure)
    }

    override fun writeShowMotionSensor(
            accessory: Accessory,
            show: Boolean,
            callback: (() -> Unit)?,
            failure: ((FAILURE_REASON) -> Unit)?
    ) {

        val request = JSONObject()
                .put("command", if (show) "showMotionSensor" else "hideMotionSensor")
                .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeEnableHeatMap(
            accessory: Accessory,
            enable: Boolean,
            callback: (() -> Unit)?,
            failure: ((FAILURE_REASON) -> Unit)?
    ) {

        val request = JSONObject()
                .put("command", if (enable) "enableHeatmap" else "disableHeatmap")
                .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeStartBrightnessCalibration(accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {

        val request = JSONObject()
                .put("command", "startBrightnessSensorCalibration")
                .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeStopBrightnessCalibration(accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {

        val request = JSONObject()
                .put("command", "stopBrightnessSensorCalibration")
                .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeResetCalibration(accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {

        val request = JSONObject()
                .put("command", "clearPrCalibration")
                .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeStartCalibration(accessory: Accessory, hsv: FloatArray, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {

        val request = JSONObject()
        request.put("command", "startPrCalibration")

        // The hsv array goes through getColorDictionary as is, and the result is sent as
        // calibrationColor.
        val color = getColorDictionary(hsv)
        request.put("calibrationColor", color)

        writeCustom(accessory, request.toString(), callback, failure)
    }

    override fun writeSetCalibration(
        accessory: Accessory,
        calibrationValues: JSONArray,
        callback: (() -> Unit)?,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {

        // calibrationValues is embedded unchanged, so the caller must supply the full array.
        val request = JSONObject()
            .put("command", "setPrCalibration")
            .put("calibrationValues", calibrationValues)
            .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeDiscardCalibration(accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {

        val request = JSONObject()
                .put("command", "discardPrCalibration")
                .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeSaveCalibration(accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {

        val request = JSONObject()
                .put("command", "applyPrCalibration")
                .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeIdentifyRemote(accessory: Accessory, remoteUUID: Long, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {

        // remoteUid is sent as a JSON number.
        val request = JSONObject()
                .put("command", "identifyRemote")
                .put("remoteUid", remoteUUID)
                .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeDeleteRemote(accessory: Accessory, remote: Remote, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {

        // The remote's accessoryIdDictionary is sent under "remotes".
        val request = JSONObject()
                .put("command", "deleteRemotes")
                .put("remotes", remote.accessoryIdDictionary)
                .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeSetRemoteDfu(accessory: Accessory, remoteUUID: String, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {

        // remoteUUID must be a decimal integer string. toLong() throws NumberFormatException
        // otherwise, and that exception is not caught here. The value is sent as a JSON number,
        // not a string.
        val request = JSONObject()
                .put("command", "setRemoteDfu")
                .put("remoteUid", remoteUUID.toLong())
                .toString()

        writeCustom(accessory, request, callback, failure)
    }
}
