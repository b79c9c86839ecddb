package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.thread_border_router.NetworkManager
import me.jalnerel.jalnerel.homekitclient.networking.thread_border_router.RhythmModeManager
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.mqtt.MQTTHelper

public class WriteController : WriteCommands, ReadCommands {

    companion object

    //thread functions
    override fun writeThreadNetworkCredentials(accessory: Accessory, threadNetwork: ThreadNetwork, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val characteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD")
        val bytes = ThreadNetwork.writeCommandBytes(threadNetwork)

        val listener = writeThreadNetworkCredentialsListener(callback,failure)
        val queuedWrite = QueuedWrite(accessory, characteristic, bytes, bytes.size.toLong(), listener)
        // The !! throws if the accessory has no pairing id, before anything is queued.
        submitQueuedWrites(
            accessory.getAccessoryPairingId()!!,
            listOf(
                queuedWrite
            )
        )
    }
    override fun clearThreadNetworkCredentials(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val characteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD")
        val bytes = ThreadNetwork.clearCommandBytes()
        val listener = clearThreadNetworkCredentialsListener(callback, failure)
        val queuedWrite = QueuedWrite(accessory, characteristic, bytes, bytes.size.toLong(), listener)
        queueWrite(queuedWrite)
    }

    override fun readThreadNetworkCredentials(
        accessory: Accessory,
        callback: ((ThreadNetwork?) -> Unit)?,
        failure: ((Constants.FAILURE_REASON) -> Unit)?
    ) {
        val writeCharacteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD")
        val readCommandBytes = ThreadNetwork.readCommandBytes()
        // The reply is read from the 6904 characteristic, while the command goes to 6903. A
        // Realm-managed characteristic is swapped for an unmanaged copy from copyFromRealm, so the
        // queued read can use it apart from the Realm instance and thread it came from.
        val readCharacteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6904-CFA1-4D37-A10F-0071CEEEEEBD")?.let {
            if (it.isManaged()) {
                Realm.getDefaultInstance().copyFromRealm(it)
            } else {
                it
            }
        }

