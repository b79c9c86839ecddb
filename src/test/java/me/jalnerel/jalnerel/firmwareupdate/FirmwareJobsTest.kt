package me.jalnerel.jalnerel.firmwareupdate

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.firmwareupdate.activities.FirmwareUpdatesActivity
import me.jalnerel.jalnerel.firmwareupdate.utils.FirmwareUpdateService
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnection
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothScanResult
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothScanner
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.host.device.BleLight
import me.jalnerel.jalnerel.host.device.BleRemote
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.models.PendingFirmwareUpdate
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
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
import org.robolectric.android.controller.ActivityController
import java.util.Base64

/** Firmware updates (FirmwareUpdatesActivity) of an Essentials bulb paired over Bluetooth (its update goes over the bulb's own link)
 *  and of a light over IP. */
@RunWith(RobolectricTestRunner::class)
class FirmwareJobsTest {
    private lateinit var hub: HubConnectionService
    private var updates: ActivityController<FirmwareUpdatesActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication()

    /** a new phone: the app's static RxBleClient holds the adapter (and its scans) of the test that made it */
    private fun newRxBleClient() = BluetoothScanner::class.java.getDeclaredField("RxBleClientSingleton").apply { isAccessible = true }.set(null, null)

    @Before
    fun setUp() {
        newRxBleClient()
        hub = TestLight.phone()
        // the list's prompt: Bluetooth allowed
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter().enable()
        BleLight.start()
    }

    companion object {
        @BeforeClass @JvmStatic fun cloud() { CloudServer.start() }
    }

    /** Nothing left for the tests after: the screen destroyed (its receiver, coroutines, binding); the rescan the update starts
     *  (the bulb's Bluetooth scan, the Thread discoveries) stopped, as the service's onDestroy does not, for BleLight advertises
     *  to every adapter it has seen; no RxBleClient on this test's adapter; the bulb off, the cloud without the release.
     *  (FirmwareUpdateService is for remotes: a bulb's update never starts it. AsyncTask is not used on this path.) */
    @After
    fun tearDown() {
        updates?.pause()?.stop()?.destroy()
        hub.stopScanningForLightTalkAccessories()
        BleLight.stop(); TestLight.tearDown(hub); CloudServer.reset()
        newRxBleClient()
    }

    private fun row(name: String): View? = updates!!.get().let { a -> TestLight.views(a.window.decorView)
        .firstOrNull { v -> v.findViewById<TextView>(R.id.hubNameLabel)?.text?.toString() == name && v.findViewById<View>(R.id.hubUpdateButton) != null && v.parent is androidx.recyclerview.widget.RecyclerView } }

    private fun version(name: String) = row(name)?.findViewById<TextView>(R.id.firmwareVersionLabel)?.text?.toString()

    /** the bulb paired over Bluetooth, the cloud's newer release listed and sent over the bulb's link; after its reboot the app
     *  connects again and lists the new firmware, up to date */
    @Test
    fun anEssentialsBulbIsUpdatedOverBluetoothAndListedUpToDate() = updateOverBluetooth(8192)

    /** as above with an image too small for a whole second of waiting for the reboot: the update is complete, not failed */
    @Test
    fun anEssentialsBulbIsUpdatedFromASmallImage() = updateOverBluetooth(3072)

