/*
 * Queues characteristic reads and writes per accessory pairing id and sends them over the
 * accessory's connection; most public methods build one QueuedWrite or QueuedRead whose listener
 * maps the result onto the caller's lambdas. A Handler loop started at construction runs
 * submitActions every 300 ms, and each queueing call also tries to submit, spaced apart by
 * lastWriteTime. submitActions hands an accessory's writes and reads to submitQueuedWrites, which
 * connects when needed and routes failures by connection type and error. JSON commands run as
 * write-then-read pairs, one in flight per accessory, tracked in blockedQueuedWrites. Many failed
 * writes fall back to MQTT, and suspend wrappers turn callbacks into coroutine results.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.google.gson.JsonObject
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import io.realm.Realm
import java.io.IOException
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.text.Charsets
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.JsonHelpers
import me.jalnerel.jalnerel.copy
import me.jalnerel.jalnerel.getColorDictionary
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnection
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPCharacteristicRequest
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection
import me.jalnerel.jalnerel.homekitclient.networking.thread_border_router.NetworkManager
import me.jalnerel.jalnerel.homekitclient.networking.thread_border_router.RhythmModeManager
import me.jalnerel.jalnerel.homekitclient.tlv.Tlv
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.AppSession
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.RemoteSide
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.ScheduleDAO
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.mqtt.MQTTHelper
import me.jalnerel.jalnerel.utilities.ConnectionUtils
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit.RetrofitError

/**
 * This class maintains the writes and reads requested per accessory and submits them to the
 * accessory connections.
 * - write-then-read requests are held back while an accessory is blocked and sent one by one
 *   once it is released
 */
/**
 * Holds pending reads and writes keyed by pairing id, plus a set of pairing ids whose queued
 * writes are blocked; the clear methods below act on all of these together.
 */
// Write operations that send commands and JSON requests to an accessory.
class WriteController(private val context: Context, val service: HubConnectionService?) : WriteCommands, ReadCommands {
    /**
     * Callback type that receives the updated characteristics of an accessory together with the
     * controller that produced them; an instance is held in the private listener field.
     */
    interface WriteControllerListener {
        fun didUpdateCharacteristic(controller: WriteController, characteristic: List<Characteristic>, accessory: Accessory)
    }

    /**
     * Repeating task built by startWrites. It calls submitActions(false) and posts itself again on
     * handler 300 ms later. It is lateinit, so nothing may read it before startWrites assigns it;
     * stopWrites reaches it only through handler, which is still null before the first assignment.
     */
    lateinit var runnable: Runnable

    /**
     * When true, a missing connection neither asks the service to retry nor fails the writes'
     * listeners, and a Retrofit network error adds no timeout to the IP connection. Accessories
     * are still marked unreachable. It is set only through setRetryWrites.
     */
    private var retryWrites = false
    /**
     * Decides what happens when a write is queued for a characteristic that already has one
     * pending. True appends the new write so both values are sent, and false replaces the first
     * entry. queueWriteBatched, queueReadBatched and writeAnimation raise it while they queue and
     * lower it afterwards.
     */
    private var allowBatched = false
    /**
     * Cleared in both callbacks of the characteristic write request in executeWrites, once the
     * transport has answered.
     */
    private var writing = false
    /**
     * Handler on the looper of the thread that built the controller; it carries the repeating
     * submit loop. stopWrites sets it to null.
     */
    private var handler: Handler? = null
    private var listener: WriteControllerListener? = null
    /**
     * Pending writes, keyed by pairing id and then by characteristic uuid, each holding a list of
     * writes. Outside a batch a newer write replaces index 0, so a list usually holds one value;
     * batches append. submitActions flattens and clears an accessory's inner map in one pass.
     */
    private val queuedWrites = HashMap<String, HashMap<String, ArrayList<QueuedWrite>>>()
    /**
     * Pairing ids that have a write-then-read in flight. While an id is here, further
     * write-then-reads for it wait in queuedWritesReads, and unforced submit passes hold back that
     * accessory's plain writes, counting each skip in blockedWrites.
     */
    private val blockedQueuedWrites = mutableSetOf<String>()
    /**
     * Listeners for firmware-update progress. The list itself is the lock for adding, removing and
     * notifying.
     */
    private var progressListeners = ArrayList<WriteCommands.ProgressListener>()
    /**
     * Write-then-read requests waiting for their accessory's block to lift. Sets built by
     * mutableSetOf keep insertion order, so first() is the oldest request. Entries are plain
     * objects compared by identity, so two identical requests are both kept.
     */
    private val queuedWritesReads = HashMap<String, MutableSet<QueuedWriteThenRead>>()
    /**
     * Pending reads, keyed by pairing id and then by characteristic uuid, with one QueuedRead per
     * characteristic. A second read of the same characteristic adds its listeners to the queued
     * one, so a single network read answers every caller.
     */
    private val queuedReads = HashMap<String, HashMap<String, QueuedRead>>()
    /**
     * Per pairing id, the number of unforced submit passes that skipped the accessory's writes
     * because it was blocked. Once the count exceeds 20 the block is lifted and the count is reset
     * to 0.
     */
    private val blockedWrites = HashMap<String, Int>()
    /**
     * Time in ms of the last submit pass or write-then-read start. trySubmitActions uses it to
     * keep submissions at least 300 ms apart.
     */
    private var lastWriteTime = System.currentTimeMillis()
    /**
     * Default Realm instance opened in init on the constructing thread. Realm instances are
     * confined to the thread that opened them, so the copies made through it
     * (copyRealmObjectsInReadsList, readHSVT) belong to that thread's calls.
     */
    private val realm: Realm

    /**
     * Construction opens the Realm and starts the submit loop at once, so a new controller begins
     * draining its queues immediately on the constructing thread's looper.
     */
    init {
        JalnerelLog.d(TAG, "New write controller called from: " + context.javaClass.simpleName)
        realm = Realm.getDefaultInstance()
        startWrites()
    }

    companion object {
        private const val CHARACTERISTICS = "characteristics"
        private const val STATUS = "status"
        private const val TAG = "WriteController"
        private const val TIMER_INTERVAL = 300
        private const val MAX_BLOCKED_WRITE = 20
        private const val logTag = "WriteController"
    }


    /**
     * Adds the listener only if the list does not already contain it (by equals), so registering
     * twice still gives one notification per update.
     */
    override fun addProgressListener(progressListener: WriteCommands.ProgressListener) {
        synchronized(progressListeners) {
            if (!progressListeners.contains(progressListener)) {
                progressListeners.add(progressListener)
            }
        }
    }

    /**
     * Removes the listener if present; removing one that was never added does nothing.
     */
    override fun removeProgressListener(progressListener: WriteCommands.ProgressListener) {
        synchronized(progressListeners) {
            if (progressListeners.contains(progressListener)) {
                progressListeners.remove(progressListener)
            }
        }
    }

    /**
     * Called only from writeUpdateFirmware, with the write's own progress values and a final 1f on
     * completion. Listeners run while this thread holds the list's lock, so other threads adding
     * or removing listeners wait until all have been notified.
     */
    private fun notifyProgressListeners(
        accessory: Accessory,
        characteristic: Characteristic,
        progress: Float
    ) {
        synchronized(progressListeners) {
            for (listener in progressListeners) {
                listener.progressUpdated(accessory, characteristic, progress)
            }
        }
    }

    /**
     * Packs the shared completion array, this write's slot index and the callbacks into a
     * QueuedBatchWriteListener. writeAutoCCT builds four of them over one four-element array, with
     * indices 0 to 3 in the order time, timezone, location and config.
     */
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

