package me.jalnerel.jalnerel.homekitclient.networking

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.nio.charset.StandardCharsets
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

class WriteController : ReadCommands, WriteCommands {

    private var allowBatched = false
    var listener: WriteControllerListener? = null
    internal lateinit var runnable: Runnable
    /**
     * Keyed by accessory pairing id, then by characteristic uuid, each holding the writes pending
     * for that characteristic.
     */
    private val queuedWrites = HashMap<String, HashMap<String, ArrayList<QueuedWrite>>>()
    private var lastWriteTime: Long = 0
    /**
     * Pairing ids of accessories that already have a write-then-read in progress.
     */
    private val blockedQueuedWrites: MutableSet<String> = HashSet()
    private var progressListeners = arrayListOf<WriteCommands.ProgressListener>()

    interface WriteControllerListener {
        fun didUpdateCharacteristic(
            controller: WriteController,
            characteristic: List<Characteristic>,
            accessory: Accessory
        )
    }

    override fun addProgressListener(progressListener: WriteCommands.ProgressListener) {
        synchronized(progressListeners) {
            // Adding the same listener twice has no effect.
            if (!progressListeners.contains(progressListener)) {
                progressListeners.add(progressListener)
            }
        }
    }

    override fun removeProgressListener(progressListener: WriteCommands.ProgressListener) {
        synchronized(progressListeners) {
            if (progressListeners.contains(progressListener)) {
                progressListeners.remove(progressListener)
            }
        }
    }

    private fun notifyProgressListeners(
        accessory: Accessory,
        characteristic: Characteristic,
        progress: Float
    ) {
        // Callbacks run while the lock is held. A listener that adds or removes listeners from
        // inside its callback changes the list during iteration and throws.
        synchronized(progressListeners) {
            for (listener in progressListeners) {
                listener.progressUpdated(accessory, characteristic, progress)
            }
        }
    }

    private fun queuedBatchWriteListener(
        accessory: Accessory,
        writeComplete: BooleanArray,
        callback: () -> Unit,
        failure: (Constants.FAILURE_REASON) -> Unit,
        index: Int
    ): QueuedWrite.QueuedWriteListener {
        return QueuedBatchWriteListener(
            writeComplete,
            index,
            callback,
            accessory,
            failure
        )
    }

    private fun trySubmitActions(force: Boolean) {
        Log.d("WriteController", "try to submit " + System.currentTimeMillis() + ", last time was " + lastWriteTime);
        // Submits now only if more than 300 ms have passed since the last write-then-read started;
        // otherwise it retries once after 500 ms. Example: last time 1000, now 1200, so the gap is
        // 200 and submission moves to about 1700.
        if (System.currentTimeMillis() - lastWriteTime > 300) {
            submitActions(force);
        } else {
            Log.d("WriteController", "retry to submit after 0.5s at " + System.currentTimeMillis() + ", last time was " + lastWriteTime);
            // Handler() with no arguments binds to the calling thread's looper and throws on a
            // thread that has none, so one is prepared first.
            if (Looper.myLooper() == null) {
                Looper.prepare()
            }
            Handler().postDelayed(
                { submitActions(force) },
                500 // value in ms
            )
        }
    }

    /**
     * This function allows the client to queue write commands without overwriting earlier
     * queued writes to the same characteristic
     * @param actions: list of write commands needed to be submitted
     */
    private fun queueWriteBatched(actions: List<QueuedWrite>) {
        Log.d("WriteController", "queueWriteBatched")

        // While this flag is true, each write to a characteristic is appended to its list instead
        // of replacing the pending one. This keeps every write of the batch.
        allowBatched = true
        for (action in actions) {
            // Returning here drops the remaining actions and skips submission. Actions accepted
            // earlier in the loop stay queued.
            if (action.accessory == null) {
                Log.e("WriteController", "Accessory cannot be null!")
                return
            }

            if (action.characteristic == null) {
                Log.e("WriteController", "Characteristic cannot be null!")
                return
            }

            // A null value is only logged, and the write is still queued.
            if (action.characteristic?.value == null) {
                Log.e("WriteController", "Characteristic value cannot be null!")
            }

            Log.d("WriteController", "Write Characteristic added to queue: " + action.characteristic!!.type!!)

            // The per-accessory map is created only for a valid accessory. The lookups below
            // require that an entry already exists for this pairing id.
            if (action.accessory.isValid()) {
                if (queuedWrites[action.accessory.accessoryPairingId!!] == null) {
                    queuedWrites[action.accessory.accessoryPairingId!!] = HashMap()
                }
            }

            if (queuedWrites[action.accessory.accessoryPairingId!!]!![action.characteristic!!.uuid] == null) {
                val writesList = arrayListOf<QueuedWrite>()
                writesList.add(action)
                queuedWrites[action.accessory.accessoryPairingId!!]!![action.characteristic!!.uuid!!] =
                    writesList
            } else {
                val writesList: ArrayList<QueuedWrite> =
                    queuedWrites[action.accessory.accessoryPairingId!!]!![action.characteristic!!.uuid]!!
                // Outside a batch, the first pending write for a characteristic is overwritten, so
                // only the newest value is kept.
                if (!allowBatched) {
                    if (writesList.size != 0) {
                        writesList[0] = action
                    } else {
                        writesList.add(action)
                    }
                } else {
                    writesList.add(action)
                }
            }
        }
        trySubmitActions(true)
        // Reset only after submission, so queueWrite calls made outside a batch go back to
        // replacing pending writes.
        allowBatched = false
    }

