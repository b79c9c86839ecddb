/*
 * Drives HubConnectionService and its WriteController against StandInDevice over IP, and a
 * MockCoapServer for Thread: discovery, pairing and its failures, new sessions, writes and reads
 * of power, brightness, colour, temperature, effects, settings and schedules, events pushed by the
 * light, the MQTT path through the broker when Wi-Fi is off, and pairing again from home-sync
 * data. setUp starts the device and clears its pairings before TestLight.phone returns the
 * service, so each test starts unpaired. Most tests then call pair; callback results land in
 * one-slot arrays or thread-safe lists polled with await.
 */
package me.jalnerel.jalnerel.homekitclient

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import io.realm.Realm
import io.realm.RealmList
import me.jalnerel.jalnerel.BuildConfig
import me.jalnerel.jalnerel.homekitclient.crypto.HomekitUtils
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairRemoveCallback
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairSetupCallback
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers
import me.jalnerel.jalnerel.homekitclient.networking.coap.MockCoapServer
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPPairSetup
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkScanResult
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadScanResult
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.Schedule
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncDevicePairing
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** The device link's jobs, through HubConnectionService and its WriteController, against the stand-in light. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private lateinit var service: HubConnectionService
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched on each access; tests turn Wi-Fi off through it to cut the direct IP link.
     */
    private val wifi get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Copied once on first use in a test, after setUp has run, so it is the home current at that
     * moment.
     */
    private val home by lazy { HomeDAO.currentHomeCopy() }

    @Before
    fun setUp() {
        StandInDevice.start()
        // Pairings left by an earlier test are cleared, so pair always starts from an unpaired
        // device.
        StandInDevice.removePairings()
        // the phone is on the light's Wi-Fi (the app connects and writes over IP only then), the service bound as ServiceBoundActivity binds it
        service = TestLight.phone()
    }

    @After
    fun tearDown() = TestLight.tearDown(service)

    /**
     * Passes done by name, leaving TestLight.await's other parameters at their defaults.
     */
    private fun await(what: String, done: () -> Boolean) = TestLight.await(what, done = done)

    private fun discovered(): IPScanResult {
        var found: IPScanResult? = null
        await("scan result") {
            // this build's stand-in (builds side by side each run one, on their own loopback address)
            found = service.accessoryScanResults.filterIsInstance<IPScanResult>()
                .firstOrNull { it.id == StandInDevice.pairingId && it.inet4Address == CloudServer.address() }
            found != null
        }
        return found!!
    }

    /**
     * Same slot rule as elsewhere: a connection, true for a null connection, or an exception with
     * a placeholder when none is given, so the slot is never null after a callback.
     */
    private fun callback(result: Array<Any?>) = object : AccessoryConnectionCallback {
        override fun onConnected(connection: AccessoryConnection?) { result[0] = connection ?: true }
        override fun onDisconnected(e: Exception?) { result[0] = e ?: Exception("disconnected") }
    }

    private fun pair(): Accessory = TestLight.pair(service)

    /**
     * Null until an undeleted record exists; used where the current Realm record is needed after
     * writes, rather than the copy pair returned.
     */
    private fun accessory(): Accessory? =
        AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).firstOrNull { !it.isDeleted() }

    @Test
    fun discoversTheLight() {
        val scan = discovered()
        assertTrue(scan.serviceName.startsWith(StandInDevice.name))
        assertEquals(StandInDevice.model, scan.md)
        assertEquals("1", scan.sf)
        assertTrue(scan.inet4Address!!.isLoopbackAddress)
    }

    @Test
    fun pairsWithTheSetupCodeAndRemovesThePairing() {
        pair()
        val controllerId = HomekitUtils.getDeviceId(app)
        // controllers lists the ids of controllers paired with the device; exactly this app's
        // device id means one pairing was made.
        assertEquals(setOf(controllerId), StandInDevice.controllers)
        // A long-term key for the accessory is stored on the phone; after the removal below,
        // fetching it fails.
        assertNotNull(HomekitUtils.getAccessoryLongTermPublicKey(StandInDevice.pairingId.toByteArray(), app))

        val connection = AccessoryConnectionManager.getConnection(StandInDevice.pairingId)
        var removed = false
        service.unPairWithConnection(connection, StandInDevice.pairingId.toByteArray(), object : AccessoryPairRemoveCallback {
            override fun onPairRemoved() { removed = true }
            override fun onPairRemoveFailure(exception: Exception) { throw AssertionError(exception) }
        })
        await("pairing removed") { removed }
        assertFalse(StandInDevice.isPaired)
        // runCatching turns the lookup's throw into a failure, so the check passes only when the
        // key is gone.
        assertTrue("key kept", runCatching { HomekitUtils.getAccessoryLongTermPublicKey(StandInDevice.pairingId.toByteArray(), app) }.isFailure)
    }

    @Test
    fun connectsAndReadsTheAccessoriesIntoRealm() {
        val accessory = pair()
        // The copy pair returns already holds characteristics read from the device while pairing.
        assertEquals("S21020A0001", accessory.getCharacteristic("3E", "30")?.stringValue)
        assertEquals(StandInDevice.model, accessory.getCharacteristic("3E", "21")?.stringValue)
        assertNotNull(accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"))

        // a new session: pair-verify with the stored keys, then the encrypted link
        AccessoryConnectionManager.disconnectConnections()
        val result = arrayOfNulls<Any>(1)
        service.connectToAccessory(StandInDevice.pairingId, callback(result))
        // The wait is on the manager's connection, not the slot, which may still be empty; the
        // slot is then only required not to hold an exception.
        await("connected again") { AccessoryConnectionManager.getConnection(StandInDevice.pairingId)?.isConnected() == true }
        assertFalse("${result[0]}", result[0] is Exception)
    }

    /** A light already paired answers the setup's start with an error and no key: the pairing fails as already paired. */
    @Test
    fun pairingALightThatIsAlreadyPairedFailsWithItsErrorCode() {
        pair()
        val result = arrayOfNulls<Any>(1)
        // A second pairing with the same code after pair; the failure's message is the device's
        // error code as a string.
        service.pairWithService(home, discovered(), StandInDevice.setupCode, "shapes", callback(result))
        await("pairing refused") { result[0] != null }
        assertEquals("6", (result[0] as Exception).message)
    }

    /** A light that answers the setup's start but never its proof: the pairing fails once the proof request times out. */
    @Test
    fun aProofRequestThatTimesOutFailsThePairing() {
        // A listening socket on CloudServer's address with an ephemeral port, answering only the
        // first request of a pairing.
        val light = ServerSocket(0, 50, CloudServer.address())
        var held: Socket? = null
        thread(isDaemon = true) {
            // held keeps the accepted socket so finally can close it; it is set from the server
            // thread.
            val s = light.accept().also { held = it }
            // One read of up to 4096 bytes takes the first request; after the fixed answer below,
            // nothing more is sent, so the next request gets no reply and times out.
            s.getInputStream().read(ByteArray(4096))
            // state 2 with the light's SRP public key and salt
            val m2 = Helpers.hexStringToByteArray("060102" + "030102" + "0210" + "00".repeat(16))
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${m2.size}\r\n\r\n".toByteArray() + m2)
        }
        var failure: Exception? = null
        try {
            // IPPairSetup is built directly from the host list and the port, without discovery.
            IPPairSetup(listOf(CloudServer.address().hostAddress), light.localPort, app).pairWithAccessory(StandInDevice.setupCode,
                object : AccessoryPairSetupCallback {
                    override fun onPaired(pairingId: String) { throw AssertionError(pairingId) }
                    override fun onPairFailure(e: Exception) { failure = e }
                })
            // Only onPairFailure ends the wait; 30 leaves room for the request to time out.
            TestLight.await("the pairing failed", 30) { failure != null }
        } finally {
            // Both sockets are closed even when the wait fails.
            held?.close(); light.close()
        }
    }

    /** a link the app disconnected no longer reports itself connected: a listener added then hears of the disconnect */
    @Test
    fun aDisconnectedLinkNoLongerReportsItselfConnected() {
        pair()
        val connection = AccessoryConnectionManager.getConnection(StandInDevice.pairingId) as IPConnection
        // Disconnected with no callback; isConnected is checked at once, without waiting.
        connection.disconnect(StandInDevice.pairingId, null)
        assertFalse(connection.isConnected())
        val result = arrayOfNulls<Any>(1)
        connection.setListener(callback(result))
        // setListener on a disconnected link calls onDisconnected before returning, so the slot is
        // checked without await.
        assertTrue("${result[0]}", result[0] is Exception)
    }

    @Test
    fun publishesToTheHubTopicOverMqtt() {
        val accessory = pair()
        val user = User().also { it.id = "user-1"; it.accessToken = "token" }
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(user) } }
        SharedPreferenceHelpers.putCurrentUserId(app, "user-1")
        // A signed-in user with a token and the accessory flagged MQTT-connected let the write
        // below go through the broker once the direct link is gone.
        AccessoryDAO.setMQTTConnected(true, accessory.uuid!!)

        val seen = CopyOnWriteArrayList<Pair<String, String>>()
        // A separate client with in-memory persistence subscribes to every hub topic through two
        // single-level wildcards; its callbacks run on the client's thread, so the list is
        // thread-safe.
        val subscriber = MqttClient(BuildConfig.MQTT_BROKER_URL, "device-jobs-test", MemoryPersistence())
        subscriber.connect()
        subscriber.subscribe("jalnerel/+/+/hub") { topic, message -> seen += topic to String(message.payload) }
        try {
            // the phone leaves the light's Wi-Fi: reachable only through the cloud, the write goes to the hub topic
            wifi.setWifiEnabled(false)
            service.writeController.writeOnOff(accessoryOf(accessory), false, null, null)
            await("published") { seen.any { it.second.contains("\"power\":false") } }
            // first picks the earliest power message, so its topic shows where the service
            // published.
            assertEquals("jalnerel/S21020A0001/nl42/hub", seen.first { it.second.contains("power") }.first)
            // a brightness read that fails directly asks the hub for the brightness
            MainScope().launch { service.writeController.readBrightness(accessoryOf(accessory)) }
            await("brightness asked for") { seen.any { it.second.contains("\"obj\":[\"brightness\"]") } }
        } finally {
            // Disconnect and close run even when a wait fails, freeing the client id for later
            // runs.
            subscriber.disconnect(); subscriber.close()
        }
    }

    /**
     * Prefers the current Realm record, falling back to the given copy when none is found.
     */
    private fun accessoryOf(a: Accessory) = accessory() ?: a

    @Test
    fun reportsATemperatureWriteThatFails() {
        val light = pair()
        // the phone leaves the light's Wi-Fi: the direct write fails
        wifi.setWifiEnabled(false)
        val failed = CopyOnWriteArrayList<Any>()
        // failed collects what the failure callback gets; success is null, so only a failure ends
        // the wait.
        service.writeController.writeTemperature(accessoryOf(light), 2700f, null, { failed += it }, false)
        await("failure reported") { failed.isNotEmpty() }
    }

    @Test
    fun takesTheLightsStateFromItsCloudTopic() {
        val light = pair()
        val user = User().also { it.id = "user-1"; it.accessToken = "token" }
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            r.copyToRealmOrUpdate(user)
            // light is a copy, so the managed record is looked up by uuid to set its cloudDeviceID
            // inside the transaction.
            r.where(Accessory::class.java).equalTo("uuid", light.uuid).findFirst()!!.cloudDeviceID = "S21020A0001:1"
        } }
        SharedPreferenceHelpers.putCurrentUserId(app, "user-1")
        val cloud = MqttClient(BuildConfig.MQTT_BROKER_URL, "device-jobs-cloud", MemoryPersistence())
        val requests = CopyOnWriteArrayList<String>()
        cloud.connect()
        // The service's requests arrive on the hub topic; the first one shows it subscribed and
        // asked for the state.
        cloud.subscribe("jalnerel/S21020A0001/nl42/hub") { _, message -> requests += String(message.payload) }
        try {
            // signed in: the app asks its service to connect to the broker
            app.sendBroadcast(Intent(HubConnectionService.MQTT_CONNECTION_PENDING)
                .putExtra(HubConnectionService.MQTT_CONNECTION_STATUS, HubConnectionService.MQTT_CONNECTION_STATUS_CONNECTED))
            await("subscribed, state asked for") { requests.isNotEmpty() }
            // mqttStatuses lists the status extras of MQTT_CONNECTION_CHANGED broadcasts in order,
            // so the last is the current status.
            assertEquals(HubConnectionService.MQTT_CONNECTION_STATUS_CONNECTED, mqttStatuses().last())

            cloud.publish("jalnerel/S21020A0001/nl42/cloud", MqttMessage("""{"type":"MQTTPut","data":{"brightness":{"value":30}}}""".toByteArray()))
            cloud.publish("jalnerel/S21020A0001/nl42/cloud", MqttMessage("""{"type":"MQTTPut","data":{"isOnline":true}}""".toByteArray()))
            // Two messages on the cloud topic, a brightness value and the online flag; the wait
            // needs both stored.
            await("stored from the cloud") { accessory()!!.getCharacteristic("43", "8")?.value == 30L && accessory()!!.isMQTTConnected }

            service.mqttController.disconnectFromServer()
            // The disconnected status is broadcast by the time disconnectFromServer returns, while
            // the accessory's flag clears later, hence the wait below.
            assertEquals(HubConnectionService.MQTT_CONNECTION_STATUS_DISCONNECTED, mqttStatuses().last())
            await("offline") { !accessory()!!.isMQTTConnected }
        } finally {
            cloud.disconnect(); cloud.close()
        }
    }

    /** Thread as far as it runs here: no mDNS for _ltpdu._udp under Robolectric, so the scan result is built as ThreadScanner does. */
    @Test
    fun pairsOverThreadWithTheProjectsCoapDevice() {
        val device = MockCoapServer().apply { startServer() }
        try {
            // Built by hand from an 8-byte id, model, version 3.5.0, CloudServer's address and the
            // CoAP server's port; the id's hex form is the pairing id looked up below.
            val scan = ThreadScanResult(Helpers.hexStringToByteArray("00112233445566AA"), "NL45",
                LightTalkScanResult.Version(3, 5, 0), CloudServer.address(), device.inetSocketAddress.port, "Essentials A19")
            val result = arrayOfNulls<Any>(1)
            // /nlsecure: key exchange, then the pairing code for the device's token
            service.pairWithService(home, scan, "111-22-333", "essentials", callback(result))
            await("paired over CoAP") { result[0] != null }
            assertTrue("${result[0]}", (result[0] as? ThreadConnection)?.isConnected == true)
            assertNotNull(AccessoryRealmFinder.findAccessoryListCopyByPairingId("00112233445566AA").firstOrNull())
        } finally {
            // Stopped in finally so the port is freed even if pairing fails.
            device.stopServer()
        }
    }

    /**
     * -1 marks a broadcast without the status extra.
     */
    private fun mqttStatuses() = shadowOf(app).broadcastIntents.filter { it.action == HubConnectionService.MQTT_CONNECTION_CHANGED }
        .map { it.getIntExtra(HubConnectionService.MQTT_CONNECTION_STATUS, -1) }

    /**
     * Builds a full vendor UUID from four hex digits, the form of the vendor characteristics used
     * below.
     */
    private fun vendor(n: String) = "A18E$n-CFA1-4D37-A10F-0071CEEEEEBD"

    @Test
    fun writesTheLightsStateAndReadsItBack() {
        val light = pair()
        val wc = service.writeController
        val done = CopyOnWriteArrayList<String>()
        wc.writeOnOff(light, false, { done += "power" }, null)
        wc.writeBrightness(light, 40, { done += "brightness" }, null)
        wc.writeHSV(light, 120f, 50f, null, { done += "hsv" }, null)
        // Four entries are needed from three calls, so at least one success callback here runs
        // more than once.
        await("colour written") { done.size == 4 }
        assertEquals(false, StandInDevice.value("25"))
        assertEquals(40L, StandInDevice.value("8"))
        // The device keeps hue and saturation as doubles but brightness as a long, so the expected
        // types differ.
        assertEquals(120.0, StandInDevice.value("13"))
        assertEquals(50.0, StandInDevice.value("2F"))
        wc.writeTemperature(light, 2700f, { done += "temperature" }, null, false)
        await("temperature written") { "temperature" in done }
        assertEquals(2700L, StandInDevice.value(vendor("5901")))

        // read back from the light into the stored characteristics
        val read = arrayOfNulls<Any>(4)
        wc.readOnOff(light, { read[0] = it.booleanValue }, null)
        wc.readBrightness(light, { read[1] = it.value }, null)
        wc.readAnimationSelect(light, { read[2] = it.stringValue }, null)
        // Only the third read is awaited; the assertions below rely on the first two having
        // answered by then.
        await("read") { read[2] != null }
        // Given a fresh Realm record after the reads rather than the copy from pair.
        wc.readHSVT(accessory()!!, { read[3] = it }, null)
        await("hsvt") { read[3] != null }
        assertEquals(false, read[0]); assertEquals(40L, read[1]); assertEquals("*Temperature*", read[2])
        // Index 3 of the returned array is the temperature, matching the 2700 written above.
        assertEquals(2700f, (read[3] as FloatArray)[3])
        val stored = accessory()!!
        assertEquals(false, stored.getCharacteristic("43", "25")?.booleanValue)
        assertEquals(2700L, stored.getCharacteristic("43", vendor("5901"))?.value)
    }

    @Test
    fun aColourTemperatureReadKeepsSaturationAndBrightnessInPercent() {
        val wc = service.writeController
        val done = CopyOnWriteArrayList<String>()
        val paired = pair()
        wc.writeTemperature(paired, 2700f, { done += "temperature" }, null, false)
        await("temperature written") { "temperature" in done }
        wc.readAnimationSelect(paired, { done += "mode" }, null)
        await("temperature mode read") { "mode" in done }
        val light = accessory()!!
        var hsvt: FloatArray? = null
        wc.readHSVT(light, { hsvt = it }, null)
        await("hsvt") { hsvt != null }
        assertEquals(2700f, hsvt!![3])
        // Saturation is compared as a float within 0.01 and brightness as the truncated long, both
        // as the percent values stored.
        assertEquals(hsvt!![1], light.getCharacteristic("43", "2F")!!.floatValue, 0.01f)
        assertEquals(hsvt!![2].toLong(), light.getCharacteristic("43", "8")!!.longValue)
    }

    /** The phone leaves the light's Wi-Fi as a palette's colour conversion is written: the palette check still answers. */
    @Test
    fun aPaletteCheckWhoseConversionCannotBeReadStillAnswers() {
        val light = pair()
        StandInDevice.onWrite = { type, value ->
            if (type == vendor("6903") && "convertRGBToApproximateCCT" in String(java.util.Base64.getDecoder().decode(value as String))) wifi.setWifiEnabled(false)
        }
        var isCct: Boolean? = null
        service.writeController.checkIfCctPalette(light, Palette("Sea", null, listOf(0x0000FF, 0x00FFFF), 0f, false)) { isCct = it }
        // Any answer ends the wait; the check only needs the callback to run.
        await("palette checked") { isCct != null }
    }

    @Test
    fun savesSelectsPreviewsRenamesAndDeletesEffects() {
        val light = pair()
        val wc = service.writeController
        val sunset = Animation(JSONObject("""{"animName":"Sunset","animType":"random","colorType":"HSB","version":"2.0",
            "palette":[{"hue":20,"saturation":90,"brightness":100},{"hue":40,"saturation":80,"brightness":90}]}"""), light.uuid)
        val done = CopyOnWriteArrayList<String>()
        wc.writeSaveAnimation(light, sunset, { done += "saved" }, null)
        await("saved") { "saved" in done }
        wc.readAnimationsFromAccessory(light.uuid!!) { done += "listed" }
        // The wait polls Realm for the effect, not done.
        await("effects read into Realm") { effectNames(light).contains("Sunset") }
        // Northern Lights was on the device before the save, so both names are listed.
        assertEquals(setOf("Northern Lights", "Sunset"), effectNames(light))

        wc.writeAnimation(light, "Sunset", { done += "selected" }, null)
        await("selected") { "selected" in done }
        assertEquals("Sunset", StandInDevice.value(vendor("6902")))
        var read: Animation? = null
        wc.readAnimationFromAccessory(light, "Sunset") { read = it }
        await("effect read") { read != null }
        assertEquals(sunset.palette!!.hue, read!!.palette!!.hue)

        wc.writePreviewAnimation(light, sunset, { done += "preview" }, null)
        await("previewed") { "preview" in done }
        // A preview sets the selected effect to a fixed name, not the previewed effect's own.
        assertEquals("*Dynamic*", StandInDevice.value(vendor("6902")))
        wc.writeRenameAnimation(light, sunset, "Dusk", { done += "renamed" }, null)
        await("renamed") { "renamed" in done }
        wc.writeDeleteAnimation(light, Animation(JSONObject("""{"animName":"Northern Lights"}"""), light.uuid), { done += "deleted" }, null)
        await("deleted") { "deleted" in done }
        wc.readAnimationsFromAccessory(light.uuid!!, null)
        // Equality rather than containment: after rename and delete only Dusk may remain.
        await("effects read again") { effectNames(light) == setOf("Dusk") }
    }

    /**
     * Opens and closes a Realm per call and returns plain names, so nothing managed outlives the
     * closed instance.
     */
    private fun effectNames(light: Accessory) = Realm.getDefaultInstance().use { r ->
        r.where(Animation::class.java).equalTo("accessoryUuid", light.uuid).findAll().map { it.name }.toSet()
    }

    @Test
    fun writesSettingsAndSchedulesAndReadsFirmware() {
        val light = pair()
        val wc = service.writeController
        val done = CopyOnWriteArrayList<String>()
        wc.writeOrientation(light, 90f, { done += "orientation" }, null)
        wc.writeRhythmMode(light, 1, { done += "rhythm" }, null)
        wc.writeCloudSync(light, 2, { done += "sync" }, null)
        // Three writes with three distinct callbacks, so a size of 3 means each answered.
        await("settings written") { done.size == 3 }
        assertEquals(90L, StandInDevice.value(vendor("7904")))
        assertEquals(1L, StandInDevice.value(vendor("6908")))
        assertEquals(2L, StandInDevice.value(vendor("B902")))
        val read = arrayOfNulls<Any>(3)
        wc.readOrientation(light, { read[0] = it.value }, null)
        wc.readFirmwareVersion(light, { read[1] = it.stringValue }, null)
        wc.readNextFirmwareVersion(light, { read[2] = it.stringValue }, null)
        await("read") { read.all { it != null } }
        // The current and next firmware reads both give the same version.
        assertEquals(listOf(90L, "9.2.4", "9.2.4"), read.toList())

        val schedule = Schedule()
        // A default Schedule formatted with the id set-1; the same dictionary deletes it below.
        wc.writeSaveSchedules(light, JSONArray().put(schedule.formattedDictionary("set-1")), { done += "schedule" }, null)
        await("schedule saved") { "schedule" in done }
        // No callback here, so completion is judged by the Schedule count in Realm.
        wc.readSchedulesFromAccessory(light.uuid!!)
        await("schedule read into Realm") {
            Realm.getDefaultInstance().use { it.where(Schedule::class.java).equalTo("accessoryUuid", light.uuid).count() == 1L }
        }
        wc.writeDeleteSchedules(light, JSONArray().put(schedule.formattedDictionary("set-1")), { done += "unscheduled" }, null)
        await("schedule deleted") { "unscheduled" in done }
        wc.readSchedulesFromAccessory(light.uuid!!)
        await("schedule gone") {
            Realm.getDefaultInstance().use { it.where(Schedule::class.java).equalTo("accessoryUuid", light.uuid).count() == 0L }
        }
    }

    @Test
    fun changesOnTheLightArriveAsEvents() {
        pair()
        // Values changed on the device are pushed as events; the wait polls the stored record
        // until both land.
        StandInDevice.set("8", 25)
        StandInDevice.set("25", false)
        await("events stored") {
            val stored = accessory()!!
            stored.getCharacteristic("43", "8")?.value == 25L && stored.getCharacteristic("43", "25")?.booleanValue == false
        }

        // the notify characteristic's JSON: a remote was added, so the app reads the remotes again
        val remotesRead = StandInDevice.commands.count { it == "requestRemotes" }
        // The notify characteristic carries Base64-encoded JSON.
        StandInDevice.set(vendor("690A"), java.util.Base64.getEncoder().encodeToString("{\"eventType\":\"remoteAdded\"}".toByteArray()))
        await("remotes read again") { StandInDevice.commands.count { it == "requestRemotes" } > remotesRead }
    }

    /** An effect chosen on the light whose name has a letter beyond ASCII: its event is read to its byte length, so later events still arrive. */
    @Test
    fun anEffectNameBeyondAsciiLeavesTheNextEventsArriving() {
        pair()
        StandInDevice.set(vendor("6902"), "Café")
        // The power event follows the effect's event, so it arrives only if the longer name was
        // read to its full byte length.
        StandInDevice.set("25", false)
        await("both events stored") {
            val stored = accessory()!!
            stored.getCharacteristic(vendor("6901"), vendor("6902"))?.stringValue == "Café" && stored.getCharacteristic("43", "25")?.booleanValue == false
        }
    }

    /** A light known from the home sync (paired on another phone) is paired again from its f1 fragments and the f2 it answers. */
    @Test
    fun repairsALightKnownFromTheCloud() {
        val known = Accessory().also {
            it.uuid = "S1:1"; it.name = "Shapes"; it.home = home; it.hkId = StandInDevice.pairingId; it.unpairedModel = StandInDevice.model
            // An unpaired record with the device's pairing id, model and f1 fragments, as the home
            // sync would store it.
            it.f1 = RealmList(*StandInDevice.f1.toTypedArray()); it.setPaired(false)
        }
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(known) } }
        // Waits until the device is found before the pairing starts.
        discovered()
        val pairing = HomeSyncDevicePairing.getInstance(app)
        pairing.setHubConnectionService(service)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Callbacks registered earlier are kept, so the one pairDevices requests is found by
        // difference.
        val before = shadowOf(cm).networkCallbacks.toSet()
        var done = false
        pairing.pairDevices(object : HomeSyncDevicePairing.Callback<Any?> {
            override fun success(result: Any?) { done = true }
            override fun failure(errorMessage: String?) { throw AssertionError(errorMessage) }
        })
        // Ends when a new callback appears, or when the pairing finished without one.
        await("the pairing's network request") { (shadowOf(cm).networkCallbacks - before).isNotEmpty() || done }
        (shadowOf(cm).networkCallbacks - before).forEach { it.onAvailable(cm.activeNetwork!!) }
        await("the known light paired again") { done }
        assertTrue(StandInDevice.isPaired)
        // The record stays in the home it was stored with.
        assertEquals(home.uuid, accessory()!!.home?.uuid)
        // Clears the service from the shared pairing instance so it does not outlive the test.
        pairing.setHubConnectionService(null)
    }
}
