package me.jalnerel.jalnerel.schedule

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.realm.Realm
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.ScheduleSet
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.schedule.activities.AnimationSelectorWrapperActivity
import me.jalnerel.jalnerel.schedule.activities.ScheduleEditActivity
import me.jalnerel.jalnerel.utilities.dashboard.ScheduleEditDynamicActivity
import me.jalnerel.jalnerel.utilities.intentTo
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

/** A schedule made in ScheduleEditActivity (as the schedules tab starts it) for a paired stand-in light, saved to it. */
@RunWith(RobolectricTestRunner::class)
class ScheduleJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var hub: HubConnectionService

    @Before
    fun setUp() {
        FeatureSplits.install(app)
        StandInDevice.start(name = "Shapes T9", pairingId = "4A:2B:3C:4D:5E:19")
        StandInDevice.removePairings()
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(Accessory::class.java); r.delete(ScheduleSet::class.java) } }
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.setWifiEnabled(true)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) })
        hub = HostServices.install(app)
        hub.clientBound()
        pair()
    }

    @After
    fun tearDown() {
        AccessoryConnectionManager.disconnectConnections()
        hub.onUnbind(Intent()); hub.onDestroy()
        StandInDevice.stop()
        // the light, its room and what was made for it are not left for the tests after (the in-memory Realm outlives a test)
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            r.delete(Accessory::class.java); r.where(Room::class.java).equalTo("name", "Bedroom").findAll().deleteAllFromRealm(); r.delete(ScheduleSet::class.java)
        } }
        stopKoin()
    }

    /** Lets the app's time and work pass until done() or [s] seconds; a requested Wi-Fi network comes up as on a phone. */
    private fun await(what: String, s: Long = 20, done: () -> Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val answered = HashSet<ConnectivityManager.NetworkCallback>()
        val end = System.currentTimeMillis() + s * 1000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(cm).networkCallbacks.filter { answered.add(it) }.forEach { it.onAvailable(cm.activeNetwork!!) }
            Thread.sleep(20)
        }
    }

    private fun pair() {
        var scan: IPScanResult? = null
        // the machine's mDNS is busy with other builds' lights: the first answer can take a while
        await("scan result", 45) {
            scan = hub.accessoryScanResults.filterIsInstance<IPScanResult>().firstOrNull { it.id == StandInDevice.pairingId && it.inet4Address == CloudServer.address() }
            scan != null
        }
        val result = arrayOfNulls<Any>(1)
        hub.pairWithService(HomeDAO.currentHomeCopy()!!, scan!!, StandInDevice.setupCode, "shapes", object : AccessoryConnectionCallback {
            override fun onConnected(connection: AccessoryConnection?) { result[0] = connection ?: true }
            override fun onDisconnected(e: Exception?) { result[0] = e ?: Exception("disconnected") }
        })
        await("paired") { result[0] != null }
        assertTrue("pairing failed: ${result[0]}", result[0] !is Exception)
        await("connection sync") { "authorizedDeviceListChange" in StandInDevice.commands }
        // in a room of the current home, as the light's first setup leaves it
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            val room = r.copyToRealmOrUpdate(Room("Bedroom").also { it.home = r.where(Home::class.java).equalTo("uuid", HomeDAO.currentHomeID()).findFirst() })
            r.where(Accessory::class.java).findAll().forEach { it.room = room }
        } }
    }

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun roots(a: Activity) = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, a.window.decorView)
    private fun tap(a: Activity, text: String? = null, id: Int = 0) {
        var v: View? = null
        await("$text $id shown") { v = roots(a).flatMap { views(it) }.firstOrNull { it.isShown && (it.id == id || (it is TextView && it.text.toString() == text)) }; v != null }
        while (v != null && !v!!.isClickable) v = v!!.parent as? View
        v!!.performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun savesAWeeklyScheduleWithASceneToTheLight() {
        val edit = Robolectric.buildActivity(ScheduleEditActivity::class.java, intentTo(ScheduleEditDynamicActivity)).setup().get()
        edit.findViewById<EditText>(R.id.labelEditText).setText("Wake up")
        tap(edit, "M"); tap(edit, "F")
        // the light, chosen in the device dialog (back closes it with the choice)
        tap(edit, "Add devices")
        tap(edit, id = me.jalnerel.jalnerel.R.id.roomCheckBox)
        ShadowDialog.getLatestDialog().onBackPressed()
        tap(edit, id = R.id.deviceNameTextView)
        // its scene and brightness in AnimationSelectorWrapperActivity, handed back as its result
        val pick = shadowOf(edit).nextStartedActivity
        val selector = Robolectric.buildActivity(AnimationSelectorWrapperActivity::class.java, pick).setup().get()
        await("the light's scenes") { roots(selector).flatMap { views(it) }.any { it is TextView && it.text.toString() == "Northern Lights" && it.isShown } }
        tap(selector, "Northern Lights")
        tap(selector, id = R.id.saveButton)
        await("picked") { selector.isFinishing }
        shadowOf(edit).receiveResult(pick, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
        tap(edit, "Save")
        await("saved to the light") { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertTrue("addSchedules" in StandInDevice.commands)

        // read back from the light as the schedules tab does: one weekly set of the current home, a schedule per day
        hub.writeController.readSchedulesFromAllAccessory()
        fun stored() = Realm.getDefaultInstance().use { r ->
            r.where(ScheduleSet::class.java).equalTo("home.uuid", HomeDAO.currentHomeID()).findAll().map { r.copyFromRealm(it) } }
        await("read back") { stored().singleOrNull()?.scheduleList?.size == 2 }
        val set = stored().single()
        assertEquals("Wake up", set.name)
        assertEquals(3, set.repeatIntervalType)
        assertEquals("Northern Lights", set.scheduleList!!.first().getAnimationName())
    }
}
