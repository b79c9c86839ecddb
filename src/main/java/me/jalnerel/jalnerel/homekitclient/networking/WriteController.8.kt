package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.mqtt.MQTTHelper
import org.json.JSONException
import org.json.JSONObject

class WriteController : ReadCommands, WriteCommands {

    override suspend fun writeHsvSuspending(
        accessory: Accessory,
        hue: Float,
        saturation: Float,
        brightness: Float,
    ): Boolean {
        // The coroutine resumes with true when the success callback runs and false when the
        // failure callback runs. Each callback is expected to run at most once, because resuming
        // twice throws.
        return suspendCancellableCoroutine { cont ->
            writeHSV(accessory, hue, saturation, brightness,
                { cont.resume(true) },
                { cont.resume(false) },
            )
        }
    }

    override fun writeTemperature(
        accessory: Accessory,
        temperature: Float,
        callback: (() -> Unit)?,
        failure: ((Constants.FAILURE_REASON) -> Unit)?,
        basicAnimation: Boolean,
    ) {
        JalnerelLog.d("ColorsFlag", "writing $temperature temperature to ${accessory.name}")
        var writeTemp = temperature
        // Elements accessories use the standard CE characteristic, and every other accessory uses
        // the vendor temperature characteristic. The two take different units, as handled below.
        val characteristic = if (accessory.isElements) accessory.getCharacteristic("43", "CE") else {
            accessory.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")
        }

        // The CE characteristic takes the colour temperature in mireds
        if (characteristic?.type?.equals("CE") == true) {
            // The CE characteristic expects mireds, so kelvin is converted as 1,000,000 / K; for
            // example, 4000 K becomes 250 and 2700 K becomes about 370.37. The division is done in
            // Float, so the fraction is kept until the write below.
            writeTemp = 1_000_000 / writeTemp
        }
        val writeListener = object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                callback?.invoke()
            }

