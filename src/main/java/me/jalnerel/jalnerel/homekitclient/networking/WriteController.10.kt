package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import java.io.IOException
import java.math.BigInteger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.tlv.Tlv
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.RemoteSide
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.ThreadNetwork
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every operation here is wrapped in QueuedWrite or QueuedRead and handed to a queue instead of
 * being sent directly. Completion is reported through the listener attached to each request.
 */
class WriteController : WriteCommands, ReadCommands {
    override fun writeRemoteSideAction(
        accessory: Accessory,
        remote: Remote,
        remoteSide: RemoteSide,
        animationName: String,
        callback: () -> Unit,
        failure: (FAILURE_REASON) -> Unit
    ) {
        // The request body has the shape {"command":"configureRemotes","remotes":[...]}, and the
        // array holds exactly one entry, for the given side.
        val requestDictionary = JSONObject()
        requestDictionary.put("command", "configureRemotes")
        requestDictionary.put("remotes", JSONArray().put(remote.formattedDictionaryForSide(remoteSide, animationName)))
        writeCustom(accessory, requestDictionary.toString(), callback, failure)
    }

    override fun writeAutoCCTConfig(
        accessory: Accessory,
        config: ByteArray,
        callback: (ByteArray) -> Unit,
        failure: (FAILURE_REASON) -> Unit
    ) {
        val autoCCTCharacteristic = accessory.getCharacteristic(
            "43",
            "101"
        )
        val autoCCTEnabledCharacteristic = accessory.getCharacteristic(
            "43",
            "100"
        )
        val autoCCTEditModeEnabledCharacteristic = accessory.getCharacteristic(
            "43",
            "25"
        )

        val listener = autoCCTConfigListener(accessory, callback, failure)
        val writeAutoCCTConfig = QueuedWrite(accessory, autoCCTCharacteristic, config, config.size)
        writeAutoCCTConfig.setListener(listener)

        // Only the config write carries a listener, so callback or failure is driven by that write
        // alone. The two enabling writes are queued after it in the same batch and report nothing.
        queueWriteBatched(
            listOf(
                writeAutoCCTConfig,
                QueuedWrite(accessory, autoCCTEnabledCharacteristic, true),
                QueuedWrite(accessory, autoCCTEditModeEnabledCharacteristic, true)
            )
        )
    }

    override fun writeAutoCCTEnabled(
        accessory: Accessory,
        enabled: Boolean,
        callback: () -> Unit,
        failure: (FAILURE_REASON) -> Unit
    ) {
        val autoCCTEnabledCharacteristic = accessory.getCharacteristic(
            "43",
            "100"
        )

        val autoCCTEditModeEnabledCharacteristic = accessory.getCharacteristic(
            "43",
            "25"
        )

        // Only the "100" write reports back, and this listener gets no failure handler.
        val listener = autoCCTEnabledListener(enabled, accessory, callback)
        val writeAutoCCTEnabled = QueuedWrite(accessory, autoCCTEnabledCharacteristic, enabled)
        writeAutoCCTEnabled.setListener(listener)

        // When enabling, characteristic "25" is also set to true in the same batch
        if (enabled) {
            queueWriteBatched(
                listOf(
                    writeAutoCCTEnabled,
                    QueuedWrite(accessory, autoCCTEditModeEnabledCharacteristic, true)))
        } else {
            // Disabling writes "100" only and leaves "25" as it is.
            queueWrite(writeAutoCCTEnabled)
        }
    }

    override fun writeLongLat(
        accessory: Accessory,
        data: ByteArray,
        callback: () -> Unit,
        failure: (FAILURE_REASON) -> Unit
    ) {
        val longLatCharacteristic = accessory.getCharacteristic(
            "43",
            "102"
        )

        val listener = longLatListener(callback)
        val writeLongLat = QueuedWrite(accessory, longLatCharacteristic, data, data.size)
        writeLongLat.setListener(listener)

        queueWrite(writeLongLat)
    }

