package me.jalnerel.jalnerel.homekitclient.networking

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.google.gson.JsonObject
import io.realm.Realm
import kotlinx.coroutines.suspendCancellableCoroutine
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.ScheduleDAO
import me.jalnerel.jalnerel.mqtt.MQTTHelper
import me.jalnerel.jalnerel.utilities.ConnectionUtils
import org.eclipse.paho.client.mqttv3.MqttMessage
import kotlin.text.Charsets

/**
 * Holds pending reads and writes keyed by pairing id, plus a set of pairing ids whose queued
 * writes are blocked; the clear methods below act on all of these together.
 */
class WriteController constructor(val context: Context) : WriteCommands, ReadCommands {

    private val queuedWrites: HashMap<String, HashMap<String, ArrayList<QueuedWrite>>> = HashMap<String, HashMap<String, ArrayList<QueuedWrite>>>()
    private val queuedReads: HashMap<String, HashMap<String, QueuedRead>> = HashMap<String, HashMap<String, QueuedRead>>()

    private val queuedWritesReads: HashMap<String, MutableSet<QueuedWriteThenRead>> = HashMap()
    private val blockedQueuedWrites: MutableSet<String> = HashSet()


    /**
     * Opened once at construction; Realm instances are confined to the thread that opened them, so
     * readHSVT must run on that thread.
     */
    private val realm: Realm = Realm.getDefaultInstance()

    lateinit var runnable: Runnable
    private var handler: Handler? = null
    val service: HubConnectionService?
        get() = (context as? HubConnectionService)

    private var retryWrites = false

    override fun clearQueuedReads() {
        queuedReads.clear()
    }

    override fun clearQueuedWrites() {
        JalnerelLog.d("WriteController", "Clear queue Writes")
        JalnerelLog.d("WriteController", "Before: " + queuedWrites.size + ", " + queuedWritesReads.size + ", " + blockedQueuedWrites.size)


        queuedWrites.clear()
        queuedWritesReads.clear()
        blockedQueuedWrites.clear()

        JalnerelLog.d("WriteController", "After: " + queuedWrites.size + ", " + queuedWritesReads.size + ", " + blockedQueuedWrites.size)
    }

    internal fun submitQueuedReads(connection: AccessoryConnection?, reads: MutableList<QueuedRead>) {
        try {
            JalnerelLog.d("WriteController", "reads size: " + reads.size)
            // The Wi-Fi check applies only to IP connections; a null connection is also reported
            // as WIFI_UNAVAILABLE, and an empty list sends nothing and notifies no one.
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
            // Exceptions are logged only; listeners of the reads receive no readFailed in this
            // path.
            Log.e("WriteController", "Error submitting queued reads: ", e)
        }

    }


    private fun startWrites() {
        JalnerelLog.d("WriteController", "start writes")

        // Stops any earlier loop first, so calling startWrites twice does not leave two
        // self-reposting runnables on the old handler.
        stopWrites()

        // Handler() binds to the current thread's Looper and throws on a thread without one.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }

        handler = Handler()
        runnable = object : Runnable {
            override fun run() {
                submitActions(false)
                // Re-posts itself, so submitActions runs every 300 ms until stopWrites removes the
                // callback; the first pass runs synchronously at the call below.
                handler!!.postDelayed(this, 300)
            }
        }
        runnable.run()

        submitActions(false)
    }

    fun stopWrites() {
        JalnerelLog.d("WriteController", "stop writes")
        // The safe call skips evaluating the argument when handler is null, so the lateinit
        // runnable is not read before startWrites has set it.
        handler?.removeCallbacks(runnable)
        handler = null
    }

    fun setRetryWrites(retryWrites: Boolean) {
        this.retryWrites = retryWrites
    }

    fun clearQueueForDevice(pairingId: String) {
        JalnerelLog.d("WriteController", "Clear queue writes for device: " + pairingId)
        JalnerelLog.d("WriteController", "Before: " + queuedWrites.size + ", " + queuedWritesReads.size + ", " + blockedQueuedWrites.size)

        // Empties the per-device lists but keeps their keys, so queuedWrites.size is the same in
        // the Before and After logs.
        queuedWrites[pairingId]?.clear()
        queuedWritesReads[pairingId]?.clear()
        if (blockedQueuedWrites.contains(pairingId)) {
            blockedQueuedWrites.remove(pairingId)
        }

        JalnerelLog.d("WriteController", "After: " + queuedWrites.size + ", " + queuedWritesReads.size + ", " + blockedQueuedWrites.size)
    }


    fun publishToHub(accessory: Accessory, request: ByteArray, showDeviceNotReachable: Boolean = true) {
        // Publishes only over MQTT while the accessory is still valid and connected and the
        // context is a HubConnectionService; otherwise a toast is shown unless
        // showDeviceNotReachable is false.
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
        HomeDAO.lightPanelsForCurrentHome().forEach {
            it.uuid?.let { it1 -> readSchedulesFromAccessory(it1) }
        }
    }

