package me.jalnerel.jalnerel.activities

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.activities.AccountScreensJobsTest.Companion.await
import me.jalnerel.jalnerel.activities.AccountScreensJobsTest.Companion.cloudState
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.dao.ThreadNetworkDAO
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2
import me.jalnerel.jalnerel.repository.EeroNetworkRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Cloud sync and the eero sign-in screens against the stand-in cloud, with the app's own Application. */
@RunWith(RobolectricTestRunner::class)
class CloudScreensJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun cloud() { CloudServer.start() }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        CloudServer.reset()
        FeatureSplits.install(app)
        HostServices.install(app)
        HomeSyncV2::class.java.getDeclaredField("homeSyncV2Instance").apply { isAccessible = true }.set(null, null)
        TestLight.signUp()
    }

    @After fun tearDown() = stopKoin()

    /** The overlay starts a home sync, follows its four steps and closes with the sync's result code. */
    @Test
    fun overlayFollowsAHomeSyncToItsEnd() {
        val overlay = Robolectric.buildActivity(CloudSyncOverlayActivity::class.java).setup().get()
        TestLight.runHomeSync()
        await("the overlay closing") { overlay.isFinishing.takeIf { it } }
        assertEquals(77, shadowOf(overlay).resultCode)
        assertTrue(cloudState().getAsJsonObject("homesync").size() == 1)
        assertTrue(HomeSyncV2.getInstance(app).lastSyncHomes > 0)
    }

    /** The eero sign-in page loads in the web view; when the partner's callback page has loaded, the result goes back. The networks
     * it brings show in the Thread network details. */
    @Test
    fun eeroLoginAndThreadNetworkDetails() {
        val url = runBlocking { GlobalContext.get().get<EeroNetworkRepository>().getEeroUrl() }!!
        val eero = Robolectric.buildActivity(EeroLoginActivity::class.java,
            Intent(app, EeroLoginActivity::class.java).putExtra(EeroLoginActivity.EERO_LOGIN_URL, url)).setup().get()
        val web = eero.findViewById<WebView>(R.id.webView)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        client.onPageFinished(web, url)
        assertFalse(eero.isFinishing)
        // the page's sign-in redirects to the partner callback, as the web view follows it
        val page = (URL(url).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        val callback = page.getHeaderField("Location")
        assertTrue(client.shouldOverrideUrlLoading(web, callback))
        client.onPageFinished(web, callback)
        assertTrue(eero.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(eero).resultCode)
        // a second eero joined the same way; the app takes both networks from the cloud, the first as its main one
        val second = runBlocking { GlobalContext.get().get<EeroNetworkRepository>().getEeroUrl() }!!
        assertEquals(302, (URL(second).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.responseCode)
        val networks = runBlocking { GlobalContext.get().get<EeroNetworkRepository>().checkEeroOnCloud() }!!
        val cloud = cloudState().getAsJsonObject("eero_networks").entrySet().map { it.value.asJsonObject }
        fun xpan(n: ThreadNetwork) = n.extPanId.joinToString("") { "%02x".format(it) }
        assertEquals(cloud.map { it["xpan_id"].asString.lowercase() }.toSet(), networks.map { xpan(it) }.toSet())
        assertEquals(xpan(ThreadNetworkDAO.findPrimaryThreadNetwork()!!), cloud.single { it["enabled"].asBoolean }["xpan_id"].asString.lowercase())

        // the details of the one that isn't main: its credentials, and making it main
        val other = networks.single { ThreadNetworkDAO.findPrimaryThreadNetwork()!!.uuid != it.uuid }
        val detail = Robolectric.buildActivity(ThreadDetailActivity::class.java, Intent(app, ThreadDetailActivity::class.java)
            .putExtra(ThreadDetailActivity.ThreadNetworkIdentifier, other.uuid)).setup().get()
        val record = cloud.single { it["xpan_id"].asString.lowercase() == xpan(other) }
        assertEquals(record["master_key"].asString.lowercase(), detail.findViewById<TextView>(R.id.threadMasterKey).text.toString().lowercase())
        assertEquals(record["channel"].asInt.toString(), detail.findViewById<TextView>(R.id.threadChannel).text.toString())
        detail.findViewById<TextView>(R.id.mainButtonTextView).performClick()
        assertEquals(detail.getString(R.string.main_network), detail.findViewById<TextView>(R.id.mainButtonTextView).text.toString())
        assertEquals(other.uuid, ThreadNetworkDAO.findPrimaryThreadNetwork()!!.uuid)
        assertTrue(runBlocking { GlobalContext.get().get<EeroNetworkRepository>().disconnectEero() })
        assertEquals(0, cloudState().getAsJsonObject("eero_networks").size())
    }

    /** A light another phone of the account added (its home and device records on the cloud) comes with a sync on the cloud sync
     * screen, not paired on this phone; Try again pairs it from the pairing fragments the cloud holds and those the light answers. */
    @Test
    fun addsADeviceFoundInTheCloud() {
        StandInDevice.start(name = "Beach light", pairingId = "4A:2B:3C:4D:B3:0C")
        StandInDevice.removePairings()
        val hub = TestLight.phone()
        try {
            CloudServer.feed("f1", """{"deviceID":"S21020A0001:1","f1":${StandInDevice.f1}}""")
            CloudServer.feed("homesync", """{"email":"ada@example.com","kind":"home","record":{"cloudID":"beach-house","name":"Beach house"}}""")
            CloudServer.feed("homesync", """{"email":"ada@example.com","kind":"device","record":{"cloudID":"beach-light","name":"Beach light",
                "deviceID":"S21020A0001:1","aid":1,"hk_id":"${StandInDevice.pairingId}","model":"NL42","homeID":"beach-house"}}""")
            TestLight.await("the light on the network", 45) { hub.accessoryScanResults.any { it.accessoryPairingId() == StandInDevice.pairingId } }
            // home sync on, as the account's first sync (the overlay) leaves it
            me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers.putShouldSyncHomeKey(app, true)
            val sync = Robolectric.buildActivity(CloudSyncActivity::class.java).setup().get()
            sync.findViewById<android.view.View>(R.id.syncImageView).performClick()
            TestLight.runHomeSync()
            val list = sync.findViewById<android.view.ViewGroup>(R.id.deviceSyncRecyclerView)
            fun row() = TestLight.views(list).firstOrNull { it.id == R.id.syncFailedLayout && TestLight.views(it.parent as android.view.View).any { v -> v is TextView && v.text == "Beach light" } }
            val retry = await("the cloud's light, not paired here") { row()?.takeIf { it.visibility == android.view.View.VISIBLE } }
            retry.findViewById<android.view.View>(R.id.tryAgainButton).performClick()
            // paired, the light merges into the cloud's record (an async transaction: the screen's refresh on the pairing's
            // success may run before it, so the user pulls to refresh): its home has nothing missing, so its list folds (the row goes)
            TestLight.await("paired from the cloud", 45) { StandInDevice.isPaired &&
                AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).any { it.isPaired() && it.home?.name == "Beach house" } }
            sync.onRefresh()
            TestLight.runHomeSync()
            TestLight.await("the home's list folded") { row() == null }
            assertEquals(android.view.View.GONE, sync.findViewById<android.view.View>(R.id.conflictHeaderLayout).visibility)
            // opened, the home lists the light, paired (and its group scenes under their header)
            TestLight.tap(sync, "Beach house")
            await("the home opened") { row()?.takeIf { it.visibility == android.view.View.GONE } }
        } finally {
            TestLight.tearDown(hub)
        }
    }
}