    override fun writeTimezone(
        accessory: Accessory,
        tz: ByteArray,
        callback: () -> Unit,
        failure: (FAILURE_REASON) -> Unit
    ) {
        val timezoneCharacteristic = accessory.getCharacteristic(
            "43",
            "103"
        )

        val listener = timezoneListener(callback)
        val writeTimezone = QueuedWrite(accessory, timezoneCharacteristic, tz, tz.size)
        writeTimezone.setListener(listener)

        queueWrite(writeTimezone)
    }

    override fun writeTime(
        accessory: Accessory,
        time: ByteArray,
        callback: () -> Unit,
        failure: (FAILURE_REASON) -> Unit
    ) {
        val timeCharacteristic = accessory.getCharacteristic(
            "43",
            "143"
        )

        val listener = timeListener(callback)
        val writeTime = QueuedWrite(accessory, timeCharacteristic, time, time.size)
        writeTime.setListener(listener)

        queueWrite(writeTime)
    }

    override fun writeAutoCCT(
        accessory: Accessory,
        time: ByteArray,
        tz: ByteArray,
        longLat: ByteArray,
        config: ByteArray,
        callback: () -> Unit,
        failure: (FAILURE_REASON) -> Unit
    ) {
        val timeCharacteristic = accessory.getCharacteristic("43", "143")
        val geoLocationCharacteristic = accessory.getCharacteristic("43", "102")
        val timezoneCharacteristic = accessory.getCharacteristic("43", "103")
        val autoCCTConfigCharacteristic = accessory.getCharacteristic("43", "101")

        // Each of the four listeners gets its own slot in this array: time is 0, timezone 1,
        // geolocation 2 and config 3. The array length must match the number of listeners, and an
        // index must never be shared.
        val results = booleanArrayOf(false, false, false, false)

        val timeListener = queuedBatchWriteListener(accessory, results, callback, failure, 0)
        val timezoneListener = queuedBatchWriteListener(accessory, results, callback, failure, 1)
        val geoLocationListener = queuedBatchWriteListener(accessory, results, callback, failure, 2)
        val autoCCTConfigListener = queuedBatchWriteListener(accessory, results, callback, failure, 3)

        val writeTime = QueuedWrite(accessory, timeCharacteristic, time, time.size)
        writeTime.setListener(timeListener)

        val writeTimezone = QueuedWrite(accessory, timezoneCharacteristic, tz, tz.size)
        writeTimezone.setListener(timezoneListener)

        val writeGeoLocation = QueuedWrite(accessory, geoLocationCharacteristic, longLat, longLat.size)
        writeGeoLocation.setListener(geoLocationListener)

        val writeConfig = QueuedWrite(accessory, autoCCTConfigCharacteristic, config, config.size)
        writeConfig.setListener(autoCCTConfigListener)

        // All four parts are written as one batch in this order: time, timezone, geolocation,
        // config.
        queueWriteBatched(listOf(writeTime, writeTimezone, writeGeoLocation, writeConfig))
    }

    /*********************************/
    //   COMMAND INTERFACE CALLS
    /*********************************/

    override fun displaySimpleScene(
        accessory: Accessory,
        scene: SimpleScene,
        callback: () -> Unit,
        failure: (FAILURE_REASON) -> Unit
    ) {
        // The scene bytes are wrapped in a DISPLAY_SCENE TLV and sent over the command-interface
        // characteristic, the same one used for add, delete and activate.
        val formatted = Tlv(TlvType.DISPLAY_SCENE, scene.toByteArray()).formattedByteArray()
        val cChar = accessory.getCharacteristic(
            "43",
            "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD"
        )

        // Each byte is logged as unpadded hex with a trailing space. For example, 0x01, 0x0A and
        // 0xFF print as "1 A FF ", so the single digits cannot be told apart from the text alone.
        JalnerelLog.d(
            "WriteController",
            "CommandInterface - display scene by id command: " +
                formatted.joinToString("") { String.format("%X ", it) }
        )

        val listener = displaySceneListener(accessory, callback)
        val writeReq = QueuedWrite(accessory, cChar, formatted, formatted.count())
        writeReq.setListener(listener)
        queueWrite(writeReq)
    }

