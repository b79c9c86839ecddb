package me.jalnerel.jalnerel.homekitclient.networking

import android.content.Context
import android.os.Handler
import io.realm.Realm
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic

class WriteController(private val context: Context, val service: HubConnectionService?) : WriteCommands, ReadCommands {
    interface WriteControllerListener {
        fun didUpdateCharacteristic(controller: WriteController, characteristic: List<Characteristic>, accessory: Accessory)
    }

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var runnable: Runnable

    private var retryWrites = false
    private var allowBatched = false
    private var writing = false
    private var handler: Handler? = null
    private var listener: WriteControllerListener? = null
    private val queuedWrites = HashMap<String, HashMap<String, ArrayList<QueuedWrite>>>()
    private val blockedQueuedWrites = mutableSetOf<String>()
    private var progressListeners = ArrayList<WriteCommands.ProgressListener>()
    private val queuedWritesReads = HashMap<String, MutableSet<QueuedWriteThenRead>>()
    private val queuedReads = HashMap<String, HashMap<String, QueuedRead>>()
    private val blockedWrites = HashMap<String, Int>()
    /**
     * Starts at construction time, not zero.
     */
    private var lastWriteTime = System.currentTimeMillis()
    private val realm: Realm

    init {
        JalnerelLog.d(TAG, "New write controller called from: " + context.javaClass.simpleName)
        // Realm instances are confined to the thread that opens them, so this one belongs to the
        // constructing thread. It is set before startWrites() so the val is already initialized if
        // that call reads it.
        realm = Realm.getDefaultInstance()
        startWrites()
    }

    companion object {
        private const val CHARACTERISTICS = "characteristics"
        private const val STATUS = "status"
        private const val TAG = "WriteController"
        private const val TIMER_INTERVAL = 300
        private const val MAX_BLOCKED_WRITE = 20
    }
}