    /**
     * This allows to queue additional characteristic writes
     * @param action: additional action
     */
    fun queueWrite(action: QueuedWrite?) {
        Log.d("WriteController", "queueWrite")
        if (action == null) {
            Log.e("WriteController", "Action cannot be null!")
            return
        }

        if (action.accessory == null) {
            Log.e("WriteController", "Accessory cannot be null!")
            return
        }

        if (action.characteristic == null) {
            Log.e("WriteController", "Characteristic cannot be null!")
            return
        }

        if (action.characteristic?.value == null) {
            Log.e("WriteController", "Characteristic value cannot be null!")
        }

        // The pairing id keys the outer map, so a write without one cannot be stored.
        if (action.accessory!!.accessoryPairingId == null) {
            Log.e("WriteController", "accessoryPairingId value cannot be null!")
            return
        }

        Log.d("WriteController", "Write Characteristic added to queue: " + action.characteristic!!.type!!)

        if (action.accessory!!.isValid()) {
            if (queuedWrites[action.accessory!!.accessoryPairingId!!] == null) {
                queuedWrites[action.accessory!!.accessoryPairingId!!] = HashMap()
            }
        }
        if (queuedWrites[action.accessory!!.accessoryPairingId]!![action.characteristic!!.uuid] == null) {
            val writesList = arrayListOf<QueuedWrite>()
            writesList.add(action)
            queuedWrites[action.accessory!!.accessoryPairingId!!]!![action.characteristic!!.uuid!!] =
                writesList
        } else {
            val writesList: ArrayList<QueuedWrite> =
                queuedWrites[action.accessory!!.accessoryPairingId]!![action.characteristic!!.uuid]!!

            if (!allowBatched) {
                if (writesList.size != 0) {
                    writesList[0] = action;
                } else {
                    writesList.add(action)
                }
            } else {
                writesList.add(action)
            }
        }
        trySubmitActions(true)
    }

    override fun queueWriteThenRead(
        accessory: Accessory,
        request: String,
        readListener: QueuedRead.QueuedReadListener
    ) {
        queueWriteThenRead(
            accessory,
            request.toByteArray(StandardCharsets.UTF_8),
            request.toByteArray(StandardCharsets.UTF_8).size.toLong(),
            readListener
        )
    }

    private fun queueWriteThenRead(
        accessory: Accessory,
        bytes: ByteArray,
        byteLength: Long,
        readListener: QueuedRead.QueuedReadListener
    ) {
        val writeCommandCharacteristic =
            accessory.getCharacteristic(
                "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD"
            )
        val readResponseCharacteristic =
            accessory.getCharacteristic(
                "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                "A18E6904-CFA1-4D37-A10F-0071CEEEEEBD"
            )
        queueWriteThenRead(
            accessory,
            writeCommandCharacteristic,
            readResponseCharacteristic,
            bytes,
            byteLength,
            readListener
        )
    }

    private fun queueWriteThenRead(
        accessory: Accessory,
        writeCommandCharacteristic: Characteristic?,
        readResponseCharacteristic: Characteristic?,
        bytes: ByteArray,
        byteLength: Long,
        readListener: QueuedRead.QueuedReadListener
    ) {
        // Set even when the request is only deferred, so any call here holds back trySubmitActions
        // for the next 300 ms.
        lastWriteTime = System.currentTimeMillis()
        val readRequest = QueuedRead(accessory, readResponseCharacteristic, readListener)

        // If the command characteristic is missing, blockQueueWriteThenRead is never called, so
        // the accessory is not marked busy and the request is stored instead. The response
        // characteristic may still be null on the send path.
        if (writeCommandCharacteristic != null && blockQueueWriteThenRead(accessory)) {

            val connection = AccessoryConnectionManager.getConnection(accessory);

            val writeRequest = QueuedWrite(
                accessory,
                writeCommandCharacteristic,
                bytes,
                byteLength,
                WriteThenReadQueuedWriteListener(
                    this,
                    readResponseCharacteristic,
                    readRequest,
                    accessory,
                    connection,
                    bytes
                )
            )

            JalnerelLog.d("WriteController", "Begin WriteRead Request " + String(bytes, StandardCharsets.UTF_8))
            this.submitQueuedWrites(
                connection,
                listOf(writeRequest),
                emptyList()
            )
        } else {
            val q = QueuedWriteThenRead(
                accessory,
                bytes,
                byteLength,
                readListener
            )
            addWriteThenReadToQueue(q)
        }
    }

    /**
     * Replays a stored request through the full path, so it is stored again if the accessory is
     * still blocked.
     */
    private fun queueWriteThenRead(q: QueuedWriteThenRead) {
        queueWriteThenRead(q.accessory, q.bytes, q.byteLength, q.queuedReadListener)
    }

    // Marks the accessory as busy; false if a request is already pending for it or it has no pairing id
    private fun blockQueueWriteThenRead(accessory: Accessory): Boolean {
        val accessoryPairingId = accessory.accessoryPairingId
        if (accessoryPairingId != null) {
            if (blockedQueuedWrites.contains(accessoryPairingId)) {
                JalnerelLog.d("WriteController", "Tried request, but was blocked by the previous one")
                return false
            } else {
                blockedQueuedWrites.add(accessoryPairingId)
                return true
            }
        }
        return false
    }

}
