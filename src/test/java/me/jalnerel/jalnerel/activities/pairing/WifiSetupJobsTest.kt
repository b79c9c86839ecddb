/*
 * Runs Wi-Fi setup against Robolectric's shadow WifiManager and ConnectivityManager. Scans are
 * faked with inRange, and network requests are answered by passing each registered callback to
 * HostWifi.join, while HostServices.install provides the connection service. homeNetworkChosen
 * takes AddAccessoryActivity through picking the light's access point and then the home network.
 * The tests then leave the password empty, let a setup time out back to the home network, or
 * follow the light onto the home network with StandInAccessPoint and StandInDevice and pair it.
 */
package me.jalnerel.jalnerel.activities.pairing

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import io.realm.Realm
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.AuroraSetupActivity
import me.jalnerel.jalnerel.homekitclient.auroraNetworking.WACRequest
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.host.HostWifi
import me.jalnerel.jalnerel.host.showQrCode
import me.jalnerel.jalnerel.host.device.StandInAccessPoint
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

/** Wi-Fi setup of a light not yet on the home network, over its own access point: from the manual list to its pairing, and the automatic setup's Wi-Fi route. */
@RunWith(RobolectricTestRunner::class)
class WifiSetupJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val wifi get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private lateinit var service: HubConnectionService

    @Before
    fun setUp() {
        wifi.setWifiEnabled(true)
        // The phone starts with Wi-Fi on and connected under network id 1. Scans stay empty until
        // inRange fills them.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) })
        shadowOf(wifi).setScanResults(emptyList())
        // Android requires the location permission for Wi-Fi scan results.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // home-1 is stored as the current home before the service is installed.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(Home().also { it.uuid = "home-1"; it.name = "Home"; it.isCurrentHome = true }) } }
        service = HostServices.install(app)
    }

    @After
    fun tearDown() {
        // WAC_IN_USE is a static flag, so it is cleared here or it would stay set for the next
        // test.
        WACRequest.WAC_IN_USE = false
        // The installed service is unbound and destroyed by hand, and then the Koin context is
        // stopped.
        service.onUnbind(Intent()); service.onDestroy()
        stopKoin()
    }

    /** the light's own access point (open) and the home network in range, as a scan reports them */
    private fun inRange(light: String) {
        shadowOf(wifi).setScanResults(listOf(light to "[ESS]", "HomeNet" to "[WPA2-PSK-CCMP][ESS]").map { (ssid, caps) ->
            ScanResult().apply { SSID = ssid; BSSID = "02:00:00:00:00:0" + ssid.length % 10; capabilities = caps; frequency = 2412 } })
        // The broadcast announces new scan results, and the idle lets the receivers handle it.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /** the manual list: the light's access point, then the home network chosen; its password asked */
    private fun homeNetworkChosen(): AddAccessoryActivity {
        val intent = Intent(app, AddAccessoryActivity::class.java).putExtra(AddAccessoryActivity.ACCESSORY_TYPE, Accessory.TYPE.ULP)
        val activity = Robolectric.buildActivity(AddAccessoryActivity::class.java, intent).setup().get()
        inRange("Shapes 7D1E")
        val list = activity.findViewById<RecyclerView>(R.id.auroraRecyclerView)
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.hubNameLabel).text == "Shapes 7D1E" }.performClick()

        // the home networks (not the light's): the user picks one, then types its password
        val networks = activity.findViewById<ListView>(R.id.wifiListView)
        // Only HomeNet is listed, because the light's own access point is left out of the network
        // choices.
        assertEquals(listOf("HomeNet"), (0 until networks.adapter.count).map { (networks.adapter.getItem(it) as ScanResult).SSID })
        // This selects position 0 with the view the adapter builds for it.
        networks.performItemClick(networks.adapter.getView(0, null, networks), 0, 0)
        activity.findViewById<View>(R.id.rightToolbarButton).performClick()
        // The chosen network's name is shown in quotes.
        assertEquals("\"HomeNet\"", activity.findViewById<TextView>(R.id.networkNameLabel).text.toString())
        return activity
    }

    @Test
    fun anEmptyPasswordIsRefusedOnScreen() {
        val activity = homeNetworkChosen()
        // Next is pressed with the password field untouched. The error must be shown together with
        // the OK button.
        activity.findViewById<View>(R.id.rightToolbarButton).performClick()
        val error = activity.findViewById<TextView>(R.id.hubPairingDescription)
        assertTrue(error.isShown && error.text == activity.getString(R.string.emptyAwacError))
        assertTrue(activity.findViewById<View>(R.id.okButton).isShown)
    }

    @Test
    fun aScannedLightNotOnTheNetworkIsSetUpOverItsAccessPoint() {
        val intent = Intent(app, AccessoryAutoSetupActivity::class.java)
            .putExtra(AccessoryAutoSetupActivity.ACCESSORY_TYPE, Accessory.TYPE.ULP).putExtra(AccessoryAutoSetupActivity.PAIRING_TYPE, "qr")
        val activity = Robolectric.buildActivity(AccessoryAutoSetupActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        showQrCode(activity.findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).barcodeView, "https://jalnerel.me/app/setup/42?si=Z7K1&mc=42Z7K1&pc=11122333")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

        // no light with that code answers on the network; its access point (named with the code's unique id) is in range
        inRange("Shapes Z7K1")
        // With the access point in range, the activity hands over to AddAccessoryActivity. It
        // passes the SSID, and the QR code's pc value 11122333 as the hub code.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(AddAccessoryActivity::class.java.name, next.component!!.className)
        assertEquals("Shapes Z7K1", next.getStringExtra(AddAccessoryActivity.SSID_INTENT_EXTRA))
        assertEquals("11122333", next.getStringExtra(AddAccessoryActivity.HUBCODE_INTENT_EXTRA))
    }

    /** the light's access point joined, but no light answers there: when the setup times out, the phone is put back on the home network */
    @Test
    fun aSetupThatTimesOutPutsThePhoneBackOnTheHomeNetwork() {
        val activity = homeNetworkChosen()
        activity.findViewById<EditText>(R.id.awacPasswordInput).setText("home-secret")
        activity.findViewById<View>(R.id.rightToolbarButton).performClick()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val answered = HashSet<ConnectivityManager.NetworkCallback>()
        fun answer() = repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Every 50 ms of looper time, each callback not answered before is passed to
            // HostWifi.join. If join returns false, the callback is told the active network is
            // available. answered makes sure each callback is answered only once.
            shadowOf(cm).networkCallbacks.filter { answered.add(it) }.forEach { if (!HostWifi.join(app, it)) it.onAvailable(cm.activeNetwork!!) }
        }
        answer()
        // After the password is entered, the phone is on the light's access point.
        assertEquals("\"Shapes 7D1E\"", wifi.connectionInfo.ssid)
        // The looper is advanced by the whole AWAC_TIMEOUT so the setup's timeout fires. The
        // second answer then lets the reconnect request go through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.AWAC_TIMEOUT.toLong()))
        answer()
        assertEquals("\"HomeNet\"", wifi.connectionInfo.ssid)
    }

    @Test
    fun theLightsAccessPointGetsTheHomeNetworkThenTheLightPairsThereAndIsSetUp() {
        // given the network, the light is on it (out of the box: no pairings), as RunApp's wifi: step has it
        StandInAccessPoint.start("Shapes 7D1E", "4A:2B:3C:4D:5E:70") { StandInDevice.removePairings(); StandInDevice.start(name = "Shapes 7D1E", pairingId = "4A:2B:3C:4D:5E:70") }
        try {
            val activity = homeNetworkChosen()
            activity.findViewById<EditText>(R.id.awacPasswordInput).setText("home-secret")
            activity.findViewById<View>(R.id.rightToolbarButton).performClick()

            // the phone joins the light's access point, finds its service, exchanges keys and sends the network, then rejoins it
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val answered = HashSet<ConnectivityManager.NetworkCallback>()
            // This local await also drives the network. Each round answers new callbacks, runs
            // HostWifi.discover and sleeps 20 ms of real time, and it fails after 20 seconds of
            // wall clock.
            fun await(what: String, done: () -> Boolean) {
                val end = System.currentTimeMillis() + 20_000
                while (!done()) {
                    assertTrue("timed out: $what", System.currentTimeMillis() < end)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                    shadowOf(cm).networkCallbacks.filter { answered.add(it) }.forEach { if (!HostWifi.join(app, it)) it.onAvailable(cm.activeNetwork!!) }
                    HostWifi.discover()
                    Thread.sleep(20)
                }
            }
            // Both conditions are required: the access point has been configured, and the phone is
            // back on HomeNet.
            await("back on the home network") { StandInAccessPoint.configured != null && wifi.connectionInfo.ssid == "\"HomeNet\"" }
            // The access point must hold exactly the chosen network and the typed password.
            assertEquals("HomeNet" to "home-secret", StandInAccessPoint.configured)
            assertTrue(activity.findViewById<View>(R.id.awacStep4Text).isShown)

            // the light is found on the home network by the device id its access point gave; its setup code pairs it
            val code = activity.findViewById<EditText>(R.id.hubCodeField)
            await("the setup code page") { code.isShown }
            code.setText("1112-2333")
            await("paired") { shadowOf(activity).peekNextStartedActivity() != null }
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(AuroraSetupActivity::class.java.name, next.component!!.className)
            // The uuid is the access point's pairing id plus -1.
            assertEquals("4A:2B:3C:4D:5E:70-1", next.getStringExtra("ACCESSORY_UUID_TAG"))
            assertTrue(StandInDevice.isPaired)
        } finally {
            AccessoryConnectionManager.disconnectConnections()
            StandInAccessPoint.stop()
            StandInDevice.stop()
            Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(Accessory::class.java) } }
        }
    }
}
