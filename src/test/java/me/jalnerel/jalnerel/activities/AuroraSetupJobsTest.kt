package me.jalnerel.jalnerel.activities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.EditText
import io.realm.Realm
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

/** First setup after pairing (AuroraSetupActivity, as AddAccessoryActivity starts it) of a light paired with the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuroraSetupJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val name = "Shapes T316"
    private val home = Home().also { it.uuid = "home-1"; it.name = "Home"; it.isCurrentHome = true }

    @Before
    fun setUp() {
        StandInDevice.start(name = name, pairingId = "4A:2B:3C:4D:5E:16")
        StandInDevice.removePairings()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.setWifiEnabled(true)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) })
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(home) } }
    }

    private var service: HubConnectionService? = null

    @After
    fun tearDown() {
        AccessoryConnectionManager.disconnectConnections()
        service?.run { onUnbind(Intent()); onDestroy() }
        StandInDevice.stop()
        // the paired light is not left in the store for the tests after (the app would connect to it)
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(Accessory::class.java) } }
        stopKoin()
    }

    private fun await(what: String, done: () -> Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val answered = HashSet<ConnectivityManager.NetworkCallback>()
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(cm).networkCallbacks.filter { answered.add(it) }.forEach { it.onAvailable(cm.activeNetwork!!) }
            Thread.sleep(20)
        }
    }

    @Test
    fun namesThePairedLight() {
        val service = HostServices.install(app).also { service = it; it.clientBound() }
        var scan: IPScanResult? = null
        await("scan result") { scan = service.accessoryScanResults.filterIsInstance<IPScanResult>().firstOrNull { it.id == StandInDevice.pairingId }; scan != null }
        var connected: Any? = null
        service.pairWithService(home, scan!!, StandInDevice.setupCode, "ulp", object : AccessoryConnectionCallback {
            override fun onConnected(connection: AccessoryConnection?) { connected = true }
            override fun onDisconnected(e: Exception?) { connected = e ?: Exception("disconnected") }
        })
        await("paired") { connected != null }
        assertEquals(true, connected)

        val intent = Intent(app, AuroraSetupActivity::class.java).putExtra("ACCESSORY_UUID_TAG", StandInDevice.pairingId + "-1")
        val activity = Robolectric.buildActivity(AuroraSetupActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // the name the light advertises (side by side builds add their address to it)
        assertTrue(activity.findViewById<EditText>(R.id.deviceNameEditText).text.startsWith(name))
    }
}
