package me.jalnerel.jalnerel.homekitclient.networking

import java.math.BigInteger
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.tlv.Tlv
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.mqtt.MQTTHelper

class WriteController : WriteCommands, ReadCommands {

    companion object {
        private const val logTag = "WriteController"
    }

    override fun readCommandInterface(accessory: Accessory, callback: ((Characteristic?) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val characteristic = accessory.getCharacteristic("43", "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD")
        val readRequest = QueuedRead(accessory, characteristic, object : QueuedRead.QueuedReadListener {
            override fun readCompleted(read: QueuedRead) {
                val bytes = read.characteristic?.byteArrayValue
                JalnerelLog.d(logTag,"CommandInterface - ci response: ${bytes?.joinToString("") { "%02X".format(it) }}")
                callback?.invoke(read.characteristic)
            }

            // Besides reporting the failure, the same state is requested over MQTT through the hub
            // as a fallback path.
            override fun readFailed(read: QueuedRead?, reason: Constants.FAILURE_REASON) {
                failure?.invoke(reason)
                publishToHub(accessory, MQTTHelper.onOffReadRequest(MQTTHelper.getModelType(accessory)))
            }
        })
        queueRead(readRequest)
    }

    override fun readAllSimpleSceneId(accessory: Accessory, callback: ((List<String>) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val tlv = Tlv(TlvType.LIST_SCENE, "")
        val bytes = tlv.formattedByteArray()
        val characteristic = accessory.getCharacteristic("43", "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD")
        JalnerelLog.d(logTag,"CommandInterface - get all scene ids by command: ${bytes.joinToString("") { "%02X".format(it) }}")

        val listener = object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                val response = write.characteristic?.byteArrayValue ?: ByteArray(0)
                // the scene ids follow the four header bytes, four bytes each
                val sceneIds = response.drop(4).chunked(4).map { BigInteger(1, it.toByteArray()).toString() }
                callback?.invoke(sceneIds)
            }

            override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                failure?.invoke(reason)
            }
        }
        val writeRequest = QueuedWrite(accessory, characteristic, bytes, bytes.count())
        writeRequest.listener = listener
        queueWrite(writeRequest)
    }

    override fun readCurrentSimpleScene(accessory: Accessory, callback: ((String) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val tlv = Tlv(TlvType.CURRENT_EFFECT, "")
        val bytes = tlv.formattedByteArray()
        val characteristic = accessory.getCharacteristic("43", "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD")
        JalnerelLog.d(logTag,"CommandInterface - get current scene by id command: ${bytes.joinToString("") { "%02X".format(it) }}")
        val listener = object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                val response = write.characteristic?.byteArrayValue
                JalnerelLog.d(logTag, "current scene of ${accessory.name}: ${response?.joinToString("") { "%02X".format(it) }}")
                // the scene id follows the four header bytes
                if (response != null && response.size > 4) {
                    callback?.invoke(BigInteger(1, response.sliceArray(IntRange(4, response.lastIndex))).toString())
                }
            }

            override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                failure?.invoke(reason)
            }
        }
        val writeRequest = QueuedWrite(accessory, characteristic, bytes, bytes.count())
        writeRequest.listener = listener
        queueWrite(writeRequest)
    }

    override fun readSceneById(accessory: Accessory, sceneId: String, callback: ((SimpleScene) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val tlv = Tlv(TlvType.GET_SCENE, BigInteger(sceneId))
        val bytes = tlv.formattedByteArray()
        val characteristic = accessory.getCharacteristic("43", "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD")
        JalnerelLog.d(logTag,"get scene $sceneId data command: ${bytes.joinToString("") { "%02X".format(it) }}")

        val listener = object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                JalnerelLog.d(logTag,"scene $sceneId: ${write.characteristic?.byteArrayValue?.joinToString("") { "%02X".format(it) }}")
                write.characteristic?.byteArrayValue?.let {
                    val s = it.joinToString("") { byte -> "%02X".format(byte) }
                    // The first two response bytes, as four hex digits, mark a scene reply. The
                    // scene body is read from byte 4 onward.
                    val requestFlag = s.substring(0, 4)
                    if (requestFlag == "8704") {
                        val simpleScene = SimpleSceneDAO.deserializeData(it.sliceArray(IntRange(4, it.lastIndex)), accessory.uuid!!)
                        // A reply can carry a different scene than the one asked for; only an
                        // exact id match reaches the callback.
                        if (simpleScene.sceneId.toString() == sceneId) {
                            JalnerelLog.d(logTag, "Saving new scene ${simpleScene.sceneId}")
                            callback?.invoke(simpleScene)
                        } else {
                            JalnerelLog.d(logTag,"Response not matching with ${simpleScene.sceneId}. Retrying the request")
                            readSceneById(accessory,sceneId,callback,failure)
                        }
                    } else {
                        JalnerelLog.d(logTag,"Try reading again no response $sceneId")
                        readSceneById(accessory,sceneId,callback,failure)

                    }
                } ?: run {
                    JalnerelLog.d(logTag,"Try reading again no response $sceneId")
                    readSceneById(accessory,sceneId,callback,failure)

                }
            }

            override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                JalnerelLog.e(logTag, "Failed to get scene by $sceneId: $reason")
                failure?.invoke(reason)
            }
        }
        val writeRequest = QueuedWrite(accessory, characteristic, bytes, bytes.count())
        writeRequest.listener = listener
        queueWrite(writeRequest)

    }


     override fun readAutoCCTStatus(accessory: Accessory?, callback: ((Boolean) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // With a null accessory, null is passed to queueRead and no read is built.
        queueRead(accessory?.let {
            val characteristic = it.getCharacteristic("43", "100")
            QueuedRead(it, characteristic, object : QueuedRead.QueuedReadListener {
                override fun readCompleted(read: QueuedRead) {
                    val value = read.characteristic?.byteArrayValue
                    // Only the first byte counts: any nonzero value is on. A null or empty value
                    // reads as off.
                    callback?.invoke((value?.firstOrNull()?.toInt() ?: 0) != 0)
                }

                override fun readFailed(read: QueuedRead?, reason: Constants.FAILURE_REASON) {
                    failure?.invoke(reason)
                }
            })
        })
    }

    override fun readAutoCCTConfig(accessory: Accessory?, callback: ((Characteristic?) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // For a null or non-Essentials accessory, nothing is queued and neither callback nor
        // failure is invoked. The same holds for readLongLat and readTimezone.
        if (accessory != null && accessory.isEssentials) {
            val characteristic = accessory.getCharacteristic("43", "101")
            queueRead(QueuedRead(accessory, characteristic,
                object : QueuedRead.QueuedReadListener {
                    override fun readCompleted(read: QueuedRead) {
                        callback?.invoke(read.characteristic)
                    }

                    override fun readFailed(read: QueuedRead?, reason: Constants.FAILURE_REASON) {
                        failure?.invoke(reason)
                    }
                })
            )
        }
}

    override fun readLongLat(accessory: Accessory?, callback: ((Characteristic?) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        if (accessory != null && accessory.isEssentials) {
            val characteristic = accessory.getCharacteristic("43", "102")
            queueRead(QueuedRead(accessory, characteristic,
                object : QueuedRead.QueuedReadListener {
                    override fun readCompleted(read: QueuedRead) {
                        callback?.invoke(read.characteristic)
                    }

                    override fun readFailed(read: QueuedRead?, reason: Constants.FAILURE_REASON) {
                        failure?.invoke(reason)
                    }
                })
            )
        }
}

    override fun readTimezone(accessory: Accessory?, callback: ((Characteristic?) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        if (accessory != null && accessory.isEssentials) {
            val characteristic = accessory.getCharacteristic("43", "103")
            queueRead(QueuedRead(accessory, characteristic,
                object : QueuedRead.QueuedReadListener {
                    override fun readCompleted(read: QueuedRead) {
                        callback?.invoke(read.characteristic)
                    }

                    override fun readFailed(read: QueuedRead?, reason: Constants.FAILURE_REASON) {
                        failure?.invoke(reason)
                    }
                })
            )
        }
    }

    override fun writeOnOff(accessory: Accessory, isOn: Boolean, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val characteristic = accessory.getCharacteristic("43", "25")
        val writeRequest = QueuedWrite(accessory, characteristic, isOn)
        writeRequest.listener = object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                callback?.invoke()
            }

            // A failed write is not passed to failure. The power request is published to the hub
            // instead. writeBrightness and writeAnimation follow the same rule.
            override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                publishToHub(accessory, MQTTHelper.createPowerRequest(MQTTHelper.getModelType(accessory),isOn))
            }
        }
        queueWrite(writeRequest)
    }

    override fun writeBrightness(accessory: Accessory, brightness: Int, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        JalnerelLog.d("ColorsFlag", "writing $brightness brightness to ${accessory.name}")
        val characteristic = accessory.getCharacteristic("43", "8")
        val writeRequest = QueuedWrite(accessory, characteristic, brightness)
        writeRequest.listener = object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                JalnerelLog.d("ColorsFlag", "wrote $brightness brightness to ${accessory.name}")
                callback?.invoke()
            }

            override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                JalnerelLog.d("ColorsFlag","failed to write $brightness brightness to ${accessory.name}: $reason")
                publishToHub(accessory, MQTTHelper.createBrightnessRequest(MQTTHelper.getModelType(accessory),brightness))
            }
        }
        queueWrite(writeRequest)
    }

    /**
     * Resumes with true once writeBrightness reports completion through its callback.
     */
    override suspend fun writeBrightnessSuspending(accessory: Accessory, brightness: Int): Boolean =
        suspendCancellableCoroutine { continuation ->
            writeBrightness(
                accessory,
                brightness,
                { continuation.resume(true) },
                { continuation.resume(false) }
            )
        }


    /**
     * Unreachable accessories are skipped. Non-Essentials writes are queued as one batch before
     * the Essentials batch. No listener is attached, so callback and failure are never invoked
     * here.
     */
    override fun writeBatchBrightness(accessories: List<Accessory>, brightness: Int, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val writeRequests = mutableListOf<QueuedWrite>()
        val essentialAccessories = mutableListOf<QueuedWrite>()
        for (accessory in accessories) {

            if (accessory.isReachable) {
                if (accessory.isEssentials) {
                    val characteristic = accessory.getCharacteristic(
                        "43",
                        "8"
                    )
                    essentialAccessories.add(QueuedWrite(accessory, characteristic, brightness))
                } else {
                    val characteristic = accessory.getCharacteristic(
                        "43",
                        "8"
                    )
                    writeRequests.add(QueuedWrite(accessory, characteristic, brightness))
                }
            }
        }

        queueWriteBatched(writeRequests)
        queueWriteBatched(essentialAccessories)
    }

    private var allowBatched = false
    override fun writeAnimation(accessory: Accessory, animationName: String, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        allowBatched = true
        val characteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
        val writeRequest = QueuedWrite(accessory, characteristic, animationName)

        // The power-on write is batched ahead of the animation write, so the accessory is switched
        // on before the animation is selected.
        val onOffCharacteristic = accessory.getCharacteristic("43", "25")
        val onOffRequest = QueuedWrite(accessory, onOffCharacteristic, true)

        // Only the animation write carries a listener; the power-on write reports nothing.
        writeRequest.listener = object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                callback?.invoke()
            }

            // After falling back to the hub, the animation selection is read back from the
            // accessory.
            override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                publishToHub(accessory, MQTTHelper.createAnimationRequest(MQTTHelper.getModelType(accessory),animationName))
                readAnimationSelect(accessory)
            }
        }
        queueWriteBatched(listOf(onOffRequest, writeRequest))

        allowBatched = false
    }

    override fun writeBasicAnimation(accessory: Accessory, basicAnimation: BasicAnimation, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // A temperature of exactly 0 means the colour is sent as HSV; any other value goes to
        // writeTemperature.
        if (basicAnimation.temperature == 0f) {
            val hsv = basicAnimation.getColorHSV()
            writeHSV(
                accessory,
                hsv[0],
                hsv[1] * 100,
                hsv[2] * 100,
                callback,
                failure
            )
        } else {
            writeTemperature(accessory, basicAnimation.temperature, callback, failure, true)
        }
    }

    override fun writeHSV(accessory: Accessory, hue: Float?, saturation: Float?, brightness: Float?, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        JalnerelLog.d("ColorsFlag", "write hsv $hue $saturation $brightness")

        val listener = object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                JalnerelLog.d("ColorsFlag", "wrote hsv $hue $saturation $brightness to ${accessory.name}")
                callback?.invoke()
            }

            override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                JalnerelLog.d("ColorsFlag", "failed to write hsv $hue $saturation $brightness to ${accessory.name}: $reason")
                failure?.invoke(reason)
            }
        }

        val hueCharacteristic = accessory.getCharacteristic("43", "13")
        val saturationCharacteristic = accessory.getCharacteristic("43", "2F")
        val brightnessCharacteristic = accessory.getCharacteristic("43", "8")

        val writeRequests = mutableListOf<QueuedWrite>()
        // Each null component is left out of the batch. If all three are null, an empty batch is
        // queued.
        hue?.let {
            val write = QueuedWrite(accessory, hueCharacteristic, it)
            // The same listener is attached to every component write, so callback or failure can
            // fire once per write, up to three times.
            write.listener = listener
            writeRequests.add(write)
        }
        saturation?.let {
            val write = QueuedWrite(accessory, saturationCharacteristic, it)
            write.listener = listener
            writeRequests.add(write)
        }
        brightness?.let {
            // Brightness is truncated to a whole number here, so 49.9 is sent as 49.
            val write = QueuedWrite(accessory, brightnessCharacteristic, it.toLong())
            write.listener = listener
            writeRequests.add(write)
        }
        queueWriteBatched(writeRequests)
    }

    }
