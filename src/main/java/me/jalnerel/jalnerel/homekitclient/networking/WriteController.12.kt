package me.jalnerel.jalnerel.homekitclient.networking

import android.util.Log
import io.realm.Realm
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JsonHelpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.copy
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Palette
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class WriteController(private val realm: Realm): WriteCommands, ReadCommands {

    interface WriteControllerListener {
        fun didUpdateCharacteristic(writeController: WriteController, listOfCharacteristics: List<Characteristic>?, withAccessory: Accessory)
    }

    //Class used to queue up a write request, that may be not executed until later
    class QueuedWrite {

        public var accessoryId: String? = null
        public var characteristicId: String? = null

        public var accessory: Accessory? = null
        public var characteristic: Characteristic? = null
        /**
         * Throws if characteristic is null.
         */
        public fun getFormat(): String? {
            return characteristic!!.format
        }
        public var stringValue: String? = null
        /**
         * Only the field matching the constructor used is set. The others keep these defaults, and
         * getFormat tells which one applies.
         */
        public var longValue: Long = 0
        public var floatValue: Float = 0.toFloat()
        public var boolValue: Boolean = false
        public var byteValue: ByteArray? = null
        public var byteLength: Long = 0

        public var progressListener: ((Float) -> Unit)? = null
        
        //Managed objects are copied so the write can be used off the realm thread
        constructor(
            accessory: Accessory?,
            characteristic: Characteristic?
        ) {
            // Managed Realm objects are copied here. Later reads of accessory and characteristic
            // therefore see the copy, not the live object.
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
            // byteLength is stored separately from the array, so it can differ from bytes.size.
            this.byteLength = byteLength
            this.byteValue = bytes
            initializeIds()
        }

        interface QueuedWriteListener {
            fun writeCompleted(write: QueuedWrite)
            fun writeFailed(write: QueuedWrite, reason: Constants.FAILURE_REASON)
        }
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

        private fun initializeIds() {
            // The ids come from the stored (possibly copied) objects and stay null when either one
            // is null. The two-argument constructor never calls this, so its ids stay null.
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
            // Read from the original characteristic before any copy, and null when no
            // characteristic is given.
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
            // Only this constructor sets characteristicId. With the two-argument constructor it
            // stays null.
            this.characteristicId = characteristic?.uuid
            // No duplicate check is needed because the list is always empty at this point.
            listeners.add(listener)
        }

        //We can't just use one listener because multiple things will want to know about an update to a characteristic

        interface QueuedReadListener {
            fun readCompleted(read: QueuedRead)
            fun readFailed(read: QueuedRead, reason: Constants.FAILURE_REASON)
        }

        //Multiple things might want to know about this one particular read that comes back
        val listeners = ArrayList<QueuedReadListener>()

        fun addListener(listener: QueuedReadListener) {
            //If we don't already have this one
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }

        fun addListeners(listeners: List<QueuedReadListener>?) {
            // Throws on a null list.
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
        // 3 seconds, so each try is cut off after 3000 ms. The worst case is three timeouts plus
        // two waits: 3000 × 3 + 100 + 200 = 9300 ms.
        timeout = secondsNumber * 1000L

        //How many times we let it backoff
        maxAttempts = 3

        //How many times we try before we give up
        maxTries = 3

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
    override fun convertRgbToApproximateCct(accessory: Accessory, palettes: List<Palette>?, callback: ((JSONObject, List<Palette>) -> (Unit))?) {
        //If it's not running firmware 5.2.5+ this isn't going to work
        if (!Helpers.versionGreaterThanOrEqualTo(accessory.firmwareVersion, "5.2.5")) {
            Log.d("WriteController", "Color conversion not supported for firmware " + accessory.firmwareVersion)
            // Returns without calling the callback, so callers get no result at all on older
            // firmware.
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
                        // A read failure also never reaches the callback.
                        val response = read.characteristic?.value as? String ?: return
                        callback?.invoke(JSONObject(response), paletteList)
                    }

                    override fun readFailed(read: QueuedRead, reason: Constants.FAILURE_REASON) {
                        JalnerelLog.d("WriteController", "Color conversion failed: $reason")
                    }
                }
            )
        }
    }

    //Only pass a palette in if we are maybe checking only one palette
    override fun checkIfCctPalette(accessory: Accessory, palette: Palette, callback: (Boolean) -> (Unit)) {
        // paletteList is the list passed in, so convertedPalettes holds this same palette object
        // and the result is its isCctPalette flag.
        convertRgbToApproximateCct(accessory, listOf(palette)) { _, convertedPalettes ->
            callback(convertedPalettes.firstOrNull()?.isCctPalette == true)
        }
    }

    /**
     * Resumes only through the callback, which runs only when the read completes with a string
     * value.
     */
    override suspend fun checkIfCctPalette(accessory: Accessory, palette: Palette): Boolean = suspendCoroutine { cont ->
        convertRgbToApproximateCct(accessory, listOf(palette)) { _, convertedPalettes ->
            cont.resume(convertedPalettes.firstOrNull()?.isCctPalette == true)
        }
    }

    companion object

}
