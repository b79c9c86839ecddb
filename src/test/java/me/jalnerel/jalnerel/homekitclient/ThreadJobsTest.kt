package me.jalnerel.jalnerel.homekitclient

import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadScanResult
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.host.device.ThreadLight
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

/** A light on a Thread network: found through NsdManager (_ltpdu._udp), paired and controlled over CoAP, its network and role. */
@RunWith(RobolectricTestRunner::class)
class ThreadJobsTest {
    private lateinit var hub: HubConnectionService

    @Before
    fun setUp() {
        hub = TestLight.phone()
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

    private fun pair(): Accessory {
        val result = arrayOfNulls<Any>(1)
        hub.pairWithService(HomeDAO.currentHomeCopy(), discovered(), ThreadLight.setupCode, "essentials", object : AccessoryConnectionCallback {
            override fun onConnected(connection: AccessoryConnection?) { result[0] = connection ?: true }
            override fun onDisconnected(e: Exception?) { result[0] = e ?: Exception("disconnected") }
        })
        TestLight.await("paired over CoAP") { result[0] != null }
        assertTrue("${result[0]}", (result[0] as? ThreadConnection)?.isConnected == true)
        return AccessoryRealmFinder.findAccessoryListCopyByPairingId(ThreadLight.pairingId).first { !it.isDeleted() }
    }

    @Test
    fun findsTheThreadLightThroughNsdManager() {
        val scan = discovered()
        assertEquals(CloudServer.address(), scan.host)
        assertEquals(ThreadLight.port, scan.port)
        assertEquals(Accessory.TYPE.A19, scan.accessoryType())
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
        wc.readThreadRole(light, { done += "role" }, null)
        TestLight.await("role read") { "role" in done }
        val stored = AccessoryRealmFinder.findAccessoryListCopyByPairingId(ThreadLight.pairingId).first { !it.isDeleted() }
        assertEquals(Accessory.ThreadRole.Child, stored.getThreadRole())
        var read: ThreadNetwork? = null
        wc.readThreadNetwork(stored, { read = it; done += "network" }, null)
        TestLight.await("network read") { "network" in done }
        assertEquals(network.networkName, read?.networkName)
        assertTrue(network.extPanId.contentEquals(read?.extPanId))
    }
}