    /**
     * Submits at once when more than 300 ms have passed since lastWriteTime; otherwise it posts
     * one submitActions call 500 ms later. Example: lastWriteTime 10,000 and now 10,200 gives a
     * gap of 200, not above 300, so the submit runs at about 10,700. Each call inside the window
     * posts its own delayed submit, and force is carried through unchanged.
     */
    private fun trySubmitActions(force: Boolean) {
        Log.d("WriteController", "try to submit " + System.currentTimeMillis() + ", last time was " + lastWriteTime);
        if (System.currentTimeMillis() - lastWriteTime > 300) {
            submitActions(force);
        } else {
            Log.d("WriteController", "retry to submit after 0.5s at " + System.currentTimeMillis() + ", last time was " + lastWriteTime);
            // The retry runs on the calling thread's looper, or on the main looper when that thread
            // has none (a looper prepared on a worker thread would never run it).
            Handler(Looper.myLooper() ?: Looper.getMainLooper()).postDelayed(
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

        // The flag is raised before the loop, so every action in this list is appended to its
        // characteristic's list instead of replacing an earlier one. It is lowered again on each
        // early return and after submitting, so later single writes replace as usual.
        allowBatched = true
        for (action in actions) {
            // A null accessory or characteristic stops the whole loop. Actions added before it
            // stay queued, and no submit is tried from here, so they go out with the next timer
            // pass.
            if (action.accessory == null) {
                Log.e("WriteController", "Accessory cannot be null!")
                allowBatched = false
                return
            }

            if (action.characteristic == null) {
                Log.e("WriteController", "Characteristic cannot be null!")
                allowBatched = false
                return
            }

            // A null value is only logged; the write is still queued and sent.
            if (action.characteristic?.value == null) {
                Log.e("WriteController", "Characteristic value cannot be null!")
            }

            Log.d("WriteController", "Write Characteristic added to queue: " + action.characteristic!!.type!!)

            // The accessory's map is created only when isValid() holds; the lookup below expects
            // the map to exist.
            if (action.accessory!!.isValid()) {
                if (queuedWrites[action.accessory!!.accessoryPairingId!!] == null) {
                    queuedWrites[action.accessory!!.accessoryPairingId!!] = HashMap()
                }
            }

            // The first write for this characteristic starts a new list. Otherwise, because
            // allowBatched is true at this point, the action is appended, so every value in the
            // batch reaches the accessory in queued order.
            if (queuedWrites[action.accessory!!.accessoryPairingId!!]!![action.characteristic!!.uuid] == null) {
                val writesList = arrayListOf<QueuedWrite>()
                writesList.add(action)
                queuedWrites[action.accessory!!.accessoryPairingId!!]!![action.characteristic!!.uuid!!] =
                    writesList
            } else {
                val writesList: ArrayList<QueuedWrite> =
                    queuedWrites[action.accessory!!.accessoryPairingId!!]!![action.characteristic!!.uuid]!!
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
        // Forced: the writes are sent even while the accessory has a write-then-read in flight,
        // subject only to the 300 ms spacing in trySubmitActions.
        trySubmitActions(true)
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

        // Unlike queueWriteBatched, a missing pairing id is rejected here before it is used as a
        // map key, and a null value is logged but not rejected.
        if (action.accessory!!.accessoryPairingId == null) {
            Log.e("WriteController", "accessoryPairingId value cannot be null!")
            return
        }

        Log.d("WriteController", "Write Characteristic added to queue: " + action.characteristic!!.type!!)

        // The per-accessory map is created only for a Realm-valid accessory; a map made earlier
        // for the same pairing id is reused either way.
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

            // Outside a batch, the newest write replaces the one at index 0. Example: brightness
            // 40 and then 60 queued before the next submit results in only 60 being sent, and the
            // listener of the 40 write never hears back. Entries after index 0, left by an earlier
            // batch, stay in the list.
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
        // Forced like the batched path, so a single write is not held back by a pending
        // write-then-read on the same accessory.
        trySubmitActions(true)
    }

    override fun queueWriteThenRead(
        accessory: Accessory,
        request: String,
        readListener: QueuedRead.QueuedReadListener
    ) {
        // The request is encoded as UTF-8 and its byte count is used as the length. For non-ASCII
        // text the byte count is larger than the character count: "é" is one character but two
        // bytes.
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
        // The command is written to A18E6903 and the reply is read from A18E6904, both in service
        // A18E6901. Either lookup may return null; the next overload holds the request back when
        // the write characteristic is missing.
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
        // Stamping the time here makes other submit attempts in the next 300 ms wait, so the
        // write-then-read is not interleaved with a plain submission that starts at the same
        // moment.
        lastWriteTime = System.currentTimeMillis()
        // The read is built before the write and handed to QueueWriteThenReadWriteListener
        // together with the connection and the command bytes.
        val readRequest = QueuedRead(accessory, readResponseCharacteristic, readListener)

        // Both conditions must hold to send now. blockQueueWriteThenRead marks the accessory as
        // blocked as a side effect, and the null check runs first, so a missing write
        // characteristic never blocks the accessory.
        if (writeCommandCharacteristic != null && blockQueueWriteThenRead(accessory)) {

            // The connection may be null; the connection overload of submitQueuedWrites then fails
            // the write with NO_CONNECTION unless retryWrites is set.
            val connection = AccessoryConnectionManager.getConnection(accessory);

            val writeRequest = QueuedWrite(
                accessory,
                writeCommandCharacteristic,
                bytes,
                byteLength,
                QueueWriteThenReadWriteListener(
                    this,
                    readResponseCharacteristic,
                    readRequest,
                    accessory,
                    connection,
                    bytes
                )
            )

            JalnerelLog.d("WriteController", "Begin WriteRead Request " + String(bytes, StandardCharsets.UTF_8))
            // Sent straight to the connection instead of through queuedWrites, so neither the
            // timer nor a later non-batched write to the same characteristic can replace or delay
            // it.
            this.submitQueuedWrites(
                connection,
                listOf(writeRequest),
                emptyList()
            )
        } else {
            // The request waits in queuedWritesReads. This also happens when the write
            // characteristic is missing, and in that case the accessory is not blocked by this
            // request.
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
     * Replays a held request through the String-free overload, so both characteristics are looked
     * up again on the accessory at the time it is finally sent.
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
        // Without a pairing id the request reads as blocked. addWriteThenReadToQueue then drops it
        // as well, since it also needs the id as a key.
        return false
    }

    /**
     * Lifts the accessory's block and starts its oldest held write-then-read. Starting that
     * request blocks the accessory again, so held requests go out one at a time, each waiting for
     * the next call here.
     */
    internal fun nextBlockQueueWriteThenRead(accessory: Accessory) {
        var freshAccessory = accessory

        // accessory may no longer be valid in realm, so work on a detached copy
        if (!accessory.isValid) {
            freshAccessory = accessory.copy()
        }
        // A deleted accessory gets its pending writes, held write-then-reads and block cleared
        // instead, so none of its held requests is sent.
        if (freshAccessory.isDeleted()) {
            val accessoryPairingId = freshAccessory.accessoryPairingId
            if (accessoryPairingId != null) {
                clearQueueForDevice(accessoryPairingId)
            }
            return
        }

        val accessoryPairingId = freshAccessory.accessoryPairingId
        if (accessoryPairingId != null) {
            blockedQueuedWrites.remove(accessoryPairingId)
            val queuedReadWriteSet = queuedWritesReads[accessoryPairingId]
            if (queuedReadWriteSet != null && queuedReadWriteSet.isNotEmpty()) {
                // The request is removed before it is resent. If the resend is held again, it is
                // added back at the end of the set, behind requests that arrived later.
                val nextReadWrite = queuedWritesReads[accessoryPairingId]?.first()!!
                queuedWritesReads[accessoryPairingId]?.remove(nextReadWrite)
                queueWriteThenRead(nextReadWrite)
            }
        }
    }

    /**
     * Same release step keyed by pairing id, without the Realm validity and deletion checks; a
     * null key does nothing and leaves every block in place.
     */
    fun nextBlockQueueWriteThenRead(accessoryKey : String?) {
        if (accessoryKey != null) {
            blockedQueuedWrites.remove(accessoryKey)
            val queuedReadWriteSet = queuedWritesReads[accessoryKey]
            if (queuedReadWriteSet != null && queuedReadWriteSet.isNotEmpty()) {
                val nextReadWrite = queuedWritesReads[accessoryKey]?.first()!!
                queuedWritesReads[accessoryKey]?.remove(nextReadWrite)
                queueWriteThenRead(nextReadWrite)
            }
        }
    }
    /**
     * Appends the request to the accessory's set and creates the set on first use. The request is
     * logged before the pairing-id check, so one without an id is logged and then dropped.
     */
    private fun addWriteThenReadToQueue(queuedWriteThenRead: QueuedWriteThenRead) {
        JalnerelLog.d("WriteController", "save WriteRead Request ${String(queuedWriteThenRead.bytes, StandardCharsets.UTF_8)}")
        val accessoryPairingId = queuedWriteThenRead.accessory.accessoryPairingId
        if (accessoryPairingId != null) {
            var queuedReadWriteSet = queuedWritesReads[accessoryPairingId]
            if (queuedReadWriteSet == null) {
                queuedReadWriteSet = mutableSetOf(queuedWriteThenRead)
            } else {
                queuedReadWriteSet.add(queuedWriteThenRead)
            }
            queuedWritesReads[accessoryPairingId] = queuedReadWriteSet
        }
    }

    /**
     * One pass over every accessory that has pending writes or reads. The keys are copied into a
     * new set first, because the loop removes entries from both maps as it goes. Per accessory:
     * reads only are sent alone; blocked and unforced means skip and count; otherwise all writes
     * and reads go out in one submission.
     */
    private fun submitActions(force: Boolean = false) {
        val keysSet = HashSet<String>()
        keysSet.addAll(queuedWrites.keys)
        keysSet.addAll(queuedReads.keys)
        // Reset at the start of the pass so trySubmitActions measures its 300 ms gap from here.
        lastWriteTime = System.currentTimeMillis()
        for (accessoryKey in keysSet) {
            JalnerelLog.d("WriteController", "Submit Actions for AccessoryKey: " + accessoryKey)
            val writesForAccessory = queuedWrites[accessoryKey]
            val readsForAccessory = queuedReads[accessoryKey]

            // An empty or missing write map is removed so the key stops being visited. Reads are
            // then sent alone, and reads-only accessories are not subject to the block check
            // below.
            if (writesForAccessory == null || writesForAccessory.size == 0) {
                queuedWrites.remove(accessoryKey)

                if (readsForAccessory == null || readsForAccessory.size == 0) {
                    queuedReads.remove(accessoryKey)
                    continue
                }

                val queuedReadsList = ArrayList<QueuedRead>()
                queuedReadsList.addAll(readsForAccessory.values)
                // The inner map is cleared after copying, so a read queued while this one is in
                // flight opens a new entry instead of merging into the one already being sent.
                readsForAccessory.clear()
                val accessoryConnection = AccessoryConnectionManager.getConnection(accessoryKey)
                submitQueuedReads(accessoryConnection, queuedReadsList)
                lastWriteTime = System.currentTimeMillis()
                continue
            }

            // Blocked accessories keep their writes and reads queued. Example: at the 300 ms
            // timer, 21 skipped passes (about 6.3 s) push the count above 20; the block is lifted,
            // held write-then-reads are discarded and the count resets, so the writes go out on
            // the next pass.
            if (!force && blockedQueuedWrites.contains(accessoryKey)) {
                incrementBlockedWrites(accessoryKey)
                if (blockedWrites[accessoryKey]!! > 20) {
                    blockedQueuedWrites.remove(accessoryKey)
                    queuedWritesReads[accessoryKey]?.clear()
                    blockedWrites[accessoryKey] = 0
                }
                continue
            }

            JalnerelLog.d("WriteController", "Writes size: " + writesForAccessory.size)
            // All write lists are flattened into one request, so batched values for a
            // characteristic keep their queued order. The order across characteristics follows
            // HashMap iteration and is not fixed.
            val allWriteRequestsList = ArrayList<QueuedWrite>()
            for (writeRequestsList in writesForAccessory.values) {
                allWriteRequestsList.addAll(writeRequestsList)
            }
            val allReadRequestsList = ArrayList<QueuedRead>()
            // Reads of the same accessory ride along with the writes; executeWrites submits them
            // after the write result arrives.
            if (readsForAccessory != null && readsForAccessory.size != 0) {
                allReadRequestsList.addAll(readsForAccessory.values)
                readsForAccessory.clear()
            } else {
                queuedReads.remove(accessoryKey)
            }
            // Cleared after copying, so writes queued while this submission runs start a new entry
            // instead of being lost or sent twice.
            writesForAccessory.clear()
            submitQueuedWrites(accessoryKey, allWriteRequestsList, allReadRequestsList)
        }
    }

    /**
     * A missing count counts as 0, so the first skip stores 1.
     */
    private fun incrementBlockedWrites(accessoryKey: String) {
        val count = blockedWrites[accessoryKey]
        blockedWrites[accessoryKey] = (count ?: 0) + 1
    }

    /**
     * Sends a DEVICE_REACHABILITY request_failed event with device type, serial number, firmware
     * version, characteristic type (or "unknown"), the reason's name and connection type HomeKit.
     * No event is sent when the accessory is null or no longer Realm-valid.
     */
    private fun logRequestFailed(queuedWrite: QueuedWrite, reason: Constants.FAILURE_REASON) {
        val parameters: HashMap<String, Any?> = HashMap()
        if (queuedWrite.accessory != null && queuedWrite.accessory!!.isValid) {
            // get device type, serial number and firmware version
            if (queuedWrite.accessory != null) {
                val accessoryPairingId = queuedWrite.accessory!!.accessoryPairingId
                if (accessoryPairingId != null) {
                    parameters["deviceType"] = AccessoryRealmFinder.getDeviceType(accessoryPairingId)
                    parameters["serialNumber"] = AccessoryRealmFinder.getSerialNumber(accessoryPairingId)
                    parameters["firmwareVersion"] = AccessoryRealmFinder.getFirmwareVersion(accessoryPairingId)
                }
            }
            val characteristicName = queuedWrite.characteristic?.type ?: "unknown"
            parameters["characteristic"] = characteristicName
            parameters["reason"] = when (reason) {
                Constants.FAILURE_REASON.NO_CONNECTION -> "NO_CONNECTION"
                Constants.FAILURE_REASON.WIFI_UNAVAILABLE -> "WIFI_UNAVAILABLE"
                Constants.FAILURE_REASON.TIMED_OUT -> "TIMED_OUT"
                Constants.FAILURE_REASON.INVALID_VALUE -> "INVALID_VALUE"
                Constants.FAILURE_REASON.UNKNOWN -> "UNKNOWN"
                Constants.FAILURE_REASON.OUT_OF_MEMORY -> "OUT_OF_MEMORY"
                Constants.FAILURE_REASON.OTHER -> "OTHER"
            }
            parameters["connectionType"] = "HomeKit"
            JalnerelApplication.mLoggingInstance.sendParseEvent(parameters as HashMap<String, Any>, "DEVICE_REACHABILITY", "request_failed")
        }
    }

    /**
     * Resolves the connection by pairing id. With no live connection it detaches the requests from
     * Realm and asks the service to connect: success sends them through the connection overload,
     * and a failed connect reports NO_CONNECTION to every write and read listener. When service is
     * null the requests are neither sent nor reported.
     */
    private fun submitQueuedWrites(
        accessoryKey: String,
        writesList: List<QueuedWrite>,
        readsList: List<QueuedRead> = emptyList()
    ) {
        val connection = AccessoryConnectionManager.getConnection(accessoryKey)
        if (connection == null || connection.isDisconnected) {
            // Detaches the requests from Realm before waiting, so they stay readable when the
            // connect callback runs later or on another thread.
            copyRealmObjectsInWritesList(writesList)
            copyRealmObjectsInReadsList(readsList)
            service?.connectToAccessory(accessoryKey, object : AccessoryConnectionCallback {
                // The connection keeps this callback, so a later drop must not fail these writes again.
                private var answered = false

                override fun onConnected(accessoryConnection: AccessoryConnection) {
                    answered = true
                    JalnerelLog.d("WriteController", "submitQueuedWrites: Connected")
                    this@WriteController.submitQueuedWrites(accessoryConnection, writesList, readsList)
                }

                // Only the first answer counts; a disconnect after onConnected, or a repeated
                // disconnect, returns right after logging.
                override fun onDisconnected(exception: Exception?) {
                    JalnerelLog.e("WriteController", "submitQueuedWrites: Error connecting to accessory " + exception?.message)
                    if (answered) return
                    answered = true
                    for (queuedWrite in writesList) {
                        queuedWrite.listener?.writeFailed(queuedWrite, Constants.FAILURE_REASON.NO_CONNECTION)
                    }
                    readsList.forEach { read -> read.listeners.forEach { it.readFailed(read, Constants.FAILURE_REASON.NO_CONNECTION) } }
                }
            })
        } else {
            submitQueuedWrites(connection, writesList, readsList)
        }
    }

    /**
     * Replaces managed, valid objects with unmanaged copies made through
     * Realm.getDefaultInstance(); the read-list variant below uses the controller's realm field
     * instead. Null, invalid or already unmanaged objects are left as they are.
     */
    private fun copyRealmObjectsInWritesList(writesList: List<QueuedWrite>) {
        // replace managed realm objects with unmanaged copies
        for (write in writesList) {
            if (write.accessory != null) {
                if (write.accessory!!.isValid && write.accessory!!.isManaged) {
                    write.accessory = Realm.getDefaultInstance().copyFromRealm(write.accessory!!)
                }
            }
            if (write.characteristic != null) {
                if (write.characteristic!!.isValid && write.characteristic!!.isManaged) {
                    write.characteristic = Realm.getDefaultInstance().copyFromRealm(write.characteristic!!)
                }
            }
        }
    }

    private fun copyRealmObjectsInReadsList(readsList: List<QueuedRead>) {
        for (read in readsList) {
            if (read.accessory != null) {
                if (read.accessory!!.isValid && read.accessory!!.isManaged) {
                    read.accessory = realm.copyFromRealm(read.accessory!!)
                }
            }
            if (read.characteristic != null) {
                if (read.characteristic!!.isValid && read.characteristic!!.isManaged) {
                    read.characteristic = realm.copyFromRealm(read.characteristic!!)
                }
            }
        }
    }

    /**
     * Dispatches on connection state. IP without Wi-Fi fails every write with WIFI_UNAVAILABLE. No
     * connection fails them with NO_CONNECTION unless retryWrites is set, and marks each accessory
     * unreachable. A connecting IP connection puts every request back in the queues. A ready
     * connection executes. In the first two cases the reads are passed on afterwards.
     */
    private fun submitQueuedWrites(
        connection: AccessoryConnection?,
        writesList: List<QueuedWrite>,
        readsList: List<QueuedRead>
    ) {

        // Tracks writes whose listeners have not been told yet, so the catch block reports OTHER
        // only to writes that were not already failed above.
        val pending = ArrayList<QueuedWrite>(writesList)
        try {
            JalnerelLog.d("WriteController", "Submitting writes: " + writesList.size)

            // The Wi-Fi check applies to IP connections only; Bluetooth and Thread connections
            // skip it.
            if (connection is IPConnection && !ConnectionUtils.isWifiConnected(context)) {
                Log.e("WriteController", "No connection available!! wifi")
                for (queuedWrite in writesList) {
                    pending.remove(queuedWrite)
                    if (null != queuedWrite.listener) {
                        logRequestFailed(queuedWrite, Constants.FAILURE_REASON.WIFI_UNAVAILABLE)
                        queuedWrite.listener!!.writeFailed(queuedWrite, Constants.FAILURE_REASON.WIFI_UNAVAILABLE)
                    }
                }
                submitQueuedReads(connection, readsList)
                return
            }

            if (connection == null) {
                Log.e("WriteController", "No connection available!!")
                // One retry request per batch, keyed by the first write's accessory; it is made
                // only with a service present, Wi-Fi up and retryWrites off.
                if (!retryWrites && service != null && ConnectionUtils.isWifiConnected(context)) {
                    service.retryConnection(writesList[0].accessory!!.accessoryPairingId!!)
                }
                for (queuedWrite in writesList) {
                    pending.remove(queuedWrite)
                    if (null != queuedWrite.listener && !retryWrites) {
                        logRequestFailed(queuedWrite, Constants.FAILURE_REASON.NO_CONNECTION)
                        queuedWrite.listener!!.writeFailed(queuedWrite, Constants.FAILURE_REASON.NO_CONNECTION)
                    }
                    // Every write's accessory is marked unreachable, whether or not retryWrites is
                    // set.
                    if (queuedWrite.accessory != null) {
                        val accessoryKey = queuedWrite.accessory!!.accessoryPairingId
                        if (accessoryKey != null) {
                            AccessoryDAO.setAllReachable(false, accessoryKey)
                        }
                    }
                }
                // Counted once per failed batch, not once per write.
                AppSession.addSessionFail()

                submitQueuedReads(connection, readsList)

            } else if (connection.isConnecting) {
                if (connection is IPConnection) {
                    for (read in readsList) {
                        queueRead(read)
                    }
                    for (write in writesList) {
                        queueWrite(write)
                    }
                }
            } else {
                // Only IP connections have a proxy port; it is passed on so that a Retrofit
                // network error can add a timeout for that port. Other connections pass 0.
                executeWrites(connection, if (connection is IPConnection) connection.proxyPort else 0, writesList, readsList)
            }

        } catch (e: Exception) {
            Log.e("WriteController", "Error submitting writes: ", e)
            // Each listener is called in its own try, so one listener throwing does not keep the
            // others from hearing about the failure.
            for (queuedWrite in pending) {
                try {
                    queuedWrite.listener?.writeFailed(queuedWrite, Constants.FAILURE_REASON.OTHER)
                } catch (le: Exception) {
                    Log.e("WriteController", "Error notifying write listener: ", le)
                }
            }
        }

    }


    /**
     * Builds a characteristic request for the connection's transport and writes the whole list in
     * one call. If buildCharacteristicRequestForConnection returns null, the method returns
     * without sending and no listener is called.
     */
    private fun executeWrites(connection: AccessoryConnection, connectionPort: Int, writesList: List<QueuedWrite>, readsList: List<QueuedRead>) {
        val request = CharacteristicRequestHelper.buildCharacteristicRequestForConnection(connection)
        if (request != null) {
            request.writeCharacteristics(writesList, object : CharacteristicRequestCallback {
                // Transport recovery comes first: on Thread an encryption failure restarts
                // scanning and resets the connection, and other Thread failures show the
                // not-reachable toast; on Bluetooth only a BleDisconnectedException cause triggers
                // the restart and reset. Listeners are then told according to the error type, and
                // the queued reads are still sent on the same connection.
                override fun onFailure(exception: Exception) {
                    writing = false
                    JalnerelLog.e("WriteController", "writeCharacteristics failed: " + exception.message)
                    if (connection is ThreadConnection) {
                        if (exception is CharacteristicRequest.FailedEncryptionException) {
                            service?.stopScanningForLightTalkAccessories()
                            service?.startScanningForLightTalkAccessories()
                            connection.resetConnection(exception.message)
                        } else {
                            JalnerelLog.d("WriteController", "Sending Not Reachable Toast - Thread")
                            Helpers.sendDeviceNotReachableToast()
                        }
                    } else if (connection is BluetoothConnection) {
                        if (exception.cause is BleDisconnectedException) {
                            service?.stopScanningForLightTalkAccessories()
                            service?.startScanningForLightTalkAccessories()
                            connection.resetConnection(exception.message)
                        }
                    }

                    // Handle the write failure.
                    if (exception is IPCharacteristicRequest.WriteFailureException) {
                        // WriteFailureException lists failed writes with their own reasons, and
                        // only those writes are reported here.
                        handleWriteFailureException(exception)
                    } else if (connection is IPConnection && exception is RetrofitError) {
                        // Retrofit errors on IP connections become TIMED_OUT or NO_CONNECTION;
                        // every other error fails each write that has a listener with OTHER.
                        handleRetrofitError(exception, connection, connectionPort, writesList)
                    } else {
                        handleDefaultException(exception, writesList)
                    }

                    this@WriteController.submitQueuedReads(connection, readsList)
                }

                // Every write with a listener is reported complete, except command-interface
                // writes on accessories with isEssentials whose reply is missing or does not
                // match. For a matching reply, the returned characteristic replaces
                // writeAction.characteristic, so the listener reads the reply from
                // write.characteristic.byteArrayValue.
                override fun onSuccess(characteristics: List<Characteristic>) {
                    JalnerelLog.d("WriteController", "Updated characteristics!")

                    // Inform listeners that writes have been fulfilled.
                    for (writeAction in writesList) {
                        if (writeAction.listener == null) {
                            continue
                        }

                        val writeCharacteristic = writeAction.characteristic
                        JalnerelLog.d("WriteController", "Updated characteristics: ${writeCharacteristic?.type}")

                        if (writeAction.accessory != null && writeAction.accessory!!.isEssentials) {

                            // Writes to A28E1902 work as request and reply: the reply comes back
                            // among the returned characteristics under the same uuid.
                            if (writeCharacteristic?.type == "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD") {

                                val indexofCIResp = characteristics.indexOfFirst { it.uuid == writeCharacteristic?.uuid }

                                // With no reply for this uuid, or a reply to some other request,
                                // this write's listener is called neither for completion nor for
                                // failure.
                                if (indexofCIResp == -1) continue

                                val cCharacteristics = characteristics[indexofCIResp]
                                if (isMatchingResponseForCiRequest(writeAction, cCharacteristics)) {
                                    writeAction.characteristic = cCharacteristics
                                } else {
                                    continue
                                }

                            }
                        } else
                            JalnerelLog.e("WriteController", "unmanaged write complete on ${writeAction.accessory?.name ?: writeAction.accessory?.accessoryType?.name}")

                        writeAction.listener!!.writeCompleted(writeAction)
                    }

                    this@WriteController.writing = false
                    // Reads that rode along with the writes are sent only after the writes have
                    // succeeded, on the same connection.
                    this@WriteController.submitQueuedReads(connection, readsList)
                }

            })
        }
    }

    /**
     * Compares the first two bytes as four uppercase hex digits. Example: a request starting 0A 12
     * gives "0A12", so the reply must start with "8A12"; a negative byte such as -1 formats as
     * "FF". A write without byteValue never matches.
     */
    private fun isMatchingResponseForCiRequest(write: QueuedWrite, characteristic: Characteristic): Boolean {

        val pByteArray = write.byteValue?.joinToString("") { "%02X".format(it) }?.substring(0, 4) ?: return false

        val rByteArray = characteristic.byteArrayValue?.joinToString("") { "%02X".format(it) }?.take(4)

        //Checking Request and Response Match by comparing:
        //ResponsePrefix = 8 + last 3 digits of RequestPrefix, each prefix being the first 4 hex digits.

        if ("8${pByteArray.substring(1)}" == rByteArray) {
            return true
        }
        return false
    }

    /**
     * Each listed failure is first sent as an analytics event through logRequestFailed, and then
     * passed to that write's listener with its own reason.
     */
    private fun handleWriteFailureException(writeFailureException: IPCharacteristicRequest.WriteFailureException) {
        for (failure in writeFailureException.writeFailures) {
            logRequestFailed(failure.queuedWrite, failure.failureReason)
            failure.queuedWrite.listener!!.writeFailed(failure.queuedWrite, failure.failureReason)
        }
    }

    /**
     * A NETWORK-kind error (with retryWrites off) adds a timeout for this port on the connection.
     * For every write a DEVICE_REACHABILITY event with currentView "Animation" is sent; writes
     * with a listener then get a second event from logRequestFailed, followed by writeFailed.
     * NETWORK maps to TIMED_OUT, and any other kind or a null error maps to NO_CONNECTION.
     */
    private fun handleRetrofitError(error: RetrofitError?, connection: IPConnection, connectionPort: Int, writesList: List<QueuedWrite>) {
        if (error != null) {
            Log.e("WriteController", "Could not update characteristic: " + error.message)
            if (error.kind == RetrofitError.Kind.NETWORK && !retryWrites) {
                connection.addTimout(connectionPort)
            }
        } else {
            Log.e("WriteController", "Could not update characteristic")
        }
        for (write in writesList) {
            val eventDimensions = HashMap<String, Any?>()
            if (write.accessory != null && write.accessory!!.isValid) {
                if (write.accessory?.accessoryPairingId != null) {
                    val accessoryPairingId = write.accessory!!.accessoryPairingId
                    eventDimensions["deviceType"] = AccessoryRealmFinder.getDeviceType(accessoryPairingId!!)
                    eventDimensions["serialNumber"] = AccessoryRealmFinder.getSerialNumber(accessoryPairingId)
                    eventDimensions["firmwareVersion"] = AccessoryRealmFinder.getFirmwareVersion(accessoryPairingId)
                }
            }
            if (write.characteristic != null && write.characteristic!!.isValid) {
                eventDimensions["characteristic"] = write.characteristic!!.type
            }
            eventDimensions["currentView"] = "Animation"

            val reason = if (error != null && error.kind == RetrofitError.Kind.NETWORK) {
                Constants.FAILURE_REASON.TIMED_OUT
            } else {
                Constants.FAILURE_REASON.NO_CONNECTION
            }

            eventDimensions["reason"] = when (reason) {
                Constants.FAILURE_REASON.NO_CONNECTION -> "NO_CONNECTION"
                Constants.FAILURE_REASON.WIFI_UNAVAILABLE -> "WIFI_UNAVAILABLE"
                Constants.FAILURE_REASON.TIMED_OUT -> "TIMED_OUT"
                Constants.FAILURE_REASON.INVALID_VALUE -> "INVALID_VALUE"
                Constants.FAILURE_REASON.UNKNOWN -> "UNKNOWN"
                Constants.FAILURE_REASON.OUT_OF_MEMORY -> "OUT_OF_MEMORY"
                Constants.FAILURE_REASON.OTHER -> "OTHER"
            }

            eventDimensions["connectionType"] = "HomeKit"

            JalnerelApplication.mLoggingInstance.sendParseEvent(eventDimensions as HashMap<String, Any>, "DEVICE_REACHABILITY", "request_failed")

            if (write.listener != null) {
                if (error != null && error.kind == RetrofitError.Kind.NETWORK) {
                    logRequestFailed(write, Constants.FAILURE_REASON.TIMED_OUT)
                    write.listener!!.writeFailed(write, Constants.FAILURE_REASON.TIMED_OUT)
                } else {
                    logRequestFailed(write, Constants.FAILURE_REASON.NO_CONNECTION)
                    write.listener!!.writeFailed(write, Constants.FAILURE_REASON.NO_CONNECTION)
                }
            }
        }
    }

    /**
     * Unlike the other handlers, no reachability event is logged; listeners just get OTHER.
     */
    private fun handleDefaultException(exception: Exception, writesList: List<QueuedWrite>) {
        // We should gracefully handle the error by failing all of the requests.
        for (write in writesList) {
            if (write.listener != null) {
                write.listener!!.writeFailed(write, Constants.FAILURE_REASON.OTHER)
            }
        }
    }

    /**
     * Validates and merges each read in order. A null entry, or one missing its accessory or
     * characteristic, stops the loop and leaves the earlier reads queued for the timer. A
     * duplicate characteristic adds its listeners to the read already queued. The submit attempt
     * is not forced.
     */
    private fun queueReadBatched(actions: List<QueuedRead?>) {
        allowBatched = true
        for (action in actions) {
            if (action == null) {
                Log.e("WriteController", "Action cannot be null!")
                allowBatched = false
                return
            }
            if (action.accessory == null) {
                Log.e("WriteController", "Accessory cannot be null!")
                allowBatched = false
                return
            }
            if (action.characteristic == null) {
                Log.e("WriteController", "Characteristic cannot be null!")
                allowBatched = false
                return
            }

            Log.d("WriteController", "Read Characteristic added to queue: " + action.characteristic!!.type!!)

            if (queuedReads[action.accessory!!.accessoryPairingId!!] == null) {
                queuedReads[action.accessory!!.accessoryPairingId!!] = HashMap()
            }

            val accessoryQueue = queuedReads[action.accessory!!.accessoryPairingId!!]
            val existingAction = accessoryQueue!![action.characteristic!!.uuid!!]

            if (existingAction != null) {
                existingAction.addListeners(action.listeners)
            } else {
                accessoryQueue[action.characteristic!!.uuid!!] = action
            }
        }
        // Not forced: reads go out while the accessory is blocked only if it has no pending
        // writes, because submitActions holds writes and reads together for a blocked accessory.
        trySubmitActions(false)
        allowBatched = false
    }


    /**
     * Same merge rule as queueReadBatched for a single read, with an explicit check for a missing
     * pairing id before it is used as a key.
     */
    private fun queueRead(action: QueuedRead?) {
        Log.d("WriteController", "queueRead")

        // Error check the provided value.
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
        if (action.accessory!!.accessoryPairingId == null) {
            Log.e("WriteController", "accessoryPairingId value cannot be null!")
            return
        }

        Log.d("WriteController", "Read Characteristic added to queue: " + action.characteristic!!.type!!)

        // Add to the queued reads.
        if (queuedReads[action.accessory!!.accessoryPairingId!!] == null) {
            queuedReads[action.accessory!!.accessoryPairingId!!] = HashMap()
        }

        // Add the read action to the queue.
        val accessoryQueue = queuedReads[action.accessory!!.accessoryPairingId!!]
        // A second read for a queued characteristic adds only listeners it does not already have.
        // The new QueuedRead object itself is dropped, so the characteristic instance that gets
        // read is the first one queued.
        if (accessoryQueue!![action.characteristic!!.uuid!!] != null) {
            val existingAction = accessoryQueue[action.characteristic!!.uuid!!]
            existingAction!!.addListeners(action.listeners)
        } else {
            accessoryQueue[action.characteristic!!.uuid!!] = action
        }
        trySubmitActions(false)
    }

    /**
     * Drops the pending read for this characteristic together with every listener merged into it,
     * so none of them is called. A null characteristic, or no read queued for it, does nothing.
     */
    internal fun removeReadQueue(accessory: Accessory, characteristic: Characteristic?) {

        if (characteristic == null)
            return

        if (queuedReads[accessory.accessoryPairingId] != null) {

            queuedReads[accessory.accessoryPairingId]?.let {
                it[characteristic.uuid]?.let {
                    queuedReads[accessory.accessoryPairingId]?.remove(characteristic.uuid)
                    return
                }
            }
        }
    }

    /**
     * Removes only the first pending write for this characteristic whose byteValue matches value
     * byte for byte; any other writes for the same characteristic stay queued.
     */
    internal fun removeWriteQueue(accessory: Accessory, characteristic: Characteristic?, value: ByteArray?) {

        if (characteristic == null)
            return

        if (queuedWrites[accessory.accessoryPairingId] != null) {

            queuedWrites[accessory.accessoryPairingId]?.let {
                it[characteristic.uuid]?.let {
                    val actionToRemove = it.firstOrNull { it.byteValue.contentEquals(value) }
                    actionToRemove?.let {
                        queuedWrites[accessory.accessoryPairingId]?.get(characteristic.uuid)?.remove(it)
                    }
                    return
                }
            }
        }
    }


    /**
     * Drops every pending read without calling its listeners.
     */
    override fun clearQueuedReads() {
        queuedReads.clear()
    }

    /**
     * Drops pending writes, held write-then-reads and every block without calling any listener.
     * Pending reads and the blockedWrites counts are kept.
     */
    override fun clearQueuedWrites() {
        JalnerelLog.d("WriteController", "Clear queue Writes")
        JalnerelLog.d("WriteController", "Before: " + queuedWrites.size + ", " + queuedWritesReads.size + ", " + blockedQueuedWrites.size)


        queuedWrites.clear()
        queuedWritesReads.clear()
        blockedQueuedWrites.clear()

        JalnerelLog.d("WriteController", "After: " + queuedWrites.size + ", " + queuedWritesReads.size + ", " + blockedQueuedWrites.size)
    }

    /**
     * Sends reads straight to the given connection, bypassing queuedReads and the timer. A missing
     * connection fails every listener with WIFI_UNAVAILABLE, the same reason as the Wi-Fi check.
     * An empty list sends nothing, and exceptions are caught and only logged.
     */
    internal fun submitQueuedReads(connection: AccessoryConnection?, reads: List<QueuedRead>) {
        try {
            JalnerelLog.d("WriteController", "reads size: " + reads.size)
            if (connection is IPConnection && !ConnectionUtils.isWifiConnected(context)) {
                Log.e("WriteController", "No connection available!! wifi")
                reads.forEach { read -> read.listeners.forEach { it.readFailed(read, Constants.FAILURE_REASON.WIFI_UNAVAILABLE) } }
            } else {
                if (connection == null) {
                    Log.e("WriteController", "No connection available!!")
                    reads.forEach { read -> read.listeners.forEach { it.readFailed(read, Constants.FAILURE_REASON.WIFI_UNAVAILABLE) } }
                } else if (!reads.isEmpty()) {
                    val characteristicRequest = CharacteristicRequestHelper.buildCharacteristicRequestForConnection(connection)
                    characteristicRequest?.readCharacteristics(reads, SubmitQueuedReadsCallback(reads, connection))
                }
            }
        } catch (e: Exception) {
            Log.e("WriteController", "Error submitting queued reads: ", e)
        }

    }


    /**
     * stopWrites runs first so a repeat call does not leave two loops. On the first call handler
     * is still null, so stopWrites never reads the unset runnable.
     */
    private fun startWrites() {
        JalnerelLog.d("WriteController", "start writes")

        stopWrites()

        // Handler() needs a looper on the current thread, so one is prepared when the thread has
        // none.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }

        handler = Handler()
        runnable = object : Runnable {
            override fun run() {
                submitActions(false)
                handler!!.postDelayed(this, 300)
            }
        }
        // run() submits at once and from then on schedules itself every 300 ms on handler.
        runnable.run()

        submitActions(false)
    }

    /**
     * Cancels the scheduled repeat of runnable; queued requests stay in their maps until the loop
     * is started again.
     */
    fun stopWrites() {
        JalnerelLog.d("WriteController", "stop writes")
        handler?.removeCallbacks(runnable)
        handler = null
    }

    /**
     * Read by submitQueuedWrites and handleRetrofitError when deciding whether to retry the
     * connection, fail listeners and add an IP timeout.
     */
    fun setRetryWrites(retryWrites: Boolean) {
        this.retryWrites = retryWrites
    }

    /**
     * Empties the device's write map and held write-then-read set but keeps the now empty entries;
     * submitActions removes the empty write entry on its next pass. Pending reads for the device
     * stay queued, and its blockedWrites count is kept.
     */
    fun clearQueueForDevice(pairingId: String) {
        JalnerelLog.d("WriteController", "Clear queue writes for device: " + pairingId)
        JalnerelLog.d("WriteController", "Before: " + queuedWrites.size + ", " + queuedWritesReads.size + ", " + blockedQueuedWrites.size)

        queuedWrites[pairingId]?.clear()
        queuedWritesReads[pairingId]?.clear()
        if (blockedQueuedWrites.contains(pairingId)) {
            blockedQueuedWrites.remove(pairingId)
        }

        JalnerelLog.d("WriteController", "After: " + queuedWrites.size + ", " + queuedWritesReads.size + ", " + blockedQueuedWrites.size)
    }


    /**
     * Publishes the raw request on the accessory's MQTT topic when the accessory is valid, a
     * service exists and isMQTTConnected holds. Otherwise, unless showDeviceNotReachable is false,
     * it shows the not-reachable toast. Many write listeners use this as their failure fallback.
     */
    fun publishToHub(accessory: Accessory, request: ByteArray, showDeviceNotReachable: Boolean = true) {
        if (accessory.isValid() && service != null && accessory.isMQTTConnected) {
            publishToTopic(service!!, MQTTHelper.getPublishTopic(accessory), request)
        } else if (showDeviceNotReachable) {
            JalnerelLog.d("WriteController", "Sending Not Reachable Toast")
            Helpers.sendDeviceNotReachableToast()
        }
    }

    private fun publishToTopic(service: HubConnectionService, topic: String, bytes: ByteArray) {
        service.mqttController.publish(topic, MqttMessage(bytes))
    }

    override fun readSchedulesFromAllAccessory() {
        // One listSchedules request per light panel of the current home; each takes its turn
        // through the accessory's write-then-read block.
        HomeDAO.lightPanelsForCurrentHome().forEach {
            it.uuid?.let { uuid -> readSchedulesFromAccessory(uuid) }
        }
    }

    override fun readSchedulesFromAccessory(accessoryUUID: String) {
        JalnerelLog.d("WriteController", "Loading Schedules --------")

        // The Realm is closed by use when the block ends, so the accessory is copied out before it
        // is queued; the read callback runs later against that copy.
        Realm.getDefaultInstance().use { realmInstance ->
            val accessory = realmInstance.where(Accessory::class.java).equalTo("uuid", accessoryUUID).equalTo("deleted", false).findFirst()
            if (accessory != null && accessory.isValid &&
                accessory.isLightPanel && Helpers.versionGreaterThanOrEqualTo(accessory?.getFirmwareVersion(), if (accessory.isAurora) "2.2.5" else "1.0.0")) {
                val request = JsonObject()
                request.addProperty("command", "listSchedules")

                JalnerelLog.d("WriteController", "Request json: " + request)

                queueWriteThenRead(realmInstance.copyFromRealm(accessory), request.toString(),
                    object : QueuedRead.QueuedReadListener {
                        override fun readCompleted(read: QueuedRead) {
                            // The reply bytes are Base64 text that decodes to the schedule list as
                            // UTF-8; a reply without bytes returns here without parsing or
                            // reporting anything.
                            val output: String = Base64.decode(read.characteristic?.byteArrayValue ?: return, Base64.DEFAULT).toString(Charsets.UTF_8)

                            parseScheduleStringAsync(output, accessoryUUID)
                        }

                        override fun readFailed(read: QueuedRead?, reason: Constants.FAILURE_REASON) {
                            Log.e("WriteController", "Error writing command for request: " + reason)
                        }
                    })
            } else {
                Log.w("WriteController", "Firmware too low or Aurora is null")
            }
        }
    }

    private fun parseScheduleStringAsync(scheduleListString: String, accessoryUuid: String?) {
        // Parsing is handed to ScheduleDAO, and the service's schedules-changed broadcast runs
        // from its completion lambda.
        ScheduleDAO.parseScheduleString(scheduleListString, accessoryUuid) {
            service?.broadcastSchedulesChanged()
        }
    }

    /* Fast access commands for animations and interruptable reads */
    suspend fun readHue(accessory: Accessory) : Unit = suspendCancellableCoroutine<Unit> {
        // The coroutine stays suspended until HueReadListener resumes the continuation it is
        // given. The read goes through the normal read queue and merges with any other pending
        // read of the characteristic.
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("43", "13"), HueReadListener(it, this, accessory)))
    }

    suspend fun readSaturation(accessory: Accessory) : Unit = suspendCancellableCoroutine<Unit> {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("43", "2F"), SaturationReadListener(it, this, accessory)))
    }

    suspend fun readBrightness(accessory: Accessory) : Unit = suspendCancellableCoroutine<Unit> {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("43", "8"), BrightnessCoroutineReadListener(it, this, accessory)))
    }

    suspend fun readTemperature(accessory: Accessory) : Unit = suspendCancellableCoroutine<Unit> {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD"), ReadTemperatureListener(it, this, accessory)))
    }

    /**
     * Reads hue, saturation, brightness and temperature in sequence, each suspending until its
     * read resumes, so the four reads reach the accessory in separate submissions.
     */
    override suspend fun readBasicAnimation(accessory: Accessory, callback: ((characteristic: Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        readHue(accessory)
        readSaturation(accessory)

        readBrightness(accessory)
        readTemperature(accessory)
    }

    override fun readTemp(accessory: Accessory?, callback: ((temp: Long) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // A null accessory passes a null read to queueRead, which logs and returns without calling
        // failure.
        queueRead(accessory?.let {
            QueuedRead(it,
                it.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD"),
                ReadTempListener(this, it, callback, failure)
            )
        })
    }

    internal fun readHSV(accessory: Accessory?, callback: ((hsv: FloatArray) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        JalnerelLog.d("WriteController", "Reading HSV")

        // One array holds the three results and one the three completion flags; the same two
        // arrays go to all three listeners, which share them.
        val hsv = floatArrayOf(0f, 0f, 0f)
        val completed = booleanArrayOf(false, false, false)
        val hue = if(accessory == null) {
            null
        } else {
            QueuedRead(
                accessory, accessory.getCharacteristic("43", "13"),
                HsvReadListener0(this, accessory, hsv, completed, callback, failure)
            )
        }
        val sat = if(accessory == null) {
            null
        } else {
            QueuedRead(
                accessory, accessory.getCharacteristic("43", "2F"),
                HsvReadListener1(this, accessory, hsv, completed, callback, failure)
            )
        }
        val bri =  if(accessory == null) {
            null
        } else {
            QueuedRead(
                accessory, accessory.getCharacteristic("43", "8"),
                HsvReadListener2(this, accessory, hsv, completed, callback, failure)
            )
        }
        // Queued as one batch, so the three reads usually leave in one submission. A null
        // accessory makes all three entries null, and queueReadBatched stops at the first of them.
        queueReadBatched(listOf(hue, sat, bri))
    }

    override fun readHSVT(accessory: Accessory?, callback: ((hsvt: FloatArray) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val hsv = floatArrayOf(0f, 0f, 0f, 0f)
        // A null accessory returns here, before any read, without calling callback or failure.
        if (accessory == null) return
        val accessoryCopy = if (accessory.isManaged()) {
            realm.copyFromRealm(accessory)
        } else {
            accessory
        }

        // Temperature is read when characteristic "100" of service "43" holds true or the
        // animation-select value is the literal "*Temperature*"; a missing characteristic or value
        // counts as false or "", which selects the HSV path.
        val isTemp = accessoryCopy?.getCharacteristic("43", "100")?.booleanValue ?: false
        val colourMode = accessoryCopy?.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue ?: ""

        if (isTemp || colourMode == "*Temperature*") {
            JalnerelLog.d("WriteController", "Reading temp")
            // Only the temperature is read, into a four-slot array handed to HsvtReadListener.
            queueRead(QueuedRead(accessory, accessoryCopy.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD"), HsvtReadListener(this, accessoryCopy, hsv, callback, failure)))
        } else {
            readHSV(accessory, callback, failure)
        }
    }


    /**
     * An unknown or deleted uuid returns without sending or calling back; the accessory is copied
     * out before the Realm closes.
     */
    override fun readPluginFromAccessory(accessoryUUID: String) {
        Realm.getDefaultInstance().use { realm ->
            val accessory = realm.where(Accessory::class.java)
                .equalTo("uuid", accessoryUUID)
                .equalTo("deleted", false)
                .findFirst() ?: return

            val requestJson = JsonHelpers.getAllPluginsRequest()
            JalnerelLog.d("WriteController", "Request json: $requestJson")

            val readListener = PluginReadListener()

            queueWriteThenRead(realm.copyFromRealm(accessory), requestJson, readListener)
        }
    }

    /**
     * An unknown or deleted uuid returns without sending, so callback never runs; the accessory is
     * copied out before the Realm closes.
     */
    override fun readRemotesFromAccessory(accessoryUUID: String, checkOnlyUUID: Boolean, callback: (() -> Unit)?) {
        Realm.getDefaultInstance().use { realm ->

            val accessory = realm.where(Accessory::class.java)
                .equalTo("uuid", accessoryUUID)
                .equalTo("deleted", false)
                .findFirst() ?: return

            val requestJson = JsonHelpers.remotesDetailsRequest()
            val readListener = RemotesReadListener(this, accessoryUUID, callback, checkOnlyUUID)

            queueWriteThenRead(realm.copyFromRealm(accessory), requestJson, readListener)
        }
    }

    /**
     * The given accessory is used as passed; QueuedWrite and QueuedRead copy it if it is managed.
     */
    override fun readAnimationFromAccessory(accessory: Accessory, animationName: String, callback: (Animation) -> Unit) {
        val requestJson = JsonHelpers.getSingleAnimationRequest(animationName)
        JalnerelLog.d("WriteController", "Writing request to read animation: $requestJson")

        val readListener = ReadAnimationFromAccessoryReadListener(accessory, callback)
        queueWriteThenRead(accessory, requestJson, readListener)
    }

    /**
     * The query does not filter deleted accessories. An accessory that is not a light panel
     * returns without calling callback.
     */
    override fun readAnimationsFromAccessory(accessoryUUID: String, callback: (() -> Unit)?) {
        JalnerelLog.d("WriteController", "Loading Animations --------")
        Realm.getDefaultInstance().use { realm ->
            val accessory = realm.where(Accessory::class.java)
                .equalTo("uuid", accessoryUUID)
                .findFirst()

            if (accessory == null || !accessory.isLightPanel) {
                JalnerelLog.d("WriteController", "Accessory is not an AURORA!!")
                return
            }

            val requestJson = JsonHelpers.getAllAnimationRequest()
            JalnerelLog.d("WriteController", "Request json: $requestJson")

            val readListener = AnimationsReadListener(accessory, this, accessoryUUID, callback)

            JalnerelLog.d("WriteController", "Begin Fetching All Animation From Device")
            queueWriteThenRead(realm.copyFromRealm(accessory), requestJson, readListener)
        }
    }

    /**
     * The simple readers from here on each queue one QueuedRead with a listener class that takes
     * the callbacks. A characteristic missing on the accessory gives a null characteristic, which
     * queueRead rejects with a log and no failure call.
     */
    override fun readWarnings(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val char = accessory.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7905-CFA1-4D37-A10F-0071CEEEEEBD")

        queueRead(QueuedRead(accessory, char, WarningsReadListener(callback, failure)))
    }

    override fun readCloudSync(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("A18EB901-CFA1-4D37-A10F-0071CEEEEEBD", "A18EB902-CFA1-4D37-A10F-0071CEEEEEBD"), CloudSyncReadListener(callback, failure)))
    }

    override fun readNextFirmwareVersion(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD"), NextFirmwareVersionReadListener(accessory, callback, failure)))
    }

    override fun readUpdateAvailable(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD"), UpdateAvailableReadListener(accessory, callback, failure)))
    }

    override fun readFirmwareVersion(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("3E", "52"), FirmwareVersionReadListener(accessory, callback, failure)))
    }

    override fun readHardwareVersion(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("3E", "53"), HardwareVersionReadListener(callback, failure)))
    }

    /** reads the debug model number characteristic from the device */
    override fun getDebugModelNumber(accessory: Accessory, characteristic: Characteristic) {
        // Reads the given characteristic with a HardwareVersionReadListener that has no callbacks.
        queueRead(QueuedRead(accessory, characteristic, HardwareVersionReadListener(null, null)))
    }

    /** reads the hardware and firmware versions and the serial number from the device */
    override fun getVersionInfo(accessory: Accessory) {
        // Three separate queueing calls, each trying to submit; the first may go out alone while
        // the others wait out the 300 ms spacing.
        readHardwareVersion(accessory, null, null)
        readFirmwareVersion(accessory, null, null)
        readSerialNumber(accessory, null, null)
    }

    override fun readOrientation(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7904-CFA1-4D37-A10F-0071CEEEEEBD"), OrientationReadListener(accessory, callback, failure)))
    }

    override fun readBrightness(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("43", "8"), BrightnessReadListener(this, accessory, callback, failure)))
    }

    override fun readOnOff(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("43", "25"), OnOffReadListener(this, accessory, callback, failure)))
    }

    override fun readAnimationSelect(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"), ReadAnimationSelectReadListener(this, accessory, callback, failure)))
    }

    override fun readPlaylistPlaying(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E690B-CFA1-4D37-A10F-0071CEEEEEBD"), PlaylistPlayingReadListener(accessory, callback, failure)))
    }

    override fun readLayoutData(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD"), LayoutDataReadListener(callback, failure)))
    }

    override fun readFirmwareUpdateCharacteristics(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val chars = mutableListOf<Characteristic>()

        // Collects characteristics A18E1904, 37 and 52 from service A18E1901. With none found
        // nothing is queued and callback never runs.
        accessory.services?.forEach {
            if (it.type == "A18E1901-CFA1-4D37-A10F-0071CEEEEEBD") {
                it.characteristics?.forEach { char ->
                    if (char.type == "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD" || char.type == "37" || char.type == "52") {
                        chars.add(char)
                    }
                }
            }
        }

        var willCallbackOnLastItem = true

        chars.forEach {
            //Only the first queued read carries the callback listener
            if (willCallbackOnLastItem) {
                willCallbackOnLastItem = false
                queueRead(QueuedRead(accessory, it, FirmwareUpdateReadListener(callback)))
            } else {
                queueRead(QueuedRead(accessory, it))
            }
        }
    }

    /**
     * The coroutine resumes only through NpKReadListener, which holds the continuation.
     */
    override suspend fun readNpK(accessory: Accessory): Characteristic? = suspendCancellableCoroutine { continuation ->
        //Begin Networking call to read value of NPK
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("3E", "A18E8903-CFA1-4D37-A10F-0071CEEEEEBD"), NpKReadListener(continuation)))
    }

    override fun readCharacteristicsOnConnection(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val chars = mutableListOf<Characteristic>()

        JalnerelLog.d("WriteController", "readCharacteristicsOnConnection ${accessory.name}")
        // Picks a fixed set of characteristic types from four service types; services without a
        // characteristics list, or of any other type, are skipped. With nothing picked, callback
        // never runs.
        accessory.services?.forEach {
            if (it.characteristics != null) {
                when (it.type) {
                    "A18E1901-CFA1-4D37-A10F-0071CEEEEEBD" -> {
                        it.characteristics?.forEach { char ->
                            if (char.type == "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD" || char.type == "37" || char.type == "52") {
                                chars.add(char)
                            }
                        }
                    }
                    "43" -> {
                        it.characteristics?.forEach { char ->
                            if (char.type == "25" || char.type == "8") {
                                chars.add(char)
                            }
                        }
                    }
                    "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD" -> {
                        it.characteristics?.forEach { char ->
                            if (char.type == "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD" || char.type == "A18E6906-CFA1-4D37-A10F-0071CEEEEEBD") {
                                chars.add(char)
                            }
                        }
                    }
                    "3E" -> {
                        it.characteristics?.forEach { char ->
                            if (listOf("37", "52", "53", "A18E8903-CFA1-4D37-A10F-0071CEEEEEBD", "30").contains(char.type)) {
                                chars.add(char)
                            }
                        }
                    }
                }
            }
        }

        var willCallbackOnLastItem = true

        chars.forEach {
            //Only the first queued read carries the callback listener
            if (willCallbackOnLastItem) {
                willCallbackOnLastItem = false
                queueRead(QueuedRead(accessory, it, ConnectionReadListener(callback)))
            } else {
                queueRead(QueuedRead(accessory, it))
            }
        }
    }

    override fun readSerialNumber(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // Unlike most readers, a missing characteristic is reported straight to failure as OTHER.
        val serialNumberChar = accessory.getCharacteristic("3E", "30")

        if (serialNumberChar != null) {
            queueRead(QueuedRead(accessory, serialNumberChar, SerialNumberReadListener(callback, failure)))
        } else {
            failure?.invoke(Constants.FAILURE_REASON.OTHER)
        }
    }


    override fun readCommandInterface(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val characteristic = accessory.getCharacteristic("43", "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD")
        val readRequest = QueuedRead(accessory, characteristic, object : QueuedRead.QueuedReadListener {
            override fun readCompleted(read: QueuedRead) {
                val bytes = read.characteristic?.byteArrayValue
                JalnerelLog.d(logTag,"CommandInterface - ci response: ${bytes?.joinToString("") { "%02X".format(it) }}")
                // The reply is read from the characteristic of the completed read, which must be
                // present.
                callback?.invoke(read.characteristic!!)
            }

            // Reports the failure and also publishes an on/off read request to the hub over MQTT.
            override fun readFailed(read: QueuedRead?, reason: Constants.FAILURE_REASON) {
                failure?.invoke(reason)
                publishToHub(accessory, MQTTHelper.onOffReadRequest(MQTTHelper.getModelType(accessory)))
            }
        })
        queueRead(readRequest)
    }

    override fun readAllSimpleSceneId(accessory: Accessory, callback: ((List<String>) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // A LIST_SCENE command is sent as a write to the command-interface characteristic. The
        // reply arrives in write.characteristic because executeWrites swaps in the matched reply
        // characteristic for accessories with isEssentials.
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
                    // Example: an 8-byte reply whose bytes 4–7 are 00 00 00 2A gives "42". A reply
                    // of four bytes or fewer calls neither callback nor failure.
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
        // The scene id must be a decimal string; BigInteger parses it before anything is sent.
        val tlv = Tlv(TlvType.GET_SCENE, BigInteger(sceneId))
        val bytes = tlv.formattedByteArray()
        val characteristic = accessory.getCharacteristic("43", "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD")
        JalnerelLog.d(logTag,"get scene $sceneId data command: ${bytes.joinToString("") { "%02X".format(it) }}")

        val listener = object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                JalnerelLog.d(logTag,"scene $sceneId: ${write.characteristic?.byteArrayValue?.joinToString("") { "%02X".format(it) }}")
                write.characteristic?.byteArrayValue?.let {
                    val s = it.joinToString("") { byte -> "%02X".format(byte) }
                    val requestFlag = s.take(4)
                    // When the reply lacks the "8704" prefix, is empty, or carries a different
                    // scene id, the same request is queued again, so callback runs only for the
                    // matching scene. Only a failed write reaches failure.
                    if (requestFlag == "8704") {
                        val simpleScene = SimpleSceneDAO.deserializeData(it.sliceArray(IntRange(4, it.lastIndex)), accessory.uuid!!)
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
        queueRead(accessory?.let {
            val characteristic = it.getCharacteristic("43", "100")
            QueuedRead(it, characteristic, object : QueuedRead.QueuedReadListener {
                override fun readCompleted(read: QueuedRead) {
                    val value = read.characteristic?.byteArrayValue
                    // True when the first reply byte is non-zero; a missing value counts as false.
                    callback?.invoke((value?.firstOrNull()?.toInt() ?: 0) != 0)
                }

                override fun readFailed(read: QueuedRead?, reason: Constants.FAILURE_REASON) {
                    failure?.invoke(reason)
                }
            })
        })
    }

    override fun readAutoCCTConfig(accessory: Accessory?, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // Only for accessories with isEssentials; for others nothing is queued and neither
        // callback runs. readLongLat and readTimezone follow the same rule.
        if (accessory != null && accessory.isEssentials) {
            val characteristic = accessory.getCharacteristic("43", "101")
            queueRead(QueuedRead(accessory, characteristic,
                object : QueuedRead.QueuedReadListener {
                    override fun readCompleted(read: QueuedRead) {
                        callback?.invoke(read.characteristic!!)
                    }

                    override fun readFailed(read: QueuedRead?, reason: Constants.FAILURE_REASON) {
                        failure?.invoke(reason)
                    }
                })
            )
        }
}

    override fun readLongLat(accessory: Accessory?, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        if (accessory != null && accessory.isEssentials) {
            val characteristic = accessory.getCharacteristic("43", "102")
            queueRead(QueuedRead(accessory, characteristic,
                object : QueuedRead.QueuedReadListener {
                    override fun readCompleted(read: QueuedRead) {
                        callback?.invoke(read.characteristic!!)
                    }

                    override fun readFailed(read: QueuedRead?, reason: Constants.FAILURE_REASON) {
                        failure?.invoke(reason)
                    }
                })
            )
        }
}

    override fun readTimezone(accessory: Accessory?, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        if (accessory != null && accessory.isEssentials) {
            val characteristic = accessory.getCharacteristic("43", "103")
            queueRead(QueuedRead(accessory, characteristic,
                object : QueuedRead.QueuedReadListener {
                    override fun readCompleted(read: QueuedRead) {
                        callback?.invoke(read.characteristic!!)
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
            // instead. writeAnimation follows the same rule.
            override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                publishToHub(accessory, MQTTHelper.createPowerRequest(MQTTHelper.getModelType(accessory),isOn))
            }
        }
        queueWrite(writeRequest)
    }

    /**
     * On failure the brightness is both published to the hub and reported to failure.
     */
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
                failure?.invoke(reason)
            }
        }
        queueWrite(writeRequest)
    }

    /**
     * Resumes with true on completion and false on failure. writeBrightness calls failure even
     * after publishing to the hub, so a hub fallback still yields false.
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


    override fun writeBatchBrightness(accessories: List<Accessory>, brightness: Int, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val writeRequests = mutableListOf<QueuedWrite>()
        val essentialAccessories = mutableListOf<QueuedWrite>()
        // Unreachable accessories are skipped. Writes to accessories with isEssentials and to the
        // rest are queued as two separate batches, each of which tries its own submit.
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

    override fun writeAnimation(accessory: Accessory, animationName: String, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // Raised before the writes are built; queueWriteBatched lowers it on return, so the final
        // assignment finds it already false.
        allowBatched = true
        val characteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
        val writeRequest = QueuedWrite(accessory, characteristic, animationName)

        val onOffCharacteristic = accessory.getCharacteristic("43", "25")
        val onOffRequest = QueuedWrite(accessory, onOffCharacteristic, true)

        writeRequest.listener = object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                callback?.invoke()
            }

            override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                publishToHub(accessory, MQTTHelper.createAnimationRequest(MQTTHelper.getModelType(accessory),animationName))
                readAnimationSelect(accessory)
            }
        }
        // Power-on is queued before the animation name in one batch, so both go in the same
        // submission.
        queueWriteBatched(listOf(onOffRequest, writeRequest))

        allowBatched = false
    }

    override fun writeBasicAnimation(accessory: Accessory, basicAnimation: BasicAnimation, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // A temperature of 0 means a colour animation. Saturation and brightness go from 0–1 to
        // 0–100: hsv (200, 0.5, 0.8) is written as hue 200, saturation 50 and brightness 80.
        if (basicAnimation.temperature == 0f) {
            val hsv = basicAnimation.colorHSV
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

        // One listener is shared by every component write, so callback or failure runs once per
        // component that is written, up to three times.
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
        // Null components are skipped, so writeHSV(accessory, 120f, null, null) writes only the
        // hue.
        hue?.let {
            val write = QueuedWrite(accessory, hueCharacteristic, it)
            write.listener = listener
            writeRequests.add(write)
        }
        saturation?.let {
            val write = QueuedWrite(accessory, saturationCharacteristic, it)
            write.listener = listener
            writeRequests.add(write)
        }
        brightness?.let {
            // Brightness is sent as a whole number, with the fraction cut off: 80.9 becomes 80.
            val write = QueuedWrite(accessory, brightnessCharacteristic, it.toLong())
            write.listener = listener
            writeRequests.add(write)
        }
        queueWriteBatched(writeRequests)
    }


    override suspend fun writeHsvSuspending(
        accessory: Accessory,
        hue: Float,
        saturation: Float,
        brightness: Float,
    ): Boolean {
        // The coroutine resumes with true when the success callback runs and false when the
        // failure callback runs. writeHSV calls back once per component write (up to three
        // times); the callbacks resume only the first time.
        return suspendCancellableCoroutine { cont ->
            writeHSV(accessory, hue, saturation, brightness,
                HsvSuspendingSuccess(cont),
                HsvSuspendingFailure(cont),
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
        // Accessories with isElements use characteristic "CE"; all others use A18E5901 of service
        // "43".
        val characteristic = if (accessory.isElements) accessory.getCharacteristic("43", "CE") else {
            accessory.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")
        }

        // The CE characteristic takes the colour temperature in mireds
        if (characteristic?.type?.equals("CE") == true) {
            // Example: 4000 becomes 1,000,000 / 4000 = 250, and it is sent as a Long. Other
            // characteristics get the float as given.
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
                failure?.invoke(reason)
            }
        }
        JalnerelLog.d(
            "ColorsFlag",
            "Writing temperature: ${writeTemp.toLong()}" + " to " + "${characteristic?.type}",
        )
        if (characteristic?.type.equals("CE")) {
            queueWrite(
                QueuedWrite(accessory, characteristic, writeTemp.toLong()).apply {
                    listener = writeListener
                },
            )
        } else {
            queueWrite(
                QueuedWrite(accessory, characteristic, writeTemp).apply {
                    listener = writeListener
                },
            )
        }
    }

    /**
     * Resumes with true on completion and false on failure, like the other suspending writers.
     */
    override suspend fun writeTemperatureSuspending(accessory: Accessory, temperature: Float): Boolean {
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
                        publishToHub(accessory, MQTTHelper.createOrientationRequest(MQTTHelper.getModelType(accessory), angle.toInt()))
                    }
                }
            },
        )
    }

    override fun writeRhythmMode(accessory: Accessory, mode: Int, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // A missing characteristic means nothing is queued and neither callback runs; a failed
        // write goes to the hub instead of failure.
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
        // Writes the paired flag to characteristic "00" of service "43"; failure is reported
        // directly, with no hub fallback.
        val characteristic = accessory.getCharacteristic("43", "00")
        JalnerelLog.d("WriteController", "Writing ${accessory.name} as ${if (paired) "paired" else "unpaired"}")
        val pairedListener = object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                callback?.invoke()
            }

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
        // No hub fallback here: a failed write goes to failure.
        queueWrite(
            QueuedWrite(accessory, accessory.getCharacteristic("A18E3901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E3902-CFA1-4D37-A10F-0071CEEEEEBD"), true).apply {
                listener = object : QueuedWrite.QueuedWriteListener {
                    override fun writeCompleted(write: QueuedWrite) {
                        callback?.invoke()
                    }

                    override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                        failure?.invoke(reason)
                    }
                }
            },
        )
    }

    override fun writeUpdateFirmware(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // A missing characteristic means nothing is queued. Progress reported by the write reaches
        // every registered progress listener, and completion sends a final 1f before callback.
        accessory.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1902-CFA1-4D37-A10F-0071CEEEEEBD")?.let { characteristic ->
            queueWrite(
                QueuedWrite(accessory, characteristic, true).apply {
                    listener = object : QueuedWrite.QueuedWriteListener {
                        override fun writeCompleted(write: QueuedWrite) {
                            notifyProgressListeners(accessory, characteristic, 1f)
                            callback?.invoke()
                        }

                        override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                            failure?.invoke(reason)
                        }
                    }
                    progressListener = { progress ->
                        notifyProgressListeners(accessory, characteristic, progress)
                    }
                },
            )
        }
    }

    override fun writeDeleteAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // The JSON commands from here on go through writeCustom and so share its
        // write-then-hub-fallback behaviour.
        val request = JSONObject()
        request.put("command", "delete")
        request.put("version", animation.version)
        request.put("animName", animation.name)
        writeCustom(accessory, request.toString(), callback, failure)
    }

    override fun writeRenameAnimation(accessory: Accessory, animation: Animation, newName: String, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // version "1.0" is put after the formatted dictionary, so it overrides any version the
        // dictionary carried.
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
        // Builds a throwaway static colour Animation from the palette, then sends it with loop
        // false, command display, and the given animData and palette formatted for the accessory's
        // latest animation version.
        val animation = Animation()
        animation.flowFactor = 0f
        animation.explodeFactor = 0f
        animation.pluginUuid = ""
        animation.pluginType = "color"
        animation.palette = palette

        // A new Animation may have no direction; "left" is filled in so the template has one.
        if (animation.direction.isNullOrEmpty()) {
            animation.direction = "left"
        }

        animation.setAnimationType(Constants.ANIMATION_TYPE.STATIC)
        animation.isLoop = false
        val request = animation.formattedStaticTemplate(accessory.latestSupportedAnimationVersion())
        request.put("loop", false)
        request.put("command", "display")
        request.put("animData", animationString)
        request.put("palette", palette.formattedArray(accessory.latestSupportedAnimationVersion()))
        writeCustom(accessory, request.toString(), callback, failure)
    }

    override fun writePreviewAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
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
            // A JSONException from formatting the animation is reported as INVALID_VALUE and
            // nothing is sent; the overlay, base, and save previews follow the same rule.
            failure?.invoke(Constants.FAILURE_REASON.INVALID_VALUE)
        }
    }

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
            // animName is removed after formatting, so the base effect is sent without a name.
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

    override fun writeSaveAnimation(accessory: Accessory, animation: Animation, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        try {
            writeCustom(
                accessory,
                animation
                    .formattedDictionary(accessory.latestSupportedAnimationVersion(), true)
                    .put("command", "add")
                    .toString(),
                {
                    // The success log runs first; the animation is then stored in Realm (with the light's
                    // brightness) and the caller's callback runs once it is stored. The caller's failure
                    // handler is passed through unchanged.
                    JalnerelLog.d("WriteController", "Saved ${animation.name} to ${accessory.name}")
                    SaveAnimationAction(accessory, animation) { callback?.invoke() }.invoke()
                },
                failure,
            )
        } catch (_: JSONException) {
            failure?.invoke(Constants.FAILURE_REASON.INVALID_VALUE)
        }
    }



    override fun writeActionSet(actionSet: ActionSet, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {

        // Replays each paired action of the set per accessory by characteristic type; unpaired
        // actions and unknown types are skipped, and accessories without a uuid are skipped.
        actionSet.getAccessories().forEach { accessory ->

            accessory.uuid?.let { accessoryUUID ->

                actionSet.getActionsForAccessoryUUID(accessoryUUID).forEach { action ->

                    if (action.isPaired) {
                        JalnerelLog.d("WriteController", "Write action: ${accessory.name!!} - ${action.characteristic?.type}, ${action.value}")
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

    private fun writeActionAnimation(accessory: Accessory, action: Action) {

        val basicAnimation = action.basicAnimation
        val simpleScene = action.simpleScene

        // Order of precedence: basic animation, then simple scene (a null scene id sends nothing),
        // then animation by name, with a null name sent as "".
        when {
            basicAnimation != null -> writeBasicAnimation(accessory, basicAnimation)
            simpleScene != null -> startSceneById(accessory, simpleScene.sceneId ?: return)
            else -> writeAnimation(accessory, action.stringValue ?: "")
        }
    }


    override fun writeDisplayPlayList(playlist: Playlist, accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        try{
            // displayJson may throw JSONException, which becomes INVALID_VALUE before anything is
            // sent.
            val request = playlist.displayJson.toString()

            JalnerelLog.d("WriteController", "writing playlist: $request")
            // DisplayPlayListWrite is passed as the success callback; failure goes straight to
            // writeCustom.
            writeCustom(accessory, request, DisplayPlayListWrite(this, accessory, request, accessory.uuid, playlist.uuid, callback, failure), failure)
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
            writeCustom(
                accessory, request, DisplayOnlinePlayListCallback(
                    accessory.uuid,
                    playlist.uuid,
                    callback
                ), failure
            )
            } catch (e: JSONException) {
                failure?.invoke(FAILURE_REASON.INVALID_VALUE)
            }
    }


    override fun writeControllerTime(accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        // The request string comes from JsonHelpers and is sent unchanged.
        val request = JsonHelpers.setControllerTimeRequest()

        JalnerelLog.d("WriteController", "setting Controller time: $request")

        writeCustom(accessory, request, callback, failure)
    }

    override suspend fun writeSaveAnimation(accessory: Accessory, animation: Animation): FAILURE_REASON? {

        // The continuation is passed to both callback objects, and only they resume it.
        return suspendCoroutine { continuation ->

            writeSaveAnimation(
                accessory,
                animation,
                SaveAnimationResumeCallback(continuation),
                SaveAnimationFailureCallback(continuation)
            )
        }
    }

    override fun writeDeviceTransition(
            accessory: Accessory,
            transition: Boolean,
            callback: (() -> Unit)?,
            failure: ((FAILURE_REASON) -> Unit)?
    ) {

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

        // Sensor settings are nested under brightnessSensorConfig in the outer command object.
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

            // gesture and systemAction are paired by index, so systemAction needs at least as many
            // entries as gesture. The string "null" is turned into JSON null.
            for (x in gesture.indices)
                gest.put(JSONObject()
                        .put("gesture", gesture[x])
                        .put("action", if (systemAction[x] == "null") JSONObject.NULL else systemAction[x]))

            val gestureActions = JSONObject().put("gestureActions", gest)
            request.put("touchConfig",
                    JSONObject().put("userSystemConfig", gestureActions))


            writeCustom(accessory, request.toString(), callback, failure)

        } catch (e: JSONException) {
            // A JSONException is only logged; failure is not called and nothing is sent.
            Log.e("DeviceSetting", "Error when making touch gesture configuration request", e)
        }
    }

    override fun writeTouchEnabled(accessory: Accessory, enabled: Boolean, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        val request = JSONObject()
        request.put("command", "configureTouch")
        // Nests enabled under touchConfig.userSystemConfig, the same path writeTouchConfig uses
        // for gestureActions.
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

        // The schedule request strings come from JsonHelpers and are sent unchanged through
        // writeCustom.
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
        // The colour dictionary is built from the given HSV array by getColorDictionary.
        request.put("command", "startPrCalibration")

        val color = hsv.getColorDictionary()
        request.put("calibrationColor", color)

        writeCustom(accessory, request.toString(), callback, failure)
    }

    override fun writeSetCalibration(
        accessory: Accessory,
        calibrationValues: JSONArray,
        callback: (() -> Unit)?,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {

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

        val request = JSONObject()
                .put("command", "identifyRemote")
                .put("remoteUid", remoteUUID)
                .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeDeleteRemote(accessory: Accessory, remote: Remote, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {

        val request = JSONObject()
                .put("command", "deleteRemotes")
                .put("remotes", remote.accessoryIdDictionary)
                .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeSetRemoteDfu(accessory: Accessory, remoteUUID: String, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {

        // remoteUUID must be a decimal number; toLong throws before anything is sent otherwise.
        val request = JSONObject()
                .put("command", "setRemoteDfu")
                .put("remoteUid", remoteUUID.toLong())
                .toString()

        writeCustom(accessory, request, callback, failure)
    }

    override fun writeRemoteSideAction(
        accessory: Accessory,
        remote: Remote,
        remoteSide: RemoteSide,
        animationName: String,
        callback: (() -> Unit)?,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {
        val requestDictionary = JSONObject()
        requestDictionary.put("command", "configureRemotes")
        // The remotes array holds a single entry for this remote's side.
        requestDictionary.put("remotes", JSONArray().put(remote.formattedDictionaryForSide(remoteSide, animationName)))
        writeCustom(accessory, requestDictionary.toString(), callback, failure)
    }

    override fun writeAutoCCTConfig(
        accessory: Accessory,
        config: ByteArray,
        callback: (ByteArray) -> Unit,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {
        // Config, the enable flag "100" and characteristic "25" are written as one batch; only the
        // config write carries the listener.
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

        val listener = WriteAutoCCTConfigListener(accessory, callback, failure)
        val writeAutoCCTConfig = QueuedWrite(accessory, autoCCTCharacteristic, config, config.size)
        writeAutoCCTConfig.listener = listener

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
        callback: (() -> Unit)?,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {
        val autoCCTEnabledCharacteristic = accessory.getCharacteristic(
            "43",
            "100"
        )

        val autoCCTEditModeEnabledCharacteristic = accessory.getCharacteristic(
            "43",
            "25"
        )

        // failure is not handed to the listener.
        val listener = WriteAutoCCTEnabledListener(enabled, accessory, callback)
        val writeAutoCCTEnabled = QueuedWrite(accessory, autoCCTEnabledCharacteristic, enabled)
        writeAutoCCTEnabled.listener = listener

        // When enabling, characteristic "25" is also set to true in the same batch
        if (enabled) {
            queueWriteBatched(
                listOf(
                    writeAutoCCTEnabled,
                    QueuedWrite(accessory, autoCCTEditModeEnabledCharacteristic, true)))
        } else {
            queueWrite(writeAutoCCTEnabled)
        }
    }

    // Auto-CCT display flags: Booleans on the lightbulb service next to "100"-"103"
    override fun writeAutoCCTDisplayed(displayed: Boolean, accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        writeAutoCCTFlag(accessory, "104", displayed, callback, failure)
    }

    override fun writeAutoCCTDayDisplayed(displayed: Boolean, accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        writeAutoCCTFlag(accessory, "105", displayed, callback, failure)
    }

    override fun writeAutoCCTGraphDisplayed(displayed: Boolean, accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        writeAutoCCTFlag(accessory, "106", displayed, callback, failure)
    }

    private fun writeAutoCCTFlag(accessory: Accessory, type: String, value: Boolean, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        // A missing characteristic still queues a write, which queueWrite rejects with a log and
        // no callback.
        val write = QueuedWrite(accessory, accessory.getCharacteristic("43", type), value)
        write.listener = object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                callback?.invoke()
            }

            override fun writeFailed(write: QueuedWrite, reason: FAILURE_REASON) {
                failure?.invoke(reason)
            }
        }
        queueWrite(write)
    }

    override fun readAutoCCTDisplayed(accessory: Accessory, callback: ((Boolean) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        readAutoCCTFlag(accessory, "104", callback, failure)
    }

    override fun readAutoCCTDayDisplayed(accessory: Accessory, callback: ((Boolean) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        readAutoCCTFlag(accessory, "105", callback, failure)
    }

    override fun readAutoCCTGraphDisplayed(accessory: Accessory, callback: ((Boolean) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        readAutoCCTFlag(accessory, "106", callback, failure)
    }

    private fun readAutoCCTFlag(accessory: Accessory, type: String, callback: ((Boolean) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)?) {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("43", type), object : QueuedRead.QueuedReadListener {
            override fun readCompleted(read: QueuedRead) {
                // A missing value reads as false.
                callback?.invoke(read.characteristic?.booleanValue == true)
            }

            override fun readFailed(read: QueuedRead?, reason: FAILURE_REASON) {
                failure?.invoke(reason)
            }
        }))
    }

    override fun writeLongLat(
        accessory: Accessory,
        data: ByteArray,
        callback: () -> Unit,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {
        val longLatCharacteristic = accessory.getCharacteristic(
            "43",
            "102"
        )

        // failure is not passed on; only callback reaches the listener. writeTimezone and
        // writeTime follow the same pattern.
        val listener = LongLatListener(callback)
        val writeLongLat = QueuedWrite(accessory, longLatCharacteristic, data, data.size)
        writeLongLat.listener = listener

        queueWrite(writeLongLat)
    }

    override fun writeTimezone(
        accessory: Accessory,
        tz: ByteArray,
        callback: () -> Unit,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {
        val timezoneCharacteristic = accessory.getCharacteristic(
            "43",
            "103"
        )

        val listener = WriteTimezoneListener(callback)
        val writeTimezone = QueuedWrite(accessory, timezoneCharacteristic, tz, tz.size)
        writeTimezone.listener = listener

        queueWrite(writeTimezone)
    }

    override fun writeTime(
        accessory: Accessory,
        time: ByteArray,
        callback: (() -> Unit)?,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {
        val timeCharacteristic = accessory.getCharacteristic(
            "43",
            "143"
        )

        val listener = WriteTimeListener(callback)
        val writeTime = QueuedWrite(accessory, timeCharacteristic, time, time.size)
        writeTime.listener = listener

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

        // Four writes are queued as one batch, each with a listener on the same results array at
        // its own index: time 0, timezone 1, location 2, config 3.
        val results = booleanArrayOf(false, false, false, false)

        val timeListener = queuedBatchWriteListener(accessory, results, callback, failure, 0)
        val timezoneListener = queuedBatchWriteListener(accessory, results, callback, failure, 1)
        val geoLocationListener = queuedBatchWriteListener(accessory, results, callback, failure, 2)
        val autoCCTConfigListener = queuedBatchWriteListener(accessory, results, callback, failure, 3)

        val writeTime = QueuedWrite(accessory, timeCharacteristic, time, time.size)
        writeTime.listener = timeListener

        val writeTimezone = QueuedWrite(accessory, timezoneCharacteristic, tz, tz.size)
        writeTimezone.listener = timezoneListener

        val writeGeoLocation = QueuedWrite(accessory, geoLocationCharacteristic, longLat, longLat.size)
        writeGeoLocation.listener = geoLocationListener

        val writeConfig = QueuedWrite(accessory, autoCCTConfigCharacteristic, config, config.size)
        writeConfig.listener = autoCCTConfigListener

        queueWriteBatched(listOf(writeTime, writeTimezone, writeGeoLocation, writeConfig))
    }

    /*********************************/
    //   COMMAND INTERFACE CALLS
    /*********************************/

    override fun displaySimpleScene(
        accessory: Accessory,
        scene: SimpleScene,
        callback: (() -> Unit)?,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {
        // The command-interface methods wrap their payload in a Tlv of the given type and write
        // the formatted bytes to A28E1902 of service "43". The logs print each byte in uppercase
        // hex without padding, so 0x0A prints as "A ".
        val formatted = Tlv(TlvType.DISPLAY_SCENE, scene.toByteArray()).formattedByteArray()
        val cChar = accessory.getCharacteristic(
            "43",
            "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD"
        )

        JalnerelLog.d(
            "WriteController",
            "CommandInterface - display scene by id command: " +
                formatted.joinToString("") { String.format("%X ", it) }
        )

        val listener = SimpleSceneWriteListener(accessory, callback)
        val writeReq = QueuedWrite(accessory, cChar, formatted, formatted.count())
        writeReq.listener = listener
        queueWrite(writeReq)
    }

    override fun writeRetainOffState(
        accessory: Accessory,
        shouldRetainOffState: Boolean,
        callback: (ByteArray) -> Unit,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {
        // 0x01 asks to retain the off state and 0x00 not to.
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

        val listener = retainStateListenerCallback(TlvType.WRITE_RETAIN_OFF_STATE, callback, failure)
        val writeReq = QueuedWrite(accessory, cChar, formatted, formatted.count())
        writeReq.listener = listener
        queueWrite(writeReq)
    }

    @Throws(IOException::class)
    override fun readRetainOffState(
        accessory: Accessory,
        callback: (ByteArray) -> Unit,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {
        // The state is read by writing an empty READ_RETAIN_OFF_STATE command; the answer comes
        // back through the write listener.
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
        writeReq.listener = listener
        queueWrite(writeReq)
    }

    override fun deleteSceneById(
        accessory: Accessory,
        sceneID: Int,
        callback: (() -> Unit)?,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {
        // The scene id is widened to Long and then to BigInteger for the Tlv value.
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

        val listener = DeleteSceneListener(callback)
        val writeReq =
            QueuedWrite(accessory, cChar, formatted, formatted.size.toLong())
        writeReq.listener = listener
        queueWrite(writeReq)
    }

    override fun startSceneById(
        accessory: Accessory,
        sceneID: Int,
        callback: (() -> Unit)?,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {
        // Same Tlv encoding as deleteSceneById, with the ACTIVATE_SCENE type.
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

        val listener = StartSceneListener(accessory, sceneID, callback)
        val writeReq =
            QueuedWrite(accessory, cChar, formatted, formatted.size.toLong())
        writeReq.listener = listener
        queueWrite(writeReq)
    }

    override fun writeSimpleScene(
        accessory: Accessory,
        scene: SimpleScene,
        callback: (() -> Unit)?,
        failure: ((FAILURE_REASON) -> Unit)?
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

        // The listener gets the scene and both callbacks.
        val listener = SimpleSceneWriteListener(scene, accessory, callback, failure)
        val writeReq = QueuedWrite(accessory, cChar, formatted, formatted.count())
        writeReq.listener = listener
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
        callback: ((ByteArray) -> Unit)?,
        failure: ((FAILURE_REASON) -> Unit)?
    ) {
        val characteristic = accessory.getCharacteristic(
            "43",
            "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD"
        )

        val listener = WriteCommandInterfaceListener(callback)
        // Caller-built bytes are sent unchanged, with their size as the length.
        val writeReq = QueuedWrite(accessory, characteristic, ci_command, ci_command.count())
        writeReq.listener = listener
        queueWrite(writeReq)
    }

    private fun retainStateListenerCallback(tlvType: TlvType, callback: (ByteArray) -> Unit, failure: ((FAILURE_REASON) -> Unit)?): QueuedWrite.QueuedWriteListener {
        return RetainStateListenerCallback(tlvType, callback, failure)
    }

    /*********************************/
    //   THREAD METHODS
    /*********************************/

    override fun readThreadNetwork(
            accessory: Accessory,
            callback: (ThreadNetwork?) -> Unit,
            failure: ((FAILURE_REASON) -> Unit)?
    ) {
        JalnerelLog.d(
            "WriteController",
            "Reading accessory network: ${accessory.accessoryPairingId}"
        )
        // Looks up characteristic 00000704 of service 00000701. The read is sent straight to the
        // current connection, bypassing queuedReads and the timer. A missing characteristic sends
        // nothing and calls back neither way.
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
                ThreadNetworkReadListener(accessory, callback, failure)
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
            failure: ((FAILURE_REASON) -> Unit)?
    ) {
        val accessoryPairingId = accessory.accessoryPairingId
        JalnerelLog.d(
            "WriteController",
            "Provisioning accessory to network: $accessoryPairingId"
        )
        // A missing characteristic sends nothing. The write goes through submitQueuedWrites by
        // pairing id, skipping the queue and connecting first if needed; the pairing id must be
        // present.
        accessory.getCharacteristic(
            "00000701-0000-1000-8000-0026BB765291",
            "00000704-0000-1000-8000-0026BB765291"
        )?.let {
            val listener = ProvisionThreadListener(accessoryPairingId, callback, failure)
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
            submitQueuedWrites(accessory.accessoryPairingId!!, listOf(queuedWrite))
        }
    }


    //thread functions
    override fun writeThreadNetworkCredentials(accessory: Accessory, threadNetwork: ThreadNetwork, callback: () -> Unit, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // Uses the same direct path as provisioning, while clearThreadNetworkCredentials below
        // goes through queueWrite instead.
        val characteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD")
        val bytes = ThreadNetwork.writeCommandBytes(threadNetwork)

        val listener = WriteThreadNetworkCredentialsListener(callback,failure)
        val queuedWrite = QueuedWrite(accessory, characteristic, bytes, bytes.size.toLong(), listener)
        submitQueuedWrites(
            accessory.accessoryPairingId!!,
            listOf(
                queuedWrite
            )
        )
    }
    override fun clearThreadNetworkCredentials(accessory: Accessory, callback: () -> Unit, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val characteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD")
        val bytes = ThreadNetwork.clearCommandBytes()
        val listener = ClearThreadNetworkCredentialsListener(callback, failure)
        val queuedWrite = QueuedWrite(accessory, characteristic, bytes, bytes.size.toLong(), listener)
        queueWrite(queuedWrite)
    }

    override fun readThreadNetworkCredentials(
        accessory: Accessory,
        callback: (ThreadNetwork?) -> Unit,
        failure: ((Constants.FAILURE_REASON) -> Unit)?
    ) {
        val writeCharacteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD")
        val readCommandBytes = ThreadNetwork.readCommandBytes()
        // The read characteristic is detached from Realm. The request takes the accessory's
        // write-then-read turn like the JSON requests.
        val readCharacteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6904-CFA1-4D37-A10F-0071CEEEEEBD")?.let {
            if (it.isManaged()) {
                Realm.getDefaultInstance().copyFromRealm(it)
            } else {
                it
            }
        }

        val listener = ThreadNetworkCredentialsReadListener(callback,failure)
        queueWriteThenRead(accessory, writeCharacteristic, readCharacteristic, readCommandBytes, readCommandBytes.size.toLong(), listener)
    }

    override fun readThreadRole(accessory: Accessory, callback: () -> Unit, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        JalnerelLog.d("WriteController", "readThreadRole")
        queueRead(
            QueuedRead(
                accessory,
                accessory.getCharacteristic("00000701-0000-1000-8000-0026BB765291", "00000703-0000-1000-8000-0026BB765291"),
                ThreadRoleReadListener(callback, failure)
            )
        )
    }

    override suspend fun readThreadRole(accessory: Accessory): Boolean {
        var rolePresent: Boolean = false;
        // Waits up to 2000 ms; on timeout rolePresent keeps false.
        withTimeoutOrNull(2000) {
            rolePresent = awaitThreadRole(accessory)
        }

        return rolePresent
    }

    override fun setRhythmLegacyMode(accessory: Accessory, rhythmLegacyMode: Int, callback: () -> Unit, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        // Runs on a new single-thread executor. shutdown lets the submitted task finish and then
        // ends the thread, so callback or failure run on that worker thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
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
        executor.shutdown()
    }


    //custom functions

    //Function allows writes to devices using custom Json String. YOU ARE
    //responsible for conforming the string to the proper formatting for Json
    internal fun writeCustom(accessory: Accessory, requestString: String, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        JalnerelLog.d("WriteController", "writing custom Json: $requestString")
        // Every JSON command goes to A18E6903 as UTF-8 bytes, with the byte count as the length.
        val controlCharacteristic = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD")
        val bytes = requestString.toByteArray(StandardCharsets.UTF_8)
        val position = requestString.toByteArray(StandardCharsets.UTF_8).size.toLong()

        val write = QueuedWrite(accessory, controlCharacteristic, bytes, position)
        write.listener = (object : QueuedWrite.QueuedWriteListener {
            override fun writeCompleted(write: QueuedWrite) {
                callback?.invoke()
            }
            override fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON) {
                // With isMQTTConnected, a failed write is published to the hub and reported
                // through callback as success. Otherwise failure gets the reason.
                if (!accessory.isMQTTConnected) {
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

    /**
     * Up to three attempts of at most 3 s each. Trace: attempt 0 fails, so wait 100 ms and raise
     * the wait to 200; attempt 1 fails, so wait 200 ms and raise it to 400; attempt 2 returns
     * whatever it got, null included. A timed-out attempt counts as null.
     */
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

    /**
     * Same schedule as writeProvisionChallenge: waits of 100 ms and 200 ms between three attempts.
     * A null result from an attempt and a 3 s timeout look the same.
     */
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
                changeAuthorizedDevicesRetry(
                        timeoutMillis,
                        maxRetries,
                        backoffMillis,
                        backoffFactor,
                        maxBackoffMillis,
                        devicesToChange,
                        isAdding,
                        gateway
                )
            }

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


    //Class used to queue up a write request, that may be not executed until later
    class QueuedWrite {

        /**
         * Filled by initializeIds from the accessory and characteristic uuids after any copy; the
         * two-argument constructor alone leaves both null.
         */
        public var accessoryId: String? = null
        public var characteristicId: String? = null

        public var accessory: Accessory? = null
        public var characteristic: Characteristic? = null
        /**
         * Needs characteristic to be set.
         */
        public fun getFormat(): String? {
            return characteristic!!.format
        }
        /**
         * Only the field matching the constructor used is set; the others keep their defaults of
         * null, 0, 0f or false.
         */
        public var stringValue: String? = null
        public var longValue: Long = 0
        public var floatValue: Float = 0.toFloat()
        public var boolValue: Boolean = false
        public var byteValue: ByteArray? = null
        /**
         * Number of bytes to send; callers pass the array's size.
         */
        public var byteLength: Long = 0

        /**
         * Set by writeUpdateFirmware to forward progress to the registered progress listeners.
         */
        public var progressListener: ((Float) -> Unit)? = null
        
        //Managed objects are copied so the write can be used off the realm thread
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?
        ) {
            if (accessory != null && accessory.isManaged()) {
                this.accessory = accessory.copy()
            } else {
                this.accessory = accessory
            }
            if (characteristic != null && characteristic.isManaged()) {
                this.characteristic = characteristic.copy()
            } else {
                this.characteristic = characteristic
            }
        }
        //Constructors for each value type
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?,
            boolValue: Boolean
        ): this(accessory, characteristic) {
            this.boolValue = boolValue
            initializeIds()
        }
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?,
            longValue: Long
        ): this(accessory, characteristic) {
            this.longValue = longValue
            initializeIds()
        }
        /**
         * The Int is widened to Long and stored in longValue.
         */
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?,
            intValue: Int
        ): this(accessory, characteristic, intValue.toLong())
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?,
            floatValue: Float
        ): this(accessory, characteristic) {
            this.floatValue = floatValue
            initializeIds()
        }
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?,
            stringValue: String
        ): this(accessory, characteristic) {
            this.stringValue = stringValue
            initializeIds()
        }
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?,
            bytes: ByteArray,
            byteLength: Long
        ): this(accessory, characteristic) {
            this.byteLength = byteLength
            this.byteValue = bytes
            initializeIds()
        }
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?,
            bytes: ByteArray,
            byteLength: Int
        ): this(accessory, characteristic, bytes, byteLength.toLong())

        interface QueuedWriteListener {
            fun writeCompleted(write: QueuedWrite)
            fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON)
        }
        /**
         * Most callers set it after construction; the listener constructors set it directly.
         */
        var listener: QueuedWrite.QueuedWriteListener? = null
        //Constructors with listeners
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?,
            boolValue: Boolean,
            listener: QueuedWriteListener
        ): this(accessory, characteristic) {
            this.boolValue = boolValue
            this.listener = listener
            initializeIds()
        }
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?,
            longValue: Long,
            listener: QueuedWriteListener
        ): this(accessory, characteristic) {
            this.longValue = longValue
            this.listener = listener
            initializeIds()
        }
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?,
            floatValue: Float,
            listener: QueuedWriteListener
        ): this(accessory, characteristic) {
            this.floatValue = floatValue
            this.listener = listener
            initializeIds()
        }
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?,
            stringValue: String,
            listener: QueuedWriteListener
        ): this(accessory, characteristic) {
            this.stringValue = stringValue
            this.listener = listener
            initializeIds()
        }
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?,
            bytes: ByteArray,
            byteLength: Long,
            listener: QueuedWriteListener
        ): this(accessory, characteristic) {
            this.byteLength = byteLength
            this.byteValue = bytes
            this.listener = listener
            initializeIds()
        }

        /**
         * Reads the uuids from the stored objects, which are the copies when the originals were
         * managed.
         */
        private fun initializeIds() {
            this.accessoryId = this.accessory?.uuid
            this.characteristicId = this.characteristic?.uuid
        }
    }

    //Writes AND then reads this value immediately after
    class QueuedWriteThenRead(
        val accessory: Accessory,
        val bytes: ByteArray,
        val byteLength: Long,
        val queuedReadListener: QueuedRead.QueuedReadListener
    )


//Class used to queue up a read request, that may be not executed until later
    class QueuedRead {

        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?
        ) {
            // The format is taken from the characteristic passed in, before any copy. The
            // two-argument form has no listener and leaves characteristicId null.
            this.format = characteristic?.format
            if (accessory != null && accessory.isManaged()) {
                this.accessory = accessory.copy()
            } else {
                this.accessory = accessory
            }
            if (characteristic != null && characteristic.isManaged()) {
                this.characteristic = characteristic.copy()
            } else {
                this.characteristic = characteristic
            }

        }
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?,
            listener: QueuedRead.QueuedReadListener
        ): this(accessory, characteristic) {
            this.characteristicId = characteristic?.uuid
            // Added directly, as the list is new and cannot hold a duplicate yet.
            listeners.add(listener)
        }

        //We can't just use one listener because multiple things will want to know about an update to a characteristic

        interface QueuedReadListener {
            fun readCompleted(read: QueuedRead)
            fun readFailed(read: QueuedRead?, reason: Constants.FAILURE_REASON)
        }

        //Multiple things might want to know about this one particular read that comes back
        val listeners = ArrayList<QueuedReadListener>()

        fun addListener(listener: QueuedReadListener) {
            //If we don't already have this one
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }

        /**
         * Merges another read's listeners into this one, skipping any already present by equals.
         */
        fun addListeners(listeners: List<QueuedReadListener>?) {
            for (listener in listeners!!) {
                //If we don't already have this one
                if (!this.listeners.contains(listener)) {
                    this.listeners.add(listener)
                }
            }
        }

        var accessory: Accessory? = null
        var characteristic: Characteristic? = null
        var characteristicId: String? = null
        val format: String?

    }

    //This will get the key from the device, retrying with backoff.
    override suspend fun getAuthTokenFromDevice(accessory: Accessory): String? {
        val maxTries: Int
        val maxAttempts: Int
        var waitTime: Long
        val waitTimeScale: Double
        val maxWaitTime: Long
        val timeout: Long

        //Configure our backoff cycle
        //How many times we multiply the waitTime each backoff cycle
        waitTimeScale = 2.0

        //Initial wait time in milliseconds
        waitTime = 100

        //Max wait time
        maxWaitTime = 1000

        //Max timeout for a single try (not counting backoff waits)
        val secondsNumber = 3
        // 3 × 1000 gives 3000 ms per try.
        timeout = secondsNumber * 1000L

        //How many times we let it backoff
        maxAttempts = 3

        //How many times we try before we give up
        maxTries = 3

        // Trace: try 0 fails, so wait 100 ms (next 200); try 1 fails, so wait 200 ms (next 400);
        // try 2 returns its result even if null, since i equals maxAttempts - 1 = 2. A timeout
        // counts as a failed try.
        for (i in 0 until maxTries) {
            //Wait for the request to complete, giving up on this try after the timeout
            val task = withTimeoutOrNull(timeout) {
                //Ask the device for its token
                requestAuthToken(accessory)
            }
            //If this seems to have succeeded, or this is the last iteration
            if (i == maxAttempts - 1 || task != null) {
                //Return the auth token
                return task
            }

            //This failed, but we have retries left
            //Wait the waitTime, and then increase it by the backoff factor
            delay(waitTime)

            //Backoff the wait time, but coerce it so it doesn't exceed the maxWaitTime
            waitTime = (waitTime * waitTimeScale).toLong().coerceAtMost(maxWaitTime)
        }

        //This is where it should never get, because it should always hit
        return null
    }

    //Only pass a palette in if we are maybe checking only one palette
    override fun convertRgbToApproximateCct(accessory: Accessory, palettes: List<Palette>?, callback: (JSONObject, List<Palette>) -> (Unit)) {
        //If it's not running firmware 5.2.5+ this isn't going to work
        if (!Helpers.versionGreaterThanOrEqualTo(accessory.getFirmwareVersion(), "5.2.5")) {
            // Below firmware 5.2.5 nothing is sent and callback is not called.
            Log.d("WriteController", "Color conversion not supported for firmware " + accessory.getFirmwareVersion())
            return
        }

        Realm.getDefaultInstance().use { realm ->
            //If we didn't pass in any palettes, we'll have to load them in, leaving out the CCT palettes
            val paletteList : List<Palette> = palettes ?: realm.copyFromRealm(realm.where(
                Palette::class.java).findAll()).filter { !it.isCctPalette
            }

            //Make the palette list RGB to CCT Request
            val jsonString = JsonHelpers.getRgbToCctConversionRequest(paletteList)

            JalnerelLog.d("WriteController", "Request json: $jsonString")

            //Send it
            queueWriteThenRead(
                accessory,
                jsonString,
                object : QueuedRead.QueuedReadListener {
                    override fun readCompleted(read: QueuedRead) {
                        // A null or non-string value returns here and the callback is not called.
                        val response = read.characteristic?.value as? String ?: return
                        callback?.invoke(JSONObject(response), paletteList)
                    }

                    override fun readFailed(read: QueuedRead?, reason: Constants.FAILURE_REASON) {
                        JalnerelLog.d("WriteController", "Color conversion failed: $reason")
                        // The callback still runs, with no palette converted, so a waiting caller
                        // gets a result.
                        callback?.invoke(JSONObject("{\"cctPalettes\":[]}"), paletteList)
                    }
                }
            )
        }
    }

    //Only pass a palette in if we are maybe checking only one palette
    override fun checkIfCctPalette(accessory: Accessory, palette: Palette, callback: (Boolean) -> (Unit)) {
        // The second callback argument is the list that was sent, here listOf(palette), so the
        // result reads isCctPalette from that same palette object; the JSON reply is not
        // inspected.
        convertRgbToApproximateCct(accessory, listOf(palette)) { _, convertedPalettes ->
            callback(convertedPalettes.firstOrNull()?.isCctPalette == true)
        }
    }

    /**
     * Resumes only through the callback, which runs only when the read completes with a string
     * value or fails.
     */
    override suspend fun checkIfCctPalette(accessory: Accessory, palette: Palette): Boolean = suspendCoroutine { cont ->
        convertRgbToApproximateCct(accessory, listOf(palette)) { _, convertedPalettes ->
            cont.resume(convertedPalettes.firstOrNull()?.isCctPalette == true)
        }
    }
}