    private fun updateOverBluetooth(imageSize: Int) {
        // the cloud offers the release before the bulb is paired: whenever the app asks, it is there
        val image = "NL45 firmware 1.7.0\n".toByteArray().copyOf(imageSize)
        CloudServer.feed("firmware", """{"model":"NL45","version":"1.7.0","files":{"fw":"${Base64.getEncoder().encodeToString(image)}"}}""")
        hub.startScanningForLightTalkAccessories()
        var scan: BluetoothScanResult? = null
        TestLight.await("Bluetooth scan result") {
            scan = hub.accessoryScanResults.filterIsInstance<BluetoothScanResult>().firstOrNull { it.accessoryPairingId() == BleLight.pairingId }; scan != null }
        val paired = arrayOfNulls<Any>(1)
        hub.pairWithService(HomeDAO.currentHomeCopy(), scan!!, BleLight.setupCode, "A19", object : AccessoryConnectionCallback {
            override fun onConnected(connection: AccessoryConnection?) { paired[0] = connection ?: true }
            override fun onDisconnected(e: Exception?) { paired[0] = e ?: Exception("disconnected") }
        })
        TestLight.await("paired") { paired[0] != null }
        assertTrue("paired: ${paired[0]}", paired[0] is BluetoothConnection)
        updates = Robolectric.buildActivity(FirmwareUpdatesActivity::class.java).setup()
        val name = BleLight.name
        TestLight.await("update offered") { version(name) == "Version 1.6.3 -> 1.7.0" && row(name)!!.findViewById<View>(R.id.hubUpdateButton).isEnabled }
        row(name)!!.findViewById<View>(R.id.hubUpdateButton).performClick()
        TestLight.await("bulb rebooted into 1.7.0", 40) { BleLight.firmware == "1.7.0" }
        TestLight.await("reconnected, listed up to date", 40) {
            version(name) == "1.7.0" && row(name)!!.findViewById<TextView>(R.id.hubUpdateButton).text == updates!!.get().getString(R.string.upToDate)
        }
        val bulb = AccessoryRealmFinder.findAccessoryListCopyByPairingId(BleLight.pairingId).first { !it.isDeleted() }
        assertEquals("1.7.0", bulb.getCharacteristic("3E", "52")?.stringValue)
        assertEquals(PendingFirmwareUpdate.UPDATE_STATE.UPDATE_COMPLETE, updates!!.get().pendingFirmwareUpdates[bulb.uuid]?.updateState)
    }

    /** a light over IP learns of the cloud's newer release and installs it when told; after its reboot the app connects again
     *  and lists the new firmware, up to date */
    @Test
    fun aLightIsUpdatedOverIpAndListedUpToDate() {
        CloudServer.feed("firmware", """{"model":"NL42","version":"9.3.0","files":{"fw":"AAECAwQ="}}""")
        StandInDevice.start(name = "Light T311", pairingId = "4A:2B:3C:4D:5E:11"); StandInDevice.removePairings()
        val name = TestLight.pair(hub).name!!
        updates = Robolectric.buildActivity(FirmwareUpdatesActivity::class.java).setup()
        TestLight.await("update offered") { version(name) == "Version 9.2.4 -> 9.3.0" && row(name)!!.findViewById<View>(R.id.hubUpdateButton).isEnabled }
        row(name)!!.findViewById<View>(R.id.hubUpdateButton).performClick()
        TestLight.await("rebooted into 9.3.0, reconnected, listed up to date", 40) {
            version(name) == "9.3.0" && row(name)!!.findViewById<TextView>(R.id.hubUpdateButton).text == updates!!.get().getString(R.string.upToDate)
        }
    }

    /** the update's progress and end, as the service and the list take them, come from this app alone */
    @Test
    fun theUpdateServiceAndListTakeOnlyThisAppsBroadcasts() {
        val service = Robolectric.buildService(FirmwareUpdateService::class.java).create()
        updates = Robolectric.buildActivity(FirmwareUpdatesActivity::class.java).setup()
        val receivers = shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(FirmwareUpdateService.FIRMWAREUPDATE_CONTROLLER_PROGRESS) }
        service.destroy()
        assertEquals(2, receivers.size)
        receivers.forEach { assertEquals(Context.RECEIVER_NOT_EXPORTED, it.flags and Context.RECEIVER_NOT_EXPORTED) }
    }

    /** a remote's release with a new app image and no new stack image: the service sends the remote that image, which it runs */
    @Test
    fun aRemoteIsUpdatedFromAnAppImageAlone() {
        BleRemote.start(5551)
        val service = Robolectric.buildService(FirmwareUpdateService::class.java).create().startCommand(0, 1)
        try {
            var found: Intent? = null
            TestLight.await("remote found") { found = shadowOf(app).broadcastIntents.lastOrNull { it.action == FirmwareUpdateService.FIRMWAREUPDATE_FOUND_DEVICE }; found != null }
            val image = "NL26 remote 1.1.0\n".toByteArray().copyOf(256)
            service.withIntent(Intent(app, FirmwareUpdateService::class.java)
                .putExtra(FirmwareUpdateService.INTENT_EXTRA_DEVICE, found!!.getParcelableExtra<BluetoothDevice>(FirmwareUpdateService.FIRMWAREUPDATE_DEVICE_OBJECT))
                .putExtra(FirmwareUpdateService.INTENT_EXTRA_APP_DATA, image)).startCommand(0, 2)
            TestLight.await("remote runs 1.1.0", 40) { BleRemote.firmware == "1.1.0" }
            assertEquals(listOf(image.toList()), BleRemote.packages.map { it.toList() })
        } finally {
            BleRemote.stop(); service.destroy()
        }
    }
}
