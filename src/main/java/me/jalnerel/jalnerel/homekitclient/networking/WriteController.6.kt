package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import kotlinx.coroutines.suspendCancellableCoroutine
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JsonHelpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Characteristic

class WriteController(private val service: HubConnectionService, private val realm: Realm) : WriteCommands, ReadCommands {

    override fun readPluginFromAccessory(accessoryUUID: String) {
        // The managed accessory becomes invalid once `use` closes this Realm, so only a
        // `copyFromRealm` copy is handed to the queue. Unknown or deleted accessories return
        // without queueing anything.
        Realm.getDefaultInstance().use { realm ->
            val accessory = realm.where(Accessory::class.java)
                .equalTo("uuid", accessoryUUID)
                .equalTo("deleted", false)
                .findFirst() ?: return

            val requestJson = JsonHelpers.allPluginsRequest
            JalnerelLog.d("WriteController", "Request json: $requestJson")

            val readListener = PluginReadListener()

            queueWriteThenRead(realm.copyFromRealm(accessory), requestJson, readListener)
        }
    }

    override fun readRemotesFromAccessory(accessoryUUID: String, checkOnlyUUID: Boolean, callback: (() -> Unit)?) {
        // Same pattern as the plugin read: the accessory is looked up in a short-lived Realm and
        // passed on as a detached copy. If no live accessory matches, nothing is queued and
        // `callback` is never invoked.
        Realm.getDefaultInstance().use { realm ->

            val accessory = realm.where(Accessory::class.java)
                .equalTo("uuid", accessoryUUID)
                .equalTo("deleted", false)
                .findFirst() ?: return

            val requestJson = JsonHelpers.remotesDetailsRequest()
            // `checkOnlyUUID` and `callback` are forwarded unchanged to the listener, which
            // handles the response.
            val readListener = RemotesReadListener(this, accessoryUUID, callback, checkOnlyUUID)

            queueWriteThenRead(realm.copyFromRealm(accessory), requestJson, readListener)
        }
    }

    /**
     * Unlike the uuid-based reads, this one uses the caller's accessory object directly, with no
     * lookup or copy.
     */
    override fun readAnimationFromAccessory(accessory: Accessory, animationName: String, callback: ((Animation) -> Unit)?) {
        val requestJson = JsonHelpers.getSingleAnimationRequest(animationName)
        JalnerelLog.d("WriteController", "Writing request to read animation: $requestJson")

        val readListener = AnimationReadListener(accessory, callback)
        queueWriteThenRead(accessory, requestJson, readListener)
    }

    override fun readAnimationsFromAccessory(accessoryUUID: String, callback: (() -> Unit)?) {
        JalnerelLog.d("WriteController", "Loading Animations --------")
        Realm.getDefaultInstance().use { realm ->
            val accessory = realm.where(Accessory::class.java)
                .equalTo("uuid", accessoryUUID)
                .findFirst()

            // This lookup matches on uuid only, so an accessory marked deleted still passes. A
            // missing accessory or one that is not a light panel ends the call without a request
            // or a callback.
            if (accessory == null || !accessory.isLightPanel) {
                JalnerelLog.d("WriteController", "Accessory is not an AURORA!!")
                return
            }

            val requestJson = JsonHelpers.allAnimationRequest
            JalnerelLog.d("WriteController", "Request json: $requestJson")

            val readListener = AllAnimationsReadListener(accessory, this, accessoryUUID, callback)

            JalnerelLog.d("WriteController", "Begin Fetching All Animation From Device")
            queueWriteThenRead(realm.copyFromRealm(accessory), requestJson, readListener)
        }
    }

    override fun readWarnings(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val char = accessory.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7905-CFA1-4D37-A10F-0071CEEEEEBD")

        // Each single-characteristic read pairs one service/characteristic type lookup with a
        // listener specific to that value. Results arrive through `callback` or `failure`.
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
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"), AnimationSelectReadListener(this, accessory, callback, failure)))
    }

    override fun readPlaylistPlaying(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E690B-CFA1-4D37-A10F-0071CEEEEEBD"), PlaylistPlayingReadListener(accessory, callback, failure)))
    }

    override fun readLayoutData(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD"), LayoutDataReadListener(callback, failure)))
    }

    override fun readFirmwareUpdateCharacteristics(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val chars = mutableListOf<Characteristic>()

        // This method collects the same service and characteristic types as the first branch of
        // `readCharacteristicsOnConnection`. Services or characteristic lists that are null
        // contribute nothing.
        accessory.services?.forEach {
            if (it.type == "A18E1901-CFA1-4D37-A10F-0071CEEEEEBD") {
                it.characteristics?.forEach { char ->
                    if (char.type == "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD" || char.type == "37" || char.type == "52") {
                        chars.add(char)
                    }
                }
            }
        }

        // The listener goes on the first queued read, despite the flag's name. When the accessory
        // has no matching service or characteristics, `callback` is never invoked.
        var willCallbackOnLastItem = true

        chars.forEach {
            //Only the first queued read carries the callback listener
            if (willCallbackOnLastItem) {
                willCallbackOnLastItem = false
                queueRead(QueuedRead(accessory, it, FirmwareUpdateCharacteristicsListener(callback)))
            } else {
                queueRead(QueuedRead(accessory, it))
            }
        }
    }

    /**
     * The caller stays suspended until `NpKReadListener` resumes `continuation`. That listener is
     * the only path that produces the returned characteristic.
     */
    override suspend fun readNpK(accessory: Accessory): Characteristic = suspendCancellableCoroutine { continuation ->
        //Begin Networking call to read value of NPK
        queueRead(QueuedRead(accessory, accessory.getCharacteristic("3E", "A18E8903-CFA1-4D37-A10F-0071CEEEEEBD"), NpKReadListener(continuation)))
    }

    override fun readCharacteristicsOnConnection(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val chars = mutableListOf<Characteristic>()

        JalnerelLog.d("WriteController", "readCharacteristicsOnConnection ${accessory.name}")
        accessory.services?.forEach {
            if (it.characteristics != null) {
                // Only these four service types contribute reads. Characteristics of any other
                // service are skipped.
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

        // An empty `chars` list queues nothing, so `callback` never fires. If several
        // characteristics match, only the first read carries the listener. The rest are queued
        // bare, and completion is reported through that one listener.
        var willCallbackOnLastItem = true

        chars.forEach {
            //Only the first queued read carries the callback listener
            if (willCallbackOnLastItem) {
                willCallbackOnLastItem = false
                queueRead(QueuedRead(accessory, it, CharacteristicsOnConnectionListener(callback)))
            } else {
                queueRead(QueuedRead(accessory, it))
            }
        }
    }

    override fun readSerialNumber(accessory: Accessory, callback: (() -> Unit)?, failure: ((Constants.FAILURE_REASON) -> Unit)?) {
        val serialNumberChar = accessory.getCharacteristic("3E", "30")

        // A missing serial number characteristic is reported as `FAILURE_REASON.OTHER` without a
        // network read. If `failure` is null, the call completes silently.
        if (serialNumberChar != null) {
            queueRead(QueuedRead(accessory, serialNumberChar, SerialNumberReadListener(callback, failure)))
        } else {
            failure?.invoke(Constants.FAILURE_REASON.OTHER)
        }
    }

}
