package me.jalnerel.jalnerel

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.realm.Realm
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.intentservices.HomeSyncV2Service
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncDevicePairing
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response
import java.time.Duration
import java.util.Collections
import java.util.WeakHashMap
import javax.jmdns.JmDNS
import kotlin.concurrent.thread

/** What the job tests share: the phone on Wi-Fi with the app's bound hub service, the stand-in light paired through the app's own pairing code. */
object TestLight {
    private val app get() = RuntimeEnvironment.getApplication()

    init {
        // Each app start in the test JVM leaves the Facebook SDK's install task on one of AsyncTask's pool threads, waiting for
        // the ad-id service that Robolectric binds without a binder; once the pool's 20 (and 5 backup) threads are held, the
        // app's own AsyncTasks (e.g. a light paired from the cloud) would wait for ever: the pool grows as the tests need.
        (android.os.AsyncTask.THREAD_POOL_EXECUTOR as java.util.concurrent.ThreadPoolExecutor).maximumPoolSize = Int.MAX_VALUE
    }

    /** The features installed, no light left in the in-memory Realm (it outlives a test), Wi-Fi on, the hub service bound. */
    fun phone(): HubConnectionService {
        FeatureSplits.install(app)
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(Accessory::class.java) } }
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.setWifiEnabled(true)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) })
        return HostServices.install(app).also { it.clientBound() }
    }

    /** The phone as the add-device screens find it: Wi-Fi on with no networks around, location allowed, a current home; the hub service not bound yet. */
    fun addDevicePhone(): HubConnectionService {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.setWifiEnabled(true)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) })
        shadowOf(wifi).setScanResults(emptyList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(Home().also { it.uuid = "home-1"; it.name = "Home"; it.isCurrentHome = true }) } }
        return HostServices.install(app)
    }

    /** Connections closed, the service and the light stopped, no light left behind, Koin stopped. */
    fun tearDown(hub: HubConnectionService?) {
        AccessoryConnectionManager.disconnectConnections()
        hub?.onUnbind(Intent()); hub?.onDestroy()
        StandInDevice.onWrite = null
        StandInDevice.stop()
        // the app's mDNS responder (one per app start) ends with it, as with a phone's process; left open, each test's
        // went on taking in every later test's mDNS traffic and slowed the suite on two cores (closing takes a while)
        JalnerelApplication.getDnsListener(app).let { dns -> dns.javaClass.getDeclaredField("jmdns").apply { isAccessible = true }.get(dns) as JmDNS? }
            ?.let { thread(isDaemon = true) { runCatching { it.close() } } }
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(Accessory::class.java) } }
        stopKoin()
        // the next test is a new start of the app: its home sync and pairing singletons (a sync left running here) start again
        for ((c, f) in listOf(HomeSyncV2::class.java to "homeSyncV2Instance", HomeSyncDevicePairing::class.java to "instance")) {
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
    }

    /** the network requests already answered (once each, as on a phone) */
    private val answered = Collections.newSetFromMap(WeakHashMap<ConnectivityManager.NetworkCallback, Boolean>())

    /** Lets the app's time and work pass until done() or [s] seconds; a requested Wi-Fi network comes up as on a phone. */
    fun await(what: String, s: Long = 20, done: () -> Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val end = System.currentTimeMillis() + s * 1000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            shadowOf(cm).networkCallbacks.filter { answered.add(it) }.forEach { it.onAvailable(cm.activeNetwork!!) }
            Thread.sleep(20)
        }
    }

    /** The stand-in light (already started) found on this build's address and paired with its setup code as the add-device flow does. */
    fun pair(hub: HubConnectionService, deviceType: String = "shapes"): Accessory {
        var scan: IPScanResult? = null
        // the machine's mDNS may carry other builds' lights: this build's is the one on its own address
        await("scan result", 45) {
            scan = hub.accessoryScanResults.filterIsInstance<IPScanResult>()
                .firstOrNull { it.id == StandInDevice.pairingId && it.inet4Address == CloudServer.address() }
            scan != null
        }
        val result = arrayOfNulls<Any>(1)
        hub.pairWithService(HomeDAO.currentHomeCopy(), scan!!, StandInDevice.setupCode, deviceType, object : AccessoryConnectionCallback {
            override fun onConnected(connection: AccessoryConnection?) { result[0] = connection ?: true }
            override fun onDisconnected(e: Exception?) { result[0] = e ?: Exception("disconnected") }
        })
        await("paired") { result[0] != null }
        assertTrue("pairing failed: ${result[0]}", result[0] !is Exception)
        // a light panel's sync on connecting ends with the authorized-device list (an Essentials bulb has none)
        if (StandInDevice.model == "NL42") await("connection sync") { "authorizedDeviceListChange" in StandInDevice.commands }
        return AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).first { !it.isDeleted() }
    }

    fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    /** Every light put in a new room of the current home, as a light's first setup leaves it. */
    fun putInRoom(name: String) = Realm.getDefaultInstance().use { r -> r.executeTransaction {
        val room = r.copyToRealmOrUpdate(Room(name).also { it.home = r.where(Home::class.java).equalTo("uuid", HomeDAO.currentHomeID()).findFirst() })
        r.where(Accessory::class.java).findAll().forEach { it.room = room }
    } }

    /** The stand-in light started under [name] and [pairingId], paired from a fresh phone and put in a new room [room]. */
    fun pairedInRoom(name: String, pairingId: String, room: String): HubConnectionService {
        StandInDevice.start(name = name, pairingId = pairingId)
        StandInDevice.removePairings()
        return phone().also { pair(it); putInRoom(room) }
    }

    /** As tearDown; the room and what [made] names are not left for the tests after (the in-memory Realm outlives a test). */
    fun tearDown(hub: HubConnectionService?, room: String, made: (Realm) -> Unit) {
        tearDown(hub)
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.where(Room::class.java).equalTo("name", room).findAll().deleteAllFromRealm(); made(r) } }
    }

    /** Signed up to the stand-in cloud as Ada, through the app's networking. */
    fun signUp() {
        var signedUp = false
        GlobalContext.get().get<JalnerelNetworking>().signUp("ada@example.com", "Secret123!", "Ada", "Lovelace", "ada", object : Callback<User> {
            override fun success(t: User?, response: Response?) { signedUp = true }
            override fun failure(error: RetrofitError?) { throw error!! }
        })
        await("the sign-up") { signedUp }
    }

    /** The home sync service that the app started, run as the phone runs a started service (SDKs may start their own first). */
    fun runHomeSync() {
        var started: Intent? = null
        await("home sync started") { started = shadowOf(app).nextStartedService?.takeIf { it.component?.className == HomeSyncV2Service::class.java.name }; started != null }
        Robolectric.buildIntentService(HomeSyncV2Service::class.java, started).create().handleIntent()
    }

    /** Taps the shown view with that text or id (a showing dialog's first), or the clickable view holding it. */
    fun tap(a: Activity, text: String? = null, id: Int = 0) {
        val roots = { listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, a.window.decorView) }
        var v: View? = null
        await("$text $id shown") { v = roots().flatMap { views(it) }.firstOrNull { it.isShown && (it.id == id || (it is TextView && it.text.toString() == text)) }; v != null }
        while (v != null && !v!!.isClickable) v = v!!.parent as? View
        v!!.performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }
}
