package me.jalnerel.jalnerel.activities.dashboard

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.realm.Realm
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.CustomSlider
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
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

/** The dashboard with a light paired to the stand-in device: its cell toggles the light, its control view sets brightness and opens scene search. */
@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var hub: HubConnectionService
    private lateinit var home: Home

    @Before
    fun setUp() {
        FeatureSplits.install(app)
        StandInDevice.start()
        StandInDevice.removePairings()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.setWifiEnabled(true)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) })
        home = HomeDAO.currentHomeCopy()
        hub = HostServices.install(app)
        hub.clientBound()
        SharedPreferenceHelpers.putFinishOnboarding(app, 3)
        SharedPreferenceHelpers.putPreviousTabKey(app, 0)
    }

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

    private fun pair(): Accessory {
        var scan: IPScanResult? = null
        await("scan result") {
            scan = hub.accessoryScanResults.filterIsInstance<IPScanResult>().firstOrNull { it.id == StandInDevice.pairingId }
            scan != null
        }
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val before = shadowOf(cm).networkCallbacks.toSet()
        val result = arrayOfNulls<Any>(1)
        hub.pairWithService(home, scan!!, StandInDevice.setupCode, "shapes", object : AccessoryConnectionCallback {
            override fun onConnected(connection: AccessoryConnection?) { result[0] = connection ?: true }
            override fun onDisconnected(e: Exception?) { result[0] = e ?: Exception("disconnected") }
        })
        (shadowOf(cm).networkCallbacks - before).forEach { it.onAvailable(cm.activeNetwork!!) }
        await("paired") { result[0] != null }
        assertTrue("pairing failed: ${result[0]}", result[0] !is Exception)
        return AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).first { !it.isDeleted() }
    }

    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    /** a finger down and up, as ClickUpTouchListener expects */
    private fun touch(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    private fun stored(type: String) =
        AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).first { !it.isDeleted() }.getCharacteristic("43", type)?.value

    @Test
    fun theLightsCellTurnsItOffAndOnItsControlViewSetsBrightnessAndSearchesScenes() {
        val accessory = pair()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await("the light's cell") {
            views(main.window.decorView).any { it.id == R.id.deviceNameTextView && (it as TextView).text == accessory.name && it.isShown }
        }
        val cell = views(main.window.decorView).first { it.id == R.id.deviceNameTextView && (it as TextView).text == accessory.name }
            .let { var p = it.parent as View; while (p.findViewById<View>(R.id.deviceIcon) == null) p = p.parent as View; p }

        touch(cell.findViewById(R.id.deviceIcon))
        await("light off") { StandInDevice.value("25") == false && stored("25") == false }
        touch(cell.findViewById(R.id.deviceIcon))
        await("light on") { StandInDevice.value("25") == true }

        touch(cell)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(accessory.uuid, opened.getStringExtra(DashboardLPControlViewActivity.ACCESSORY_ID))
        val control = Robolectric.buildActivity(DashboardLPControlViewActivity::class.java, opened).setup().get()
        await("control view") { control.findViewById<TextView>(R.id.deviceNameTextView).text == accessory.name }

        val slider = control.findViewById<CustomSlider>(R.id.brightnessCustomSlider).slider
        val release = slider.javaClass.superclass.getDeclaredMethod("onStopTrackingTouch").apply { isAccessible = true }
        slider.value = 40f
        release.invoke(slider)
        await("brightness 40") { (StandInDevice.value("8") as Number).toInt() == 40 }

        control.findViewById<View>(R.id.searchView).performClick()
        val search = shadowOf(control).nextStartedActivity
        assertEquals(SceneSearchActivity::class.java.name, search.component!!.className)
        Robolectric.buildActivity(SceneSearchActivity::class.java, search).setup()
    }
}