            override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                JalnerelLog.d(
                    "ColorsFlag",
                    "Writing temperature $temperature (${writeTemp.toLong()}) to ${accessory.name} ${characteristic?.type} failed: $reason",
                )
            }
        }
        JalnerelLog.d(
            "ColorsFlag",
            "Writing temperature: ${writeTemp.toLong()}" + " to " + "${characteristic?.type}",
        )
        // The nullable String equals extension returns false for a null type, so a missing
        // characteristic takes the Float branch.
        if (characteristic?.type.equals("CE")) {
            // The CE write sends whole mireds, truncated by toLong; for example, 370.37 becomes
            // 370.
            queueWrite(
                QueuedWrite(accessory, characteristic, writeTemp.toLong()).apply {
                    listener = writeListener
                },
            )
        } else {
            // The vendor characteristic receives the original kelvin Float unchanged.
            queueWrite(
                QueuedWrite(accessory, characteristic, writeTemp).apply {
                    listener = writeListener
                },
            )
        }
    }

    override suspend fun writeTemperatureSuspending(accessory: Accessory, temperature: Float): Boolean {
        // This resumes only through one of the two lambdas passed here, so the call stays
        // suspended until writeTemperature invokes one of them.
        return suspendCancellableCoroutine { cont ->
            writeTemperature(
                accessory,
                temperature,
                { cont.resume(true) },
                { cont.resume(false) },
            )
        }
    }

    override fun writeOrientation(accessory: Accessory, angle: Float, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueWrite(
            QueuedWrite(accessory, accessory.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7904-CFA1-4D37-A10F-0071CEEEEEBD"), angle.toLong()).apply {
                listener = object : QueuedWrite.QueuedWriteListener {
                    override fun writeCompleted(write: QueuedWrite) {
                        callback?.invoke()
                    }

                    // Fall back to the hub over MQTT when the direct write fails
                    override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                        // The hub request carries the angle truncated by toInt, so 45.7 is sent as
                        // 45. The direct write sends angle.toLong(), which truncates the same way.
                        publishToHub(accessory, MQTTHelper.createOrientationRequest(MQTTHelper.getModelType(accessory), angle.toInt()))
                    }
                }
            },
        )
    }

    override fun writeRhythmMode(accessory: Accessory, mode: Int, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // When the accessory lacks this characteristic, nothing is queued and neither callback is
        // called.
        accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6908-CFA1-4D37-A10F-0071CEEEEEBD")?.let { characteristic ->
            queueWrite(
                QueuedWrite(accessory, characteristic, mode).apply {
                    listener = object : QueuedWrite.QueuedWriteListener {
                        override fun writeCompleted(write: QueuedWrite) {
                            callback?.invoke()
                        }

                        override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                            publishToHub(accessory, MQTTHelper.createRhythmModeRequest(MQTTHelper.getModelType(accessory), mode))
                        }
                    }
                },
            )
        }
    }

    override fun writeCloudSync(accessory: Accessory, mode: Int, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueWrite(
            QueuedWrite(accessory, accessory.getCharacteristic("A18EB901-CFA1-4D37-A10F-0071CEEEEEBD", "A18EB902-CFA1-4D37-A10F-0071CEEEEEBD"), mode).apply {
                listener = object : QueuedWrite.QueuedWriteListener {
                    override fun writeCompleted(write: QueuedWrite) {
                        callback?.invoke()
                    }

                    override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                        publishToHub(accessory, MQTTHelper.createCloudSyncStateRequest(MQTTHelper.getModelType(accessory), mode))
                    }
                }
            },
        )
    }

    override fun writeCloudRestore(accessory: Accessory, restore: Boolean, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueWrite(
            QueuedWrite(accessory, accessory.getCharacteristic("A18EB901-CFA1-4D37-A10F-0071CEEEEEBD", "A18EB903-CFA1-4D37-A10F-0071CEEEEEBD"), restore).apply {
                listener = object : QueuedWrite.QueuedWriteListener {
                    override fun writeCompleted(write: QueuedWrite) {
                        callback?.invoke()
                    }

                    override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                        publishToHub(accessory, MQTTHelper.createRestoreFromCloudRequest(MQTTHelper.getModelType(accessory), restore))
                    }
                }
            },
        )
    }

    override fun writeDeviceIdentify(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueWrite(
            QueuedWrite(accessory, accessory.getCharacteristic("3E", "14"), true).apply {
                listener = object : QueuedWrite.QueuedWriteListener {
                    override fun writeCompleted(write: QueuedWrite) {
                        callback?.invoke()
                    }

                    override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                        publishToHub(accessory, MQTTHelper.createIdentifyRequest(MQTTHelper.getModelType(accessory)))
                    }
                }
            },
        )
    }

    override fun writeAccessoryPaired(accessory: Accessory, paired: Boolean, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val characteristic = accessory.getCharacteristic("43", "00")
        JalnerelLog.d("WriteController", "Writing ${accessory.name} as ${if (paired) "paired" else "unpaired"}")
        val pairedListener = object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                callback?.invoke()
            }

            // Pairing state has no hub fallback, so a failure goes straight to the caller.
            override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                JalnerelLog.d("WriteController", "Writing ${accessory.name} as ${if (paired) "paired" else "unpaired"} failed: $reason")
                failure?.invoke(reason)
            }
        }
        queueWrite(
            QueuedWrite(accessory, characteristic, paired).apply {
                listener = pairedListener
            },
        )
    }

    override fun writeDeleteService(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueWrite(
            QueuedWrite(accessory, accessory.getCharacteristic("A18E3901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E3902-CFA1-4D37-A10F-0071CEEEEEBD"), true).apply {
                listener = object : QueuedWrite.QueuedWriteListener {
                    override fun writeCompleted(write: QueuedWrite) {
                        callback?.invoke()
                    }

                    // Deleting the service has no hub fallback, so the failure reason is passed
                    // straight back to the caller.
                    override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                        failure?.invoke(reason)
                    }
                }
            },
        )
    }

    override fun writeUpdateFirmware(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // When the firmware characteristic is absent, nothing is queued and neither callback
        // fires.
        accessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1902-CFA1-4D37-A10F-0071CEEEEEBD")?.let { characteristic ->
            queueWrite(
                QueuedWrite(accessory, characteristic, true).apply {
                    listener = object : QueuedWrite.QueuedWriteListener {
                        override fun writeCompleted(write: QueuedWrite) {
                            // Listeners are forced to 1f on completion, so they reach full
                            // progress even if the last progress update reported less.
                            notifyProgressListeners(accessory, characteristic, 1f)
                            callback?.invoke()
                        }

                        override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                            failure?.invoke(reason)
                        }
                    }
                    // Intermediate progress goes to the same listeners as the final 1f.
                    progressListener = { progress ->
                        notifyProgressListeners(accessory, characteristic, progress)
                    }
                },
            )
        }
    }

    override fun writeDeleteAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // A delete request identifies the animation only by its name and version.
        val request = JSONObject()
        request.put("command", "delete")
        request.put("version", animation.version)
        request.put("animName", animation.name)
        writeCustom(accessory, request.toString(), callback, failure)
    }

    override fun writeRenameAnimation(accessory: Accessory, animation: Animation, newName: String, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        writeCustom(
            accessory,
            animation
                .formattedDictionary(accessory.latestSupportedAnimationVersion(), false)
                .put("command", "rename")
                .put("version", "1.0")
                .put("animName", animation.name)
                .put("newName", newName)
                .toString(),
            callback,
            failure,
        )
    }

    override fun writePreviewStaticAnimation(accessory: Accessory, palette: Palette, animationString: String, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val animation = Animation()
        animation.flowFactor = 0f
        animation.explodeFactor = 0f
        animation.pluginUuid = ""
        animation.pluginType = "color"
        animation.palette = palette

        // This only fills in a direction when the new Animation has none, so a non-empty default
        // is kept.
        if (animation.direction.isNullOrEmpty()) {
            animation.direction = "left"
        }

        animation.animationType = Constants.ANIMATION_TYPE.STATIC
        animation.loop = false
        // The template is built from the fields set above, so those fields must be assigned before
        // this call.
        val request = animation.formattedStaticTemplate(accessory.latestSupportedAnimationVersion())
        // These puts come after the template, so they replace any same-named keys the template
        // produced.
        request.put("loop", false)
        request.put("command", "display")
        request.put("animData", animationString)
        // The palette is formatted for the accessory's latest supported animation version, the
        // same version used for the template.
        request.put("palette", palette.formattedArray(accessory.latestSupportedAnimationVersion()))
        writeCustom(accessory, request.toString(), callback, failure)
    }

    override fun writePreviewAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // If building the request throws JSONException, the caller gets INVALID_VALUE instead of
        // an exception.
        try {
            writeCustom(
                accessory,
                animation.formattedDictionary(accessory.latestSupportedAnimationVersion(), true)
                    .put("command", "display")
                    .toString(),
                callback,
                failure,
            )
        } catch (_: JSONException) {
            failure?.invoke(Constants.FAILURE_REASON.INVALID_VALUE)
        }
    }

    /**
     * An overlay request sends the palette under "overlayPalette" together with the raw animation
     * data.
     */
    override fun writePreviewOverlayAnimation(accessory: Accessory, animationString: String, palette: Palette, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        try {
            writeCustom(
                accessory,
                JSONObject()
                    .put("overlayPalette", palette.formattedArray(accessory.latestSupportedAnimationVersion()))
                    .put("command", "displayOverlay")
                    .put("animData", animationString)
                    .toString(),
                callback,
                failure,
            )
        } catch (_: JSONException) {
            failure?.invoke(Constants.FAILURE_REASON.INVALID_VALUE)
        }
    }

    override fun writePreviewBaseAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        try {
            writeCustom(
                accessory,
                animation
                    .formattedDictionary(accessory.latestSupportedAnimationVersion(), false)
                    .put("command", "displayBaseEffect")
                    .remove("animName")
                    .toString(),
                callback,
                failure,
            )
        } catch (_: JSONException) {
            failure?.invoke(Constants.FAILURE_REASON.INVALID_VALUE)
        }
    }

    /**
     * The "add" command stores the animation on the device, while "display" only previews it.
     */
    override fun writeSaveAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        try {
            writeCustom(
                accessory,
                animation
                    .formattedDictionary(accessory.latestSupportedAnimationVersion(), true)
                    .put("command", "add")
                    .toString(),
                {
                    // The success log runs before the caller's callback, and the caller's failure
                    // handler is passed through unchanged.
                    JalnerelLog.d("WriteController", "Saved ${animation.name} to ${accessory.name}")
                    callback?.invoke()
                },
                failure,
            )
        } catch (_: JSONException) {
            failure?.invoke(Constants.FAILURE_REASON.INVALID_VALUE)
        }
    }

    companion object
}
