/*
 * Drives the Bluetooth path of HubConnectionService against BleLight: scanning, a refused and an
 * accepted pairing, writes through writeController, removing the pairing, the add-device list
 * keeping one entry, and joining a Thread network once a border router is ready. setUp clears the
 * scanner's static RxBleClient, gets the service from TestLight.phone, grants fine location,
 * enables the adapter and only then starts BleLight. The cloud server starts once per class and is
 * reset after each test, with both lights stopped. Most tests go through scan and pair, which wait
 * on asynchronous callbacks with TestLight.await and return what the callback left.
 */
package me.jalnerel.jalnerel.homekitclient

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.wifi.WifiManager
import io.realm.Realm
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.activities.pairing.AddAccessoryActivity
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairRemoveCallback
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnection
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnectionExceptions
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothScanResult
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothScanner
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.thread_border_router.NetworkManager
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.host.device.BleLight
import me.jalnerel.jalnerel.host.device.ThreadLight
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.ThreadNetworkDAO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/** The Bluetooth (LightTalk) link's jobs, through HubConnectionService, against the stand-in light over the phone's Bluetooth. */
@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest {
    private lateinit var hub: HubConnectionService

    @Before
    fun setUp() {
        // a new phone: the app's static RxBleClient of an earlier test holds that test's Bluetooth adapter and its scans
        BluetoothScanner::class.java.getDeclaredField("RxBleClientSingleton").apply { isAccessible = true }.set(null, null)
        hub = TestLight.phone()
        // Granted before any scan starts, since BLE scanning on Android asks for location
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter().enable()
        BleLight.start()
    }

    companion object {
        /**
         * Started once for the whole class; tearDown only resets its state, so the server stays up
         * while nothing carries over between tests.
         */
        @BeforeClass @JvmStatic fun cloud() { CloudServer.start() }
    }

    @After
    fun tearDown() { ThreadLight.stop(); BleLight.stop(); TestLight.tearDown(hub); CloudServer.reset() }

    private fun scan(): BluetoothScanResult {
        // Results of other devices are skipped; the lambda stores the match in found, so the wait
        // ends on the first result with BleLight's pairing id.
        hub.startScanningForLightTalkAccessories()
        var found: BluetoothScanResult? = null
        TestLight.await("Bluetooth scan result") {
            found = hub.accessoryScanResults.filterIsInstance<BluetoothScanResult>().firstOrNull { it.accessoryPairingId() == BleLight.pairingId }
            found != null
        }
        return found!!
    }

    private fun pair(code: String): Any? {
        // A one-slot array lets the callback, which runs on another thread, hand back its outcome:
        // the connection, true for a null connection, or the exception, with a placeholder when
        // onDisconnected gives none, so any callback ends the wait.
        val result = arrayOfNulls<Any>(1)
        // Each call scans again, so the pairing after a refused one works from a fresh result.
        hub.pairWithService(HomeDAO.currentHomeCopy(), scan(), code, "A19", object : AccessoryConnectionCallback {
            override fun onConnected(connection: AccessoryConnection?) { result[0] = connection ?: true }
            override fun onDisconnected(e: Exception?) { result[0] = e ?: Exception("disconnected") }
        })
        TestLight.await("pairing answered") { result[0] != null }
        return result[0]
    }

    /**
     * The first record with BleLight's pairing id not flagged deleted; first throws when there is
     * none, so it is used only after a pairing.
     */
    private fun light(): Accessory = AccessoryRealmFinder.findAccessoryListCopyByPairingId(BleLight.pairingId).first { !it.isDeleted() }

    @Test
    fun scansRefusesAWrongCodePairsWithTheSetupCodeControlsTheBulbAndRemovesThePairing() {
        val scan = scan()
        assertEquals("NL45", scan.modelName())
        assertEquals(Accessory.TYPE.A19, scan.accessoryType())
        assertTrue(!scan.isPaired)

        // a wrong code: the light's GATT status 129 is the app's wrong-password error, and nothing is paired
        val refused = pair("9999-9999")
        assertTrue("refused: $refused", refused is BluetoothConnectionExceptions.InvalidPasswordException)
        assertTrue(!BleLight.isPaired)

        val connection = pair(BleLight.setupCode)
        assertTrue("paired: $connection", connection is BluetoothConnection)
        assertTrue(BleLight.isPaired)
        // Read from Realm after pairing, so the firmware check below shows the characteristics
        // were read in while pairing.
        var bulb = light()
        assertEquals("1.6.3", bulb.getCharacteristic("3E", "52")?.stringValue)

        val done = ArrayList<String>()
        // Both writes are queued back to back without waiting; done collects their success
        // callbacks and the wait needs both.
        hub.writeController.writeOnOff(bulb, false, { done += "power" }, null)
        hub.writeController.writeBrightness(bulb, 35, { done += "brightness" }, null)
        TestLight.await("writes answered") { done.size == 2 }
        assertEquals(false, BleLight.value("lb/0/oo"))
        assertEquals(35, BleLight.value("lb/0/pb"))
        // Looked up again so the brightness stored by the write is seen, rather than the record
        // read before it.
        bulb = light()
        assertEquals(35L, bulb.getCharacteristic("43", "8")?.longValue)

        // removing the pairing frees the bulb
        val removed = arrayOfNulls<Any>(1)
        // The pairing id's bytes name the pairing to remove; removed holds true or the failure, in
        // the same way as pair's slot.
        hub.unPairWithConnection(connection as BluetoothConnection, BleLight.pairingId.toByteArray(), object : AccessoryPairRemoveCallback {
            override fun onPairRemoved() { removed[0] = true }
            override fun onPairRemoveFailure(e: Exception) { removed[0] = e }
        })
        TestLight.await("pairing removed") { removed[0] != null }
        assertEquals(true, removed[0])
        assertTrue(!BleLight.isPaired)
        // Removing the pairing also leaves the connection disconnected.
        assertTrue(connection.isDisconnected)
    }

    /** A write sent while the bulb is still answering the one before is answered too: the session's key stream stays in step. */
    @Test
    fun aWriteSentWhileTheBulbIsStillAnsweringTheLastIsAnsweredToo() {
        pair(BleLight.setupCode)
        val bulb = light()
        // Each answer is held back 1500 ms, so the brightness write below goes out while the power
        // write's answer is still pending.
        BleLight.answerDelay = 1500
        val done = ArrayList<String>()
        hub.writeController.writeOnOff(bulb, false, { done += "power" }, null)
        // Waiting on the light's value, not on done, means the power write has arrived but its
        // answer may not have.
        TestLight.await("power written") { BleLight.value("lb/0/oo") == false }
        hub.writeController.writeBrightness(bulb, 35, { done += "brightness" }, null)
        TestLight.await("both answered") { done.size == 2 }
        assertEquals(35, BleLight.value("lb/0/pb"))
    }

    /** The add-device list shows the bulb once, however often it advertises. */
    @Test
    fun theAddDeviceListShowsTheBulbOnceHoweverOftenItAdvertises() {
        val app = RuntimeEnvironment.getApplication()
        // Wi-Fi scan results are emptied so only the Bluetooth result can reach the list.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(emptyList())
        val add = Robolectric.buildActivity(AddAccessoryActivity::class.java,
            Intent(app, AddAccessoryActivity::class.java).putExtra(AddAccessoryActivity.ACCESSORY_TYPE, Accessory.TYPE.A19)).setup().get()
        val end = System.currentTimeMillis() + 3500
        // The wait ends only after a result is listed and 3.5 s have passed, leaving time for the
        // light to advertise again; a second entry would then show in the count below.
        TestLight.await("listed, then advertised again") { add.accessoryScanResults.isNotEmpty() && System.currentTimeMillis() > end }
        assertEquals(1, add.accessoryScanResults.count { it is BluetoothScanResult })
    }

    /** A bulb paired while no border router had a network joins the primary one once a router reports ready (BRReady): its
     *  role read, then the network written over Bluetooth from NetworkManager's own thread, and linked to the bulb. */
    @Test
    fun aBulbPairedBeforeTheBorderRouterJoinsItsNetworkOnceTheRouterIsReady() {
        pair(BleLight.setupCode)
        val network = ThreadNetworkDAO.findOrCreatePrimaryThreadNetwork()
        // The primary network is given a channel inside a transaction before provisioning writes
        // it to the bulb.
        Realm.getDefaultInstance().executeTransaction { network.channel = 15 }
        var failure: Exception? = null
        NetworkManager().setBorderRouterAvailableForProvisioning(hub.writeController, object : NetworkManager.ProvisionCallback {
            override fun onSuccess() {}
            override fun onFailure(accessory: Accessory, exception: Exception?) { failure = exception ?: Exception("no network") }
        })
        // A failure ends the wait early and the assertion below reports it; a longer wait of 25 is
        // passed since the role is read and the credentials written over Bluetooth.
        TestLight.await("provisioned", 25) { failure != null || light().threadNetwork != null }
        assertEquals(null, failure)
        assertEquals(network.networkName, light().threadNetwork?.networkName)
        // BleLight.commands records each command it received; th/tc among them shows the
        // credentials went over Bluetooth.
        assertTrue("credentials written" , "th/tc" in BleLight.commands)
    }

    /** A new Thread bulb, reached over Bluetooth while on no network: the network written there puts it on Thread, where the
     *  app finds it and moves its connection, paired by the token the bulb gave over Bluetooth. */
    @Test
    fun aNewThreadBulbGivenTheNetworkOverBluetoothMovesToThread() {
        // new = true starts ThreadLight on no network, so it can be reached only over Bluetooth
        // until provisioned.
        ThreadLight.start(RuntimeEnvironment.getApplication(), new = true)
        assertTrue(pair(ThreadLight.setupCode) is BluetoothConnection)
        val network = ThreadNetworkDAO.findOrCreatePrimaryThreadNetwork()
        Realm.getDefaultInstance().executeTransaction { network.channel = 15 }
        // No callback: success is judged by the connection moving to Thread.
        NetworkManager().setBorderRouterAvailableForProvisioning(hub.writeController, null)
        // The connection manager's entry for the pairing id turns into a connected
        // ThreadConnection once the app finds the light on Thread.
        TestLight.await("on Thread", 30) { AccessoryConnectionManager.getConnection(ThreadLight.pairingId).let { it is ThreadConnection && it.isConnected } }
        assertEquals(network.networkName, light().threadNetwork?.networkName)
        // Non-null credentials show the network written over Bluetooth reached ThreadLight.
        assertTrue(ThreadLight.credentials != null)
    }
}
