package me.jalnerel.jalnerel.firmwareupdate

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import android.widget.TextView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.firmwareupdate.activities.FirmwareUpdatesActivity
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnection
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothScanResult
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothScanner
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.host.device.BleLight
import me.jalnerel.jalnerel.host.device.BleRemote
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.firmwareupdate.utils.FirmwareUpdateService
import me.jalnerel.jalnerel.models.Remote
import io.realm.Realm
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
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Base64

/** Firmware updates (FirmwareUpdatesActivity) of what updates over Bluetooth: an Essentials bulb, a remote (FirmwareUpdateService). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class FirmwareJobsTest {
    private lateinit var hub: HubConnectionService
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // a new phone: the app's static RxBleClient of an earlier test holds that test's Bluetooth adapter and its scans
        BluetoothScanner::class.java.getDeclaredField("RxBleClientSingleton").apply { isAccessible = true }.set(null, null)
        hub = TestLight.phone()
        // each app start before this one in the test JVM left the Facebook SDK's install task waiting for a bind that no
        // service answers here, and they hold all of AsyncTask's threads: the remote's downloads (AsyncTasks) get threads of their own
        android.os.AsyncTask.setDefaultExecutor(java.util.concurrent.Executors.newCachedThreadPool())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter().enable()
    }

    companion object {
        @BeforeClass @JvmStatic fun cloud() { CloudServer.start() }
    }

    @After
    fun tearDown() { BleLight.stop(); BleRemote.stop(); TestLight.tearDown(hub); CloudServer.reset() }

    private fun updates(): FirmwareUpdatesActivity {
        // the list's prompt: Bluetooth allowed (remotes are looked for over it)
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
        return Robolectric.buildActivity(FirmwareUpdatesActivity::class.java).setup().get()
    }

    private fun row(updates: FirmwareUpdatesActivity, name: String): View? = TestLight.views(updates.window.decorView)
        .firstOrNull { v -> v.findViewById<TextView>(R.id.hubNameLabel)?.text?.toString() == name && v.findViewById<View>(R.id.hubUpdateButton) != null && v.parent is androidx.recyclerview.widget.RecyclerView }

    private fun version(updates: FirmwareUpdatesActivity, name: String) = row(updates, name)?.findViewById<TextView>(R.id.firmwareVersionLabel)?.text?.toString()

    /** the bulb paired over Bluetooth, the cloud's newer release listed, updated over the bulb's link; after its reboot the app
     *  connects again and lists the new firmware it reads */
    @Test
    fun anEssentialsBulbIsUpdatedOverBluetoothAndReconnectedAfterItsReboot() {
        BleLight.start()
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
        val image = "NL45 firmware 1.7.0\n".toByteArray().copyOf(8192)
        CloudServer.feed("firmware", """{"model":"NL45","version":"1.7.0","files":{"fw":"${Base64.getEncoder().encodeToString(image)}"}}""")
        val name = BleLight.name
        val updates = updates()
        TestLight.await("update offered") { version(updates, name) == "Version 1.6.3 -> 1.7.0" && row(updates, name)!!.findViewById<View>(R.id.hubUpdateButton).isEnabled }
        row(updates, name)!!.findViewById<View>(R.id.hubUpdateButton).performClick()
        TestLight.await("bulb rebooted into 1.7.0", 40) { BleLight.firmware == "1.7.0" }
        TestLight.await("reconnected, the new firmware listed", 40) {
            val light = AccessoryRealmFinder.findAccessoryListCopyByPairingId(BleLight.pairingId).first { !it.isDeleted() }
            AccessoryConnectionManager.getConnection(light)?.isConnected == true && version(updates, name) == "1.7.0"
        }
    }

    /** a remote paired on the light, the cloud's newer remote release (stack, app) downloaded when the light lists the remote;
     *  its Update starts FirmwareUpdateService, which finds the remote over Bluetooth and sends both packages: the remote runs
     *  the new release and the list shows it */
    @Test
    fun aRemoteIsFoundOverBluetoothAndUpdatedByTheFirmwareService() {
        val b64 = { text: String -> Base64.getEncoder().encodeToString(text.toByteArray().copyOf(300)) }
        CloudServer.feed("firmware", """{"model":"NL26","version":"1.1.0","files":{"stack":"${b64("NL26 stack")}","app":"${b64("NL26 remote 1.1.0")}"}}""")
        StandInDevice.start()
        StandInDevice.removePairings()
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(Remote::class.java) } }
        StandInDevice.pairRemote(5551)
        TestLight.pair(hub)
        val remote = { Remote.getCopyFromUUID("5551") }
        TestLight.await("the remote's update found") { remote()?.isUpdateAvailable == true && remote()?.home != null }
        BleRemote.start(5551)
        val updates = updates()
        val name = remote()!!.name!!
        TestLight.await("update offered") { version(updates, name) == "Version 1.0.0 -> 1.1.0" }
        row(updates, name)!!.findViewById<View>(R.id.hubUpdateButton).performClick()
        // the service the list starts, as the phone runs it
        var service: org.robolectric.android.controller.ServiceController<FirmwareUpdateService>? = null
        TestLight.await("remote updated", 60) {
            shadowOf(app).nextStartedService?.let { intent ->
                (service ?: Robolectric.buildService(FirmwareUpdateService::class.java, intent).create().also { service = it }).withIntent(intent).startCommand(0, 0) }
            BleRemote.firmware == "1.1.0" && remote()?.firmwareVersion == "1.1.0"
        }
        assertEquals(2, BleRemote.packages.size)
        TestLight.await("listed up to date") { version(updates, name) == "1.1.0" && (row(updates, name)!!.findViewById<TextView>(R.id.hubUpdateButton)).text == updates.getString(R.string.upToDate) }
        // the update's link is closed at its end: nothing reconnects after it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }
}