    override fun writeRetainOffState(
        accessory: Accessory,
        shouldRetainOffState: Boolean,
        callback: (ByteArray) -> Unit,
        failure: (FAILURE_REASON) -> Unit
    ) {
        // The flag is encoded as a single byte: 0x01 to retain the off state, 0x00 otherwise.
        val formatted =
            Tlv(TlvType.WRITE_RETAIN_OFF_STATE, byteArrayOf(if (shouldRetainOffState) 0x01 else 0x00)).formattedByteArray()
        val cChar = accessory.getCharacteristic(
            "43",
            "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD"
        )

        JalnerelLog.d(
            "WriteController",
            "CommandInterface - write retain off state command: " +
                formatted.joinToString("") { String.format("%X ", it) }
        )

        // The same listener is used for the read and the write, and the TLV type tells them apart.
        val listener = retainStateListenerCallback(TlvType.WRITE_RETAIN_OFF_STATE, callback, failure)
        val writeReq = QueuedWrite(accessory, cChar, formatted, formatted.count())
        writeReq.setListener(listener)
        queueWrite(writeReq)
    }

    @Throws(IOException::class)
    override fun readRetainOffState(
        accessory: Accessory,
        callback: (ByteArray) -> Unit,
        failure: (FAILURE_REASON) -> Unit
    ) {
        // A read request is sent as a TLV with an empty payload on the same command characteristic
        // as the writes. The reply comes back through the listener's ByteArray callback.
        val formatted = Tlv(TlvType.READ_RETAIN_OFF_STATE, "").formattedByteArray()
        val cChar = accessory.getCharacteristic(
            "43",
            "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD"
        )

        JalnerelLog.d(
            "WriteController",
            "CommandInterface - read retain off state command: " +
                formatted.joinToString("") { String.format("%X ", it) }
        )

        val listener = retainStateListenerCallback(TlvType.READ_RETAIN_OFF_STATE, callback, failure)
        val writeReq = QueuedWrite(accessory, cChar, formatted, formatted.count())
        writeReq.setListener(listener)
        queueWrite(writeReq)
    }

    override fun deleteSceneById(
        accessory: Accessory,
        sceneID: Int,
        callback: () -> Unit,
        failure: (FAILURE_REASON) -> Unit
    ) {
        // The scene id is widened to Long and passed as a BigInteger, so the TLV payload is built
        // from its numeric value rather than from a string.
        val formatted =
            Tlv(TlvType.DELETE_SCENE, BigInteger.valueOf(sceneID.toLong())).formattedByteArray()
        val cChar = accessory.getCharacteristic(
            "43",
            "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD"
        )

        JalnerelLog.d(
            "WriteController",
            "CommandInterface - delete scene by id command: " +
                formatted.joinToString("") { String.format("%X ", it) }
        )

        val listener = deleteSceneListener(callback)
        val writeReq =
            QueuedWrite(accessory, cChar, formatted, formatted.size.toLong())
        writeReq.setListener(listener)
        queueWrite(writeReq)
    }

    override fun startSceneById(
        accessory: Accessory,
        sceneID: Int,
        callback: () -> Unit,
        failure: (FAILURE_REASON) -> Unit
    ) {
        val formatted =
            Tlv(TlvType.ACTIVATE_SCENE, BigInteger.valueOf(sceneID.toLong())).formattedByteArray()
        val cChar = accessory.getCharacteristic(
            "43",
            "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD"
        )

        JalnerelLog.d(
            "WriteController",
            "CommandInterface - start scene by id command: " +
                formatted.joinToString("") { String.format("%X ", it) }
        )

        // The scene id is passed on so that the listener can tie the result to the scene that was
        // started.
        val listener = startSceneListener(accessory, sceneID, callback)
        val writeReq =
            QueuedWrite(accessory, cChar, formatted, formatted.size.toLong())
        writeReq.setListener(listener)
        queueWrite(writeReq)
    }

    override fun writeSimpleScene(
        accessory: Accessory,
        scene: SimpleScene,
        callback: () -> Unit,
        failure: (FAILURE_REASON) -> Unit
    ) {
        val formatted = Tlv(TlvType.ADD_SCENE, scene.toByteArray()).formattedByteArray()
        val cChar = accessory.getCharacteristic(
            "43",
            "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD"
        )

        JalnerelLog.d(
            "WriteController",
            "CommandInterface - write new scene: " +
                formatted.joinToString("") { String.format("%X ", it) }
        )

        val listener = writeSceneListener(scene, accessory, callback, failure)
        val writeReq = QueuedWrite(accessory, cChar, formatted, formatted.count())
        writeReq.setListener(listener)
        queueWrite(writeReq)
    }

