package me.jalnerel.jalnerel.nanoleafclient

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import io.realm.Realm
import io.realm.RealmList
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Re-pairing of a light known from the home sync (HomeSyncDevicePairing): its f1 fragments from the cloud and the f2 the
 * light answers give the setup code, then pair-setup, against the stand-in light (set up as DeviceJobsTest does).
 */
@RunWith(RobolectricTestRunner::class)
class HomeSyncPairingJobsTest {
    private lateinit var controller: ServiceController<HubConnectionService>
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandInDevice.start()
        StandInDevice.removePairings()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.setWifiEnabled(true)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) })
        controller = Robolectric.buildService(HubConnectionService::class.java).create()
    }

    @After
    fun tearDown() {
        AccessoryConnectionManager.disconnectConnections()
        controller.get().onUnbind(Intent())
        controller.destroy()
        StandInDevice.removePairings()
        StandInDevice.stop()
        stopKoin()
    }

    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun repairsALightKnownFromTheCloud() {
        // what the home sync stores for a light paired on another phone: unpaired, with its f1 fragments
        val home = Home().also { it.uuid = "home-1"; it.name = "Home"; it.isCurrentHome = true }
        val known = Accessory().also {
            it.uuid = "S1:1"; it.name = "Shapes"; it.home = home; it.hkId = StandInDevice.pairingId; it.unpairedModel = StandInDevice.model
            it.f1 = RealmList(*StandInDevice.f1.toTypedArray()); it.setPaired(false)
        }
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(home); r.copyToRealmOrUpdate(known) } }
        val service = (controller.get().onBind(Intent()) as HubConnectionService.HubConnectionBinder).service
        service.clientBound()
        await("the light on the network") { service.accessoryScanResults.any { it is IPScanResult && it.id == StandInDevice.pairingId } }

        val pairing = HomeSyncDevicePairing.getInstance(app)
        pairing.setHubConnectionService(service)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val before = shadowOf(cm).networkCallbacks.toSet()
        var done = false
        pairing.pairDevices(object : HomeSyncDevicePairing.Callback<Any?> {
            override fun success(result: Any?) { done = true }
            override fun failure(errorMessage: String?) { throw AssertionError(errorMessage) }
        })
        await("the pairing's network request") { (shadowOf(cm).networkCallbacks - before).isNotEmpty() || done }
        (shadowOf(cm).networkCallbacks - before).forEach { it.onAvailable(cm.activeNetwork!!) }
        await("the known light paired again") { done }
        assertTrue(StandInDevice.isPaired)
        val paired = AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).single { !it.isDeleted() }
        assertEquals("Home", paired.home?.name)
    }
}
