package me.jalnerel.jalnerel.homes

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import io.realm.Realm
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.homes.activities.RoomsActivity
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration
import me.jalnerel.jalnerel.R as AppR

/** A room's light, paired to the stand-in device, switched, dimmed and given a scene from RoomsActivity. */
@RunWith(RobolectricTestRunner::class)
class RoomLightsJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        AccessoryConnectionManager.disconnectConnections()
        StandInDevice.stop()
        stopKoin()
    }

    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** the stand-in light paired as the add-device flow does, then put in a new room */
    private fun pairIntoRoom(name: String) {
        FeatureSplits.install(app)
        StandInDevice.start()
        StandInDevice.removePairings()
        // the in-memory Realm outlives a test: no light (or remote) left from another class's test
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(Accessory::class.java) } }
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.setWifiEnabled(true)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) })
        val hub: HubConnectionService = HostServices.install(app)
        hub.clientBound()
        var scan: IPScanResult? = null
        await("scan result") {
            scan = hub.accessoryScanResults.filterIsInstance<IPScanResult>().firstOrNull { it.id == StandInDevice.pairingId }
            scan != null
        }
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val before = shadowOf(cm).networkCallbacks.toSet()
        val result = arrayOfNulls<Any>(1)
        hub.pairWithService(HomeDAO.currentHomeCopy(), scan!!, StandInDevice.setupCode, "shapes", object : AccessoryConnectionCallback {
            override fun onConnected(connection: AccessoryConnection?) { result[0] = connection ?: true }
            override fun onDisconnected(e: Exception?) { result[0] = e ?: Exception("disconnected") }
        })
        (shadowOf(cm).networkCallbacks - before).forEach { it.onAvailable(cm.activeNetwork!!) }
        await("paired") { result[0] != null }
        assertTrue("pairing failed: ${result[0]}", result[0] !is Exception)
        await("the light's state read") {
            AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).firstOrNull()?.getCharacteristic("43", "25")?.booleanValue == true
        }
        Realm.getDefaultInstance().use { r ->
            r.executeTransaction {
                val home = r.where(Accessory::class.java).equalTo("accessoryPairingId", StandInDevice.pairingId).findFirst()!!.home
                val room = r.copyToRealmOrUpdate(Room().also { it.uuid = "room-1"; it.name = name; it.home = home })
                r.where(Accessory::class.java).equalTo("accessoryPairingId", StandInDevice.pairingId).findAll().forEach { it.room = room }
            }
        }
    }

    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    private fun row(root: View, text: String): View? {
        var v: View = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text && it.isShown } ?: return null
        while (!v.isClickable && v.parent is View) v = v.parent as View
        return v
    }

    @Test
    fun aRoomsLightIsSwitchedDimmedAndGivenAScene() {
        pairIntoRoom("Living room")
        val activity = Robolectric.buildActivity(RoomsActivity::class.java).setup().get()
        val root = activity.window.decorView
        await("the room's row") { row(root, "Living room") != null }
        row(root, "Living room")!!.findViewById<View>(AppR.id.accessorySwitch).performClick()
        await("the light off") { StandInDevice.value("25") == false }

        // a finger lets go of the brightness bar at 40
        val bar = row(root, "Living room")!!.findViewById<SeekBar>(AppR.id.seekBar)
        val listener = SeekBar::class.java.getDeclaredField("mOnSeekBarChangeListener").apply { isAccessible = true }.get(bar) as SeekBar.OnSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = 40
        listener.onStopTrackingTouch(bar)
        await("brightness 40") { (StandInDevice.value("8") as Number).toInt() == 40 }

        // the room's devices -> the light's scenes -> one of the light's own is shown on it, which switches it back on
        row(root, "Living room")!!.performClick()
        val light = AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).first { !it.isDeleted() }.name!!
        await("the room's devices") { row(root, light) != null }
        views(root).first { it.id == R.id.paletteButton }.performClick()
        // (the room's device row behind shows the same name as its current scene)
        fun scene() = views(root).firstOrNull { it.id == AppR.id.effectNameTextView && (it as TextView).text == "Northern Lights" && it.isShown }
        await("the scenes") { scene() != null }
        generateSequence(scene()) { it.parent as? View }.first { it.isClickable }.performClick()
        await("the scene on the light") { StandInDevice.value("A18E6902-CFA1-4D37-A10F-0071CEEEEEBD") == "Northern Lights" && StandInDevice.value("25") == true }
    }
}