        val listener = readThreadNetworkCredentialsReadListener(callback,failure)
        queueWriteThenRead(accessory, writeCharacteristic, readCharacteristic, readCommandBytes, readCommandBytes.size.toLong(), listener)
    }

    override fun readThreadRole(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        JalnerelLog.d("WriteController", "readThreadRole")
        queueRead(
            QueuedRead(
                accessory,
                accessory.getCharacteristic("00000701-0000-1000-8000-0026BB765291", "00000703-0000-1000-8000-0026BB765291"),
                readThreadRoleListener(callback, failure)
            )
        )
    }

    override suspend fun readThreadRole(accessory: Accessory): Boolean {
        var rolePresent: Boolean = false;
        // If the read takes longer than 2000 ms, the block is cancelled and rolePresent keeps its
        // false default. A timeout therefore reports the same result as "no role".
        withTimeoutOrNull(2000) {
            rolePresent = readThreadRoleCheck(rolePresent, accessory)
        }

        return rolePresent
    }

    override fun setRhythmLegacyMode(accessory: Accessory, rhythmLegacyMode: Int, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // The work runs on a new single-thread executor, so callback and failure are invoked on
        // that thread, not the caller's. Any Exception from either step is reported as UNKNOWN.
        Executors.newSingleThreadExecutor().execute {
            try {
                // Set rhythm mode
                RhythmModeManager().setRhythmLegacyMode(accessory, rhythmLegacyMode, this@WriteController, null)

                // If the user wants to put the device into Rhythm with legacy mode
                // then we also need to change the network.
                if (rhythmLegacyMode == 2) {
                    // provision the device in the legacy network
                    NetworkManager().provisionBorderRouterToNetwork(accessory, this@WriteController, null)
                }

                callback?.invoke()
            }
            catch (e: Exception) {
                JalnerelLog.e("WriteController", "Error updating rhythm mode: ${e.message}")
                failure?.invoke(Constants.FAILURE_REASON.UNKNOWN)
            }
        }
    }


    //custom functions

    //Function allows writes to devices using custom Json String. YOU ARE
    //responsible for conforming the string to the proper formatting for Json
    internal fun writeCustom(accessory: Accessory, requestString: String, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        JalnerelLog.d("WriteController", "writing custom Json: $requestString")
        val controlCharacteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD")
        val bytes = requestString.toByteArray(StandardCharsets.UTF_8)
        // The position is the UTF-8 byte count, not the character count. For example, "é" counts
        // as 2.
        val position = requestString.toByteArray(StandardCharsets.UTF_8).size.toLong()

        val write = QueuedWrite(accessory, controlCharacteristic, bytes, position)
        write.setListener(object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                callback?.invoke()
            }
            override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                // If the control write fails while MQTT is connected, the same JSON is published
                // to the hub instead. The success callback then runs right after publishing, so
                // the caller sees success on this path.
                if (!accessory.isMQTTConnected()) {
                    failure?.invoke(reason)
                } else {
                    publishToHub(
                        accessory,
                        MQTTHelper.createAnimationWriteRequest(
                            MQTTHelper.getModelType(accessory),
                            requestString
                        )
                    )
                    callback?.invoke()
                }
            }
        })
        this.queueWrite(write)
    }

    override suspend fun writeProvisionChallenge(accessory: Accessory, challenge: String): String? {
        val maxRetries = 3
        val timeoutMillis = 3000L
        var backoffMillis = 100L
        val backoffFactor = 2.0
        val maxBackoffMillis = 1000L
        for (attempt in 0 until maxRetries) {
            // Use withTimeoutOrNull to limit the duration of each attempt
            val result = withTimeoutOrNull(timeoutMillis) {
                writeProvisionChallengeAttempt(
                        timeoutMillis,
                        maxRetries,
                        backoffMillis,
                        backoffFactor,
                        maxBackoffMillis,
                        accessory,
                        challenge
                )
            }

            // The final attempt's result is returned even when it is null. The loop makes at most
            // 3 attempts of up to 3000 ms each, with waits of 100 ms and then 200 ms between them,
            // for a worst case of about 9.3 s.
            if (result != null || attempt == maxRetries - 1) {
                return result
            }

            delay(backoffMillis)

            // Update the backoff delay with exponential growth and capping.
            backoffMillis = (backoffMillis * backoffFactor).toLong().coerceAtMost(maxBackoffMillis)
        }

        // Return null if retries are exhausted without a result.
        return null
    }

    override suspend fun changeAuthorizedDevices(
        gateway: Accessory,
        devicesToChange: List<Accessory>,
        isAdding: Boolean
    ): Boolean? {
        // --- Configuration ---
        val maxRetries = 3
        val timeoutMillis = 3000L // Timeout for each single attempt
        var backoffMillis = 100L
        val backoffFactor = 2.0       // Multiplier for exponential backoff
        val maxBackoffMillis = 1000L   // Cap on the backoff delay to prevent excessively long waits

        // --- Retry Loop with Exponential Backoff ---
        for (attempt in 0 until maxRetries) {
            // Use withTimeoutOrNull to limit the duration of each attempt
            val result = withTimeoutOrNull(timeoutMillis) {
                changeAuthorizedDevicesAttempt(
                        timeoutMillis,
                        maxRetries,
                        backoffMillis,
                        backoffFactor,
                        maxBackoffMillis,
                        gateway,
                        devicesToChange,
                        isAdding
                )
            }

            // The retry rule is the same as in writeProvisionChallenge: 3 attempts, waits of 100
            // ms and 200 ms, and the last result is returned as is.
            if (result != null || attempt == maxRetries - 1) {
                return result
            }

            delay(backoffMillis)

            // Update the backoff delay with exponential growth and capping.
            backoffMillis = (backoffMillis * backoffFactor).toLong().coerceAtMost(maxBackoffMillis)
        }

        // Return null if retries are exhausted without a result.
        return null
    }
}
