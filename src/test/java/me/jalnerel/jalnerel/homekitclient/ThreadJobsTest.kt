package me.jalnerel.jalnerel.homekitclient

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.activities.ThreadDetailActivity
import me.jalnerel.jalnerel.activities.ThreadSettingActivity
import me.jalnerel.jalnerel.devicesetting.activities.DeviceSettingActivity
import me.jalnerel.jalnerel.devicesetting.R as SettingR
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadScanResult
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.host.device.BorderRouter
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.host.device.ThreadLight
import com.google.gson.JsonParser
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.EffectType
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.ThreadNetworkDAO
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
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
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** A light on a Thread network: found through NsdManager (_ltpdu._udp), paired and controlled over CoAP, its network and role. */
@RunWith(RobolectricTestRunner::class)
class ThreadJobsTest {
    private lateinit var hub: HubConnectionService

    @Before
    fun setUp() {
        hub = TestLight.phone()
        // networks stay in the in-memory Realm from test to test
        io.realm.Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(ThreadNetwork::class.java) } }
        ThreadLight.start(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() { ThreadLight.stop(); TestLight.tearDown(hub) }

    private fun discovered(): ThreadScanResult {
        // as the add-device screen starts it for an Essentials light
        hub.startScanningForLightTalkAccessories()
        var found: ThreadScanResult? = null
        TestLight.await("thread scan result") {
            found = hub.accessoryScanResults.filterIsInstance<ThreadScanResult>().firstOrNull { it.accessoryPairingId() == ThreadLight.pairingId }
            found != null
        }
        return found!!
    }

    /** pairs with [code]: the connection, or the exception the attempt ended with */
    private fun attempt(code: String): Any {
        val result = arrayOfNulls<Any>(1)
        hub.pairWithService(HomeDAO.currentHomeCopy(), discovered(), code, "essentials", object : AccessoryConnectionCallback {
            override fun onConnected(connection: AccessoryConnection?) { result[0] = connection ?: true }
            override fun onDisconnected(e: Exception?) { result[0] = e ?: Exception("disconnected") }
        })
        TestLight.await("the pairing over CoAP") { result[0] != null }
        return result[0]!!
    }

    private fun pair(): Accessory {
        val result = attempt(ThreadLight.setupCode)
        assertTrue("$result", (result as? ThreadConnection)?.isConnected == true)
        return AccessoryRealmFinder.findAccessoryListCopyByPairingId(ThreadLight.pairingId).first { !it.isDeleted() }
    }

    @Test
    fun findsTheThreadLightThroughNsdManager() {
        val scan = discovered()
        assertEquals(CloudServer.address(), scan.host)
        assertEquals(ThreadLight.port, scan.port)
        assertEquals(Accessory.TYPE.A19, scan.accessoryType())
    }

    /** A wrong setup code is refused with the authentication error the pairing page names (as over IP); the right one then pairs. */
    @Test
    fun aWrongSetupCodeIsRefusedAsAnAuthenticationErrorThenTheRightOnePairs() {
        val app = RuntimeEnvironment.getApplication()
        val refused = attempt("111-22-334") as Exception
        assertEquals(app.getString(R.string.couldNotConnectAuthentication) + " (Error code: 02)", HubConnectionService.getTlvErrorMessage(app, refused.message!!))
        pair()
    }

    @Test
    fun pairsWritesTheLightAndItsNetworkAndReadsBackTheRole() {
        val light = pair()
        val wc = hub.writeController
        val done = CopyOnWriteArrayList<String>()
        wc.writeOnOff(light, false, { done += "power" }, null)
        wc.writeBrightness(light, 40, { done += "brightness" }, null)
        TestLight.await("written over Thread") { done.size == 2 }
        assertTrue(ThreadLight.values["lb/0/oo"]!!.contentEquals(byteArrayOf(0)))
        assertTrue(ThreadLight.values["lb/0/pb"]!!.contentEquals(byteArrayOf(0, 40)))
        // the credentials (th/tc), then the role the light takes on that network (th/tr)
        val network = ThreadNetwork.generateNetworkCredentials()
        wc.provisionToThreadNetwork(light, network, { done += "provisioned" }, null)
        TestLight.await("provisioned") { "provisioned" in done }
        // a read that falls in one batch with the app's own firmware check of the new light fails with it: retried, as the app does (readThreadRoleWithRetry)
        fun readRole() { wc.readThreadRole(light, { done += "role" }, { readRole() }) }
        readRole()
        TestLight.await("role read") { "role" in done }
        val stored = AccessoryRealmFinder.findAccessoryListCopyByPairingId(ThreadLight.pairingId).first { !it.isDeleted() }
        assertEquals(Accessory.ThreadRole.Child, stored.getThreadRole())
        var read: ThreadNetwork? = null
        wc.readThreadNetwork(stored, { read = it; done += "network" }, null)
        TestLight.await("network read") { "network" in done }
        assertEquals(network.networkName, read?.networkName)
        assertTrue(network.extPanId.contentEquals(read?.extPanId))
    }

    /** A colour from the bulb's control view (writeHsvSuspending): each of its three writes calls back, the first resumes it. */
    @Test
    fun aColourReachesTheBulb() {
        val light = pair()
        var written: Boolean? = null
        MainScope().launch { written = hub.writeController.writeHsvSuspending(light, 120f, 100f, 50f) }
        TestLight.await("colour written") { written != null && ThreadLight.values["lb/0/pb"]!!.contentEquals(byteArrayOf(0, 50)) }
        assertEquals(true, written)
    }

    /** A border router (the stand-in light as a NightLight) given its network once a Thread light joins the home; Thread settings show
     *  it; the router's settings switch it from Thread to remote control (its rhythm legacy mode). */
    @Test
    fun theBorderRouterGetsTheNetworkThreadSettingsShowItAndItSwitchesToRemoteControl() {
        StandInDevice.start(name = "NightLight 4A2B", model = "NL46", pairingId = "4A:2B:3C:4D:46:01")
        StandInDevice.removePairings()
        TestLight.pair(hub, "nightlight")
        pair()
        // the app writes the primary network's credentials to the router; the router picks the channel, the app reads it back
        TestLight.await("the router's network", 40) { ThreadNetworkDAO.findPrimaryThreadNetwork()?.channel == 15 }
        val network = ThreadNetworkDAO.findPrimaryThreadNetwork()!!
        assertEquals(BorderRouter.network!!.get("networkName").asString, network.networkName)
        SharedPreferenceHelpers.putIPv6AddressFound(RuntimeEnvironment.getApplication(), true)
        val settings = Robolectric.buildActivity(ThreadSettingActivity::class.java).setup().get()
        TestLight.await("the network listed with the bulb's role") {
            val texts = TestLight.views(settings.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }.toList()
            network.networkName in texts && settings.getString(R.string.thread_role_border_router) in texts
        }
        settings.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = shadowOf(settings).nextStartedActivity
        val shown = Robolectric.buildActivity(ThreadDetailActivity::class.java, detail).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("15", shown.findViewById<TextView>(R.id.threadChannel).text.toString())
        assertEquals(network.networkName, shown.findViewById<TextView>(R.id.threadNetworkName).text.toString())

        // its settings: Thread is on (mode 2, read when it was given the network); back to the remote (mode 1)
        val router = AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).first { !it.isDeleted() }
        val routerSettings = Robolectric.buildActivity(DeviceSettingActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity::class.java).putExtra("ACCESSORY_UUID_TAG", router.uuid)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val toggle = routerSettings.findViewById<TextView>(SettingR.id.enableThreadLayout)
        assertEquals(routerSettings.getString(R.string.revertToRemoteMode), toggle.text.toString())
        toggle.performClick()
        routerSettings.findViewById<TextView>(SettingR.id.okButton).performClick()
        routerSettings.findViewById<TextView>(SettingR.id.yesButton).performClick()
        TestLight.await("remote control on the light") { BorderRouter.legacyMode == 1 && AccessoryRealmFinder
            .findAccessoryListCopyByPairingId(StandInDevice.pairingId).first { !it.isDeleted() }.rhythmLegacyMode == 1 }
    }
    /** Thread settings' Refresh with no light on a Thread network: its Loading ends once the (no) roles are read. */
    @Test
    fun threadSettingsRefreshEndsItsLoading() {
        val settings = Robolectric.buildActivity(ThreadSettingActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(settings).clickMenuItem(R.id.action_refresh_thread_settings)
        val end = System.currentTimeMillis() + 1500
        TestLight.await("the roles read") { System.currentTimeMillis() > end }
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
    }

    /** An Essentials bulb's command interface (ci), each command completed by the bulb's reply (its type with the high bit
     *  set): a simple scene saved, listed, read back, started and deleted; the retain-off state written and read back. */
    @Test
    fun simpleScenesAndTheRetainOffStateAreCompletedByTheBulbsReplies() {
        val light = pair()
        val wc = hub.writeController
        val done = CopyOnWriteArrayList<Any>()
        val scene = SimpleScene(5, "Calm sea", 0, 30, true, 80, 0, 100, Palette("Sea", null, listOf(0x0000FF, 0x00FFFF), 0f, false),
            EffectType.RANDOM, light.uuid)
        wc.writeSimpleScene(light, scene, { done += "saved" }, { done += it })
        TestLight.await("scene saved") { done.isNotEmpty() }
        assertEquals(listOf<Any>("saved"), done.toList())
        assertTrue(ThreadLight.commandInterface.scenes[5]!!.contentEquals(scene.toByteArray()))
        wc.readAllSimpleSceneId(light, { done.add(it) }, null)
        TestLight.await("scenes listed") { done.size == 2 }
        assertEquals(listOf("5"), done[1])
        wc.startSceneById(light, 5, { wc.readCurrentSimpleScene(light, { done += "current $it" }, null) }, null)
        TestLight.await("current scene") { "current 5" in done }
        var read: SimpleScene? = null
        wc.readSceneById(light, "5", { read = it }, null)
        TestLight.await("scene read back") { read != null }
        assertEquals(EffectType.RANDOM.name, read!!.effectType)
        wc.deleteSceneById(light, 5, { done += "deleted" }, null)
        TestLight.await("scene deleted") { "deleted" in done }
        assertTrue(ThreadLight.commandInterface.scenes.isEmpty())

        wc.writeRetainOffState(light, true, { done += "retain" }, null)
        TestLight.await("retain-off written") { "retain" in done }
        wc.readRetainOffState(light, { done += it.last() }, null)
        TestLight.await("retain-off read back") { 1.toByte() in done }
    }
    companion object {
        @BeforeClass @JvmStatic fun cloud() { CloudServer.start() }
    }

    /** An Essentials bulb joining a home with a light panel, the user signed in: the app asks the bulb for its auth token
     *  (ci 0201), has the cloud make a challenge, writes it to the bulb (ci 0203) and forwards its answer with the token
     *  and the panel as gateway; then tells the panel of the bulb. */
    @Test
    fun anEssentialsBulbJoiningAHomeWithAPanelIsProvisionedThroughIt() {
        CloudServer.reset()
        StandInDevice.start()
        StandInDevice.removePairings()
        TestLight.pair(hub)
        TestLight.signUp()
        val syncs = StandInDevice.commands.count { it == "authorizedDeviceListChange" }
        pair()
        val eui = ThreadLight.pairingId.lowercase()
        val app = RuntimeEnvironment.getApplication()
        TestLight.await("provisioned", 40) { eui in SharedPreferenceHelpers.getProvisionedDevices(app) }
        assertEquals(listOf("0201", "0203"), ThreadLight.commandInterface.requests.filter { it.startsWith("02") })
        val record = JsonParser.parseString(CloudServer.state()).asJsonObject.getAsJsonObject("provisioned").getAsJsonObject(eui)
        assertEquals(ThreadLight.commandInterface.authToken.joinToString("") { "%02x".format(it) }, record.get("auth_token").asString)
        assertEquals("S21020A0001", record.getAsJsonArray("gateways")[0].asString)
        TestLight.await("the panel told of the bulb") { StandInDevice.commands.count { it == "authorizedDeviceListChange" } > syncs }
    }
}