    // Resumes with null on success, or with the failure reason
    override suspend fun writeSimpleScene(
        accessory: Accessory,
        scene: SimpleScene
    ): FAILURE_REASON? = suspendCoroutine { cont ->
        writeSimpleScene(accessory, scene, { cont.resume(null) }, { cont.resume(it) })
    }

    override fun writeCommandInterfaceCommand(
        accessory: Accessory,
        ci_command: ByteArray,
        callback: (ByteArray) -> Unit,
        failure: (FAILURE_REASON) -> Unit
    ) {
        val characteristic = accessory.getCharacteristic(
            "43",
            "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD"
        )

        val listener = commandInterfaceListener(callback)
        // The bytes are written as given, with no TLV wrapping, so the caller must supply an
        // already formatted command.
        val writeReq = QueuedWrite(accessory, characteristic, ci_command, ci_command.count())
        writeReq.setListener(listener)
        queueWrite(writeReq)
    }

    private fun retainStateListenerCallback(tlvType: TlvType, callback: (ByteArray) -> Unit, failure: (FAILURE_REASON) -> Unit): QueuedWrite.QueuedWriteListener {
        return retainStateListener(tlvType, callback, failure)
    }

    /*********************************/
    //   THREAD METHODS
    /*********************************/

    override fun readThreadNetwork(
            accessory: Accessory,
            callback: (ThreadNetwork) -> Unit,
            failure: (FAILURE_REASON) -> Unit
    ) {
        JalnerelLog.d(
            "WriteController",
            "Reading accessory network: ${accessory.accessoryPairingId}"
        )
        // If the accessory lacks this characteristic, no read is queued and neither callback nor
        // failure is ever invoked.
        accessory.getCharacteristic(
            "00000701-0000-1000-8000-0026BB765291",
            "00000704-0000-1000-8000-0026BB765291"
        )?.let {
            // we push copies of objects so they are not tied to current realm instance
            val readChar = if (it.isManaged) {
                Realm.getDefaultInstance().copyFromRealm(it)
            } else {
                it
            }
            val queuedRead = QueuedRead(
                accessory,
                readChar,
                threadNetworkListener(accessory, callback, failure)
            )
            val connection = AccessoryConnectionManager.getConnection(accessory)
            submitQueuedReads(connection, listOf(queuedRead))
            JalnerelLog.d(
                "WriteController",
                "Read accessory network: ${accessory.accessoryPairingId}"
            )
        }
    }

    override fun provisionToThreadNetwork(
            accessory: Accessory,
            threadNetwork: ThreadNetwork,
            callback: () -> Unit,
            failure: (FAILURE_REASON) -> Unit
    ) {
        val accessoryPairingId = accessory.accessoryPairingId
        JalnerelLog.d(
            "WriteController",
            "Provisioning accessory to network: $accessoryPairingId"
        )
        // If the characteristic is missing, nothing is written and neither callback nor failure
        // runs.
        accessory.getCharacteristic(
            "00000701-0000-1000-8000-0026BB765291",
            "00000704-0000-1000-8000-0026BB765291"
        )?.let {
            val listener = provisionListener(accessoryPairingId, callback, failure)
            JalnerelLog.d(
                "WriteController",
                "Provisioning thread command write: $accessoryPairingId threadNetwork: $threadNetwork"
            )
            val commandBytes = ThreadNetwork.writeTLVCommandBytes(threadNetwork)
            val queuedWrite = QueuedWrite(
                accessory,
                it,
                commandBytes,
                commandBytes.size.toLong(),
                listener
            )
            // accessoryPairingId must be non-null here, or the call throws a NullPointerException
            // before anything is submitted. Writes are submitted by pairing id, while the read
            // path goes through a connection.
            submitQueuedWrites(accessory.accessoryPairingId!!, listOf(queuedWrite))
        }
    }

}