    override fun readSchedulesFromAccessory(accessoryUUID: String) {
        JalnerelLog.d("WriteController", "Loading Schedules --------")

        Realm.getDefaultInstance().use { realmInstance ->
            val accessory = realmInstance.where(Accessory::class.java).equalTo("uuid", accessoryUUID).equalTo("deleted", false).findFirst()
            if (accessory != null && accessory.isValid &&
                accessory.isLightPanel() && Helpers.versionGreaterThanOrEqualTo(accessory?.firmwareVersion, if (accessory.isAurora) "2.2.5" else "1.0.0")) {
                val request = JsonObject()
                request.addProperty("command", "listSchedules")

                JalnerelLog.d("WriteController", "Request json: " + request)

                // A detached copy is queued because realmInstance is closed when the use block
                // ends, while the read completes later.
                queueWriteThenRead(realmInstance.copyFromRealm(accessory), request.toString(),
                    object : QueuedRead.QueuedReadListener {
                        override fun readCompleted(read: QueuedRead) {
                            // The characteristic holds Base64 text; it is decoded to UTF-8 before
                            // the schedule list is parsed.
                            val output: String = Base64.decode(read.characteristic?.byteArrayValue, Base64.DEFAULT).toString(Charsets.UTF_8)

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
        ScheduleDAO.parseScheduleString(scheduleListString, accessoryUuid) {
            service?.broadcastSchedulesChanged()
        }
    }

    /* Fast access commands for animations and interruptable reads */
    suspend fun readHue(accessory: Accessory) : Unit = suspendCancellableCoroutine<Unit> {
        // The continuation goes to the listener; the coroutine resumes only when that listener
        // resumes it.
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("43", "13"), ReadHueListener(it, this, accessory)))
    }

    suspend fun readSaturation(accessory: Accessory) : Unit = suspendCancellableCoroutine<Unit> {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("43", "2F"), ReadSaturationListener(it, this, accessory)))
    }

    suspend fun readBrightness(accessory: Accessory) : Unit = suspendCancellableCoroutine<Unit> {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("43", "8"), ReadBrightnessListener(it, this, accessory)))
    }

    suspend fun readTemperature(accessory: Accessory) : Unit = suspendCancellableCoroutine<Unit> {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD"), ReadTemperatureListener(it, this, accessory)))
    }

    override suspend fun readBasicAnimation(accessory: Accessory, callback: (characteristic: Characteristic) -> Unit, failure: (Constants.FAILURE_REASON) -> Unit) {
        // Each read suspends until the previous one finishes, so the four reads go out one after
        // another, not as a batch.
        readHue(accessory)
        readSaturation(accessory)

        readBrightness(accessory)
        readTemperature(accessory)
    }

    override fun readTemp(accessory: Accessory?, callback: (temp: Long) -> Unit, failure: (Constants.FAILURE_REASON) -> Unit) {
        // A null accessory queues a null read.
        queueRead(accessory?.let {
            QueuedRead(it,
                it.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD"),
                ReadTempListener(this, it, callback, failure)
            )
        })
    }

    internal fun readHSV(accessory: Accessory?, callback: (hsv: FloatArray) -> Unit, failure: (Constants.FAILURE_REASON) -> Unit) {
        JalnerelLog.d("WriteController", "Reading HSV")

        // Shared by the three listeners so each can fill its own index (0 hue, 1 saturation, 2
        // brightness) and mark its slot in completed.
        val hsv = floatArrayOf(0f, 0f, 0f)
        val completed = booleanArrayOf(false, false, false)
        val hue = if(accessory == null) {
            null
        } else {
            QueuedRead(
                accessory, accessory.getCharacteristic("43", "13"),
                HsvHueListener(this, accessory, hsv, completed, callback, failure)
            )
        }
        val sat = if(accessory == null) {
            null
        } else {
            QueuedRead(
                accessory, accessory.getCharacteristic("43", "2F"),
                HsvSaturationListener(this, accessory, hsv, completed, callback, failure)
            )
        }
        val bri =  if(accessory == null) {
            null
        } else {
            QueuedRead(
                accessory, accessory.getCharacteristic("43", "8"),
                HsvBrightnessListener(this, accessory, hsv, completed, callback, failure)
            )
        }
        // With a null accessory this is a batch of three nulls.
        queueReadBatched(listOf(hue, sat, bri))
    }

    override fun readHSVT(accessory: Accessory?, callback: (hsvt: FloatArray) -> Unit, failure: (Constants.FAILURE_REASON) -> Unit) {
        // Four slots; the temperature listener gets this array, the HSV path builds its own
        // three-slot array.
        val hsv = floatArrayOf(0f, 0f, 0f, 0f)
        // Returns without calling callback or failure.
        if (accessory == null) return
        val accessoryCopy = if (accessory.isManaged()) {
            realm.copyFromRealm(accessory)
        } else {
            accessory
        }

        // A missing characteristic counts as not in temperature mode.
        val isTemp = accessoryCopy?.getCharacteristic("43", "100")?.booleanValue ?: false
        val colourMode = accessoryCopy?.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue ?: ""

        // The colour mode string must equal "*Temperature*" exactly, asterisks included.
        if (isTemp || colourMode == "*Temperature*") {
            JalnerelLog.d("WriteController", "Reading temp")
            queueRead(QueuedRead(accessory, accessoryCopy.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD"), HsvTempListener(this, accessoryCopy, hsv, callback, failure)))
        } else {
            // Passes the original accessory, not the detached copy.
            readHSV(accessory, callback, failure)
        }
    }
}
