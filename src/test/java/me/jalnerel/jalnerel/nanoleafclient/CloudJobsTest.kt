/*
 * Runs the app's cloud jobs against the in-process CloudServer, under the app's own Application,
 * whose Koin context supplies JalnerelNetworking and the repositories. The server starts once for
 * the class and is reset before each test; the HomeSyncV2 singleton is cleared too, and Koin is
 * stopped after each test. Calls go through the app's classes. Their answers arrive through the
 * main looper, so answer() and suspended() store a Result that await() polls while draining that
 * looper. Checks then read the server's state as JSON through cloud(), or read Realm, shared
 * preferences and Robolectric's shadows on the phone side.
 */
package me.jalnerel.jalnerel.nanoleafclient

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.realm.Realm
import io.realm.RealmList
import java.lang.ref.WeakReference
import java.util.Date
import kotlinx.coroutines.runBlocking
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.di.appModules
import me.jalnerel.jalnerel.di.networkModule
import me.jalnerel.jalnerel.di.repositoryModule
import me.jalnerel.jalnerel.di.viewModelModule
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.FirmwareUpdateRequest
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.FirmwareUpdateRequestBody
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkConnection
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.Service
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.AccessTokenReturn
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.EffectUploadRequest
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.DiscoveredDeviceResponse
import me.jalnerel.jalnerel.notification.JalnerelFirebaseMessagingService
import me.jalnerel.jalnerel.repository.GeoLocationRepository
import me.jalnerel.jalnerel.repository.ProvisionRepository
import me.jalnerel.jalnerel.utilities.ProvisioningHelpers
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import me.jalnerel.jalnerel.activities.onboarding.LoginActivity
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.TagCategory
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.MotionsResponse
import me.jalnerel.jalnerel.repository.EeroNetworkRepository
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/** The cloud side's jobs, through the app's own classes against the stand-in cloud, with the app's own Application. */
@RunWith(RobolectricTestRunner::class)
class CloudJobsTest {
    companion object {
        /**
         * One server for the whole class; each test starts from its reset().
         */
        @BeforeClass @JvmStatic fun cloud() { CloudServer.start() }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val net get() = GlobalContext.get().get<JalnerelNetworking>()

    @Before fun setUp() {
        CloudServer.reset()
        // the logged-out dialog is built on the app's context (JalnerelNetworking.logOutCurrentUser), which has no AppCompat theme
        app.setTheme(me.jalnerel.jalnerel.R.style.AppTheme)
        // The singleton's static holder is cleared through reflection, so getInstance builds a new
        // HomeSyncV2 and no listener or sync state from an earlier test remains.
        HomeSyncV2::class.java.getDeclaredField("homeSyncV2Instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun tearDown() = stopKoin()

    /**
     * Parses the server's full state on every call, so each read is a fresh snapshot.
     */
    private fun cloud(): JsonObject = JsonParser.parseString(CloudServer.state()).asJsonObject

    /**
     * Returns the first non-null value get yields. The main looper is drained before each try so
     * that posted callbacks can run. After 20 seconds it throws an AssertionError naming what was
     * awaited.
     */
    private fun <T : Any> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** a Retrofit 1 call's answer (its body, or the RetrofitError thrown) */
    private fun <T> answer(call: (Callback<T>) -> Unit): T? {
        // await polls the Result wrapper rather than its body, so a success with a null body, such
        // as Void, still counts as answered and getOrThrow returns null. A failure keeps the
        // RetrofitError, and getOrThrow rethrows it in the test.
        var result: Result<T?>? = null
        call(object : Callback<T> {
            override fun success(t: T?, response: Response?) { result = Result.success(t) }
            override fun failure(error: RetrofitError?) { result = Result.failure(error!!) }
        })
        return await("the cloud's answer") { result }.getOrThrow()
    }

    /** a suspend call run off the main thread (its Retrofit 1 answer comes through the main looper, idled meanwhile) */
    private fun <T : Any> suspended(block: suspend () -> T): T {
        var result: Result<T>? = null
        // runBlocking runs on a new thread because the test thread has to keep draining the main
        // looper through await, and blocking that thread would stop the answer from arriving.
        // Exceptions from the block are caught and rethrown by getOrThrow.
        Thread { result = runCatching { runBlocking { block() } } }.start()
        return await("the suspend call") { result }.getOrThrow()
    }

    /**
     * Returns the user that sign-up stores as current, and fails on the !! if none is stored.
     */
    private fun signUp(email: String = "ada@example.com"): User {
        answer<User> { net.signUp(email, "pw1", "Ada", "Lovelace", "ada", it) }
        return User.currentUser!!
    }

    private fun chr(type: String, value: String? = null) = Characteristic().also { it.uuid = "c-$type"; it.type = type; it.stringValue = value }

    private fun service(type: String, vararg c: Characteristic) =
        Service().also { it.uuid = "s-$type"; it.type = type; it.characteristics = RealmList(*c) }

    /**
     * The one accessory used here, with pairing id AA:BB and instance id 1. Its service holds the
     * values the cloud sees: the "30", "21", "52" and "53" characteristics are sent as serial
     * S123, model NL42, firmware 1.0.0 and hardware 2, as the firmware request's body shows below.
     */
    private fun panel(home: Home? = null, room: Room? = null) = Accessory().also {
        it.uuid = "acc-1"; it.name = "Shapes"; it.accessoryPairingId = "AA:BB"; it.accessoryServerInstanceId = 1
        it.home = home; it.room = room; it.isProvisioned = true; it.updatedAt = Date()
        it.services = RealmList(service("3E", chr("30", "S123"), chr("21", "NL42"), chr("52", "1.0.0"), chr("53", "2"),
            chr("A18E8903-CFA1-4D37-A10F-0071CEEEEEBD", "npk-1\u0000")))
    }

    private fun store(vararg o: io.realm.RealmObject) = Realm.getDefaultInstance().use { r -> r.executeTransaction { o.forEach { r.copyToRealmOrUpdate(it) } } }

    /**
     * copyFromRealm detaches the first accessory so it can still be read after the instance
     * closes.
     */
    private fun stored(): Accessory? = Realm.getDefaultInstance().use { r -> r.where(Accessory::class.java).findFirst()?.let { r.copyFromRealm(it) } }

    @Test
    fun account() {
        val user = signUp()

        answer<User> { net.logIn("ada@example.com", "pw1", it) }
        val loggedIn = User.currentUser!!
        // A fresh login must issue a token different from the one sign-up gave.
        assertNotEquals(user.accessToken, loggedIn.accessToken)
        assertEquals("ada@example.com", answer<User> { net.getAccountInfo(it) }!!.email)
        // the main screen's refresh stores the cloud's profile over a stale address
        store(User.currentUser!!.also { it.email = "stale@example.com" })
        (app as JalnerelApplication).addAccountJobInBackground()
        // Returns only once the background job has written the cloud's address over the stale
        // local one; takeIf keeps the wait going until then.
        await("the refreshed address") { User.currentUser!!.email?.takeIf { it == "ada@example.com" } }

        val refreshed = answer<AccessTokenReturn> { net.refreshToken(loggedIn, it) }!!.accessToken
        assertEquals(refreshed, User.currentUser!!.accessToken)
        // The refreshed token must be both the current user's and a key in the server's token
        // table.
        assertTrue(cloud().getAsJsonObject("tokens").has(refreshed))

        answer<Void> { net.forgotPassword("ada@example.com", it) }
        assertEquals("ada@example.com", cloud().getAsJsonArray("password_resets")[0].asJsonObject["email"].asString)

    }

    @Test
    fun devicesInTheAccount() {
        signUp()
        // Stored as unprovisioned, so provisioning has work to do; stored() hands a detached copy
        // to the helper.
        store(panel().also { it.isProvisioned = false })
        val helpers = GlobalContext.get().get<ProvisioningHelpers>()
        helpers.provisionDevice(app, stored(), ProvisioningHelpers.ACTION_PROVISION_ADD)
        // The cloud keys the device by its serial S123. The npk value arrives without the trailing
        // NUL character it has locally.
        val device = await("the device in the cloud") { cloud().getAsJsonObject("user_devices")?.getAsJsonObject("S123") }
        assertEquals("npk-1", device["npk"].asString)
        await("the device marked provisioned") { stored()!!.isProvisioned.takeIf { it } }
        assertEquals(listOf("S123"), SharedPreferenceHelpers.getProvisionedDevices(app))

        // The local list is cleared and then rebuilt from the cloud, showing the list is read from
        // the server and not only kept locally.
        SharedPreferenceHelpers.clearProvisionedDevices(app)
        helpers.getProvisionedDevices(app)
        await("the provisioned list") { SharedPreferenceHelpers.getProvisionedDevices(app).takeIf { it.isNotEmpty() } }
        assertEquals(listOf("S123"), SharedPreferenceHelpers.getProvisionedDevices(app))

        helpers.provisionDevice(app, stored(), ProvisioningHelpers.ACTION_PROVISION_DELETE)
        await("the device's removal") { SharedPreferenceHelpers.getProvisionedDevices(app).takeIf { it.isEmpty() } }
        // The delete empties the server's device table and the local list alike.
        assertEquals(0, cloud().getAsJsonObject("user_devices").size())

        CloudServer.feed("device", """{"_id":"S123","private_ipv4":"192.0.2.7","model":"NL42","ssid":"home","bssid":"b"}""")
        val found = answer<List<DiscoveredDeviceResponse>> { net.cloudDiscovery(it) }!!
        // Discovery returns the one fed record with its id, and its private IPv4 field is parsed
        // into an address.
        assertEquals("S123", found.single().getID())
        assertEquals("192.0.2.7", found.single().getInet4Address()!!.hostAddress)

        CloudServer.feed("backup", """{"serial":"S123","time":1700000000}""")
        // The backup time comes back keyed by serial.
        assertEquals(1700000000L, answer<Map<String, Long>> { net.checkBackUpDate("S123", it) }!!["S123"]?.toLong())
    }

    @Test
    fun homeSync() {
        signUp()
        // this phone's one home: the one the app's start made gives way to it
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(Home::class.java); r.delete(Room::class.java) } }
        val home = Home().also { it.uuid = "h1"; it.name = "Cottage"; it.isPrimary = true; it.isCurrentHome = true; it.updatedAt = Date() }
        val room = Room().also { it.uuid = "r1"; it.name = "Study"; it.home = home; it.updatedAt = Date() }
        val scene = ActionSet().also { it.uuid = "as1"; it.name = "Reading"; it.home = home; it.actions = RealmList(); it.updatedAt = Date() }
        val thread = ThreadNetwork.generateNetworkCredentials().also { it.uuid = "tn1"; it.home = home }
        store(home, room, panel(home, room), scene, thread)
        JalnerelApplication.activityForeground()
        // A one-slot array lets the local sync() reset and set it. await returns false as a value,
        // so a failed sync fails the assertEquals instead of timing out.
        val finished = arrayOfNulls<Boolean>(1)
        val seen = ArrayList<String>()
        fun sync() {
            finished[0] = null
            // A new listener is set on each sync. seen gathers phase results across calls, and it
            // is checked after the first.
            HomeSyncV2.getInstance(app).setListener(object : HomeSyncV2.HomeSyncV2Listener {
                override fun onSyncRoomsFinish(isSuccess: Boolean) { seen += "rooms $isSuccess" }
                override fun onSyncRoomsStart() {}
                override fun onSyncHomesStart() {}
                override fun onSyncHomesFinish(isSuccess: Boolean) { seen += "homes $isSuccess" }
                override fun onSyncAccessoriesStart() {}
                override fun onSyncAccessoriesFinish(isSuccess: Boolean) { seen += "accessories $isSuccess" }
                override fun onSyncActionSetsStart() {}
                override fun onSyncActionSetsFinish(isSuccess: Boolean) { seen += "actionSets $isSuccess" }
                override fun syncFinished(isSuccess: Boolean) { finished[0] = isSuccess }
            })
            HomeSyncV2.getInstance(app).homesync(true)
            // homesync(true) only asks for a sync; TestLight.runHomeSync is then called to drive
            // it.
            TestLight.runHomeSync()
            assertEquals(true, await("the sync's end") { finished[0] })
        }
        sync()
        assertTrue(seen.containsAll(listOf("homes true", "rooms true", "accessories true", "actionSets true")))
        // single() requires exactly one synced account entry on the server; records() unwraps the
        // record of each entry of a kind.
        val synced = cloud().getAsJsonObject("homesync").entrySet().single().value.asJsonObject
        fun records(kind: String) = synced.getAsJsonObject(kind).entrySet().map { it.value.asJsonObject.getAsJsonObject("record") }
        val cloudHome = records("home").single()
        assertEquals("Cottage", cloudHome["name"].asString)
        // The room points at its home by the home's cloudID. The next checks show the same cloudID
        // written back to the local home and used by the action set.
        assertEquals(cloudHome["cloudID"].asString, records("room").single()["homeID"].asString)
        // A device id joins serial and instance id with a colon: S123 and 1 give S123:1.
        assertEquals("S123:1", records("device").single()["deviceID"].asString)
        assertEquals(cloudHome["cloudID"].asString, Realm.getDefaultInstance().use { it.where(Home::class.java).findFirst()!!.cloudID })
        assertEquals(listOf("Reading", cloudHome["cloudID"].asString), records("actionSet").single().let { listOf(it["name"].asString, it["homeID"].asString) })
        // The thread network's extPanId bytes are stored in the cloud as a hex string.
        assertEquals(me.jalnerel.jalnerel.homekitclient.crypto.Helpers.bytesToHexString(thread.extPanId), records("threadNetwork").single()["extPanId"].asString)

        // a new phone: nothing stored but the account; the sync brings the home, room and device back
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(Accessory::class.java); r.delete(Room::class.java); r.delete(Home::class.java)
            r.delete(ActionSet::class.java); r.delete(ThreadNetwork::class.java) } }
        // The home-sync preferences are cleared together with the synced objects, leaving only the
        // account stored, as on a new phone.
        SharedPreferenceHelpers.cleanUpHomeSyncSharedPrefs(app)
        sync()
        Realm.getDefaultInstance().use { r ->
            assertEquals("Cottage", r.where(Home::class.java).findFirst()!!.name)
            // Only a room not marked deleted is checked.
            assertEquals("Study", r.where(Room::class.java).equalTo("deleted", false).findFirst()!!.name)
            // The restored accessory carries the cloudID of the device record.
            assertEquals(records("device").single()["cloudID"].asString, r.where(Accessory::class.java).findFirst()!!.cloudID)
            assertEquals("Cottage", r.where(ActionSet::class.java).equalTo("name", "Reading").findFirst()!!.home!!.name)
            // contentEquals compares the byte arrays by value, not by identity.
            assertTrue(thread.extPanId.contentEquals(r.where(ThreadNetwork::class.java).findFirst()!!.extPanId))
        }
    }

    /** A sync asked for while one runs (the cloud sync screen opened during the auto sync): the running sync still reports its end. */
    @Test
    fun aSyncAskedForWhileOneRunsLeavesTheRunningOneToFinish() {
        signUp()
        JalnerelApplication.activityForeground()
        var finished: Boolean? = null
        val homeSync = HomeSyncV2.getInstance(app)
        // The first sync is asked for before the listener is set, and a second one is asked for
        // while it is pending.
        homeSync.homesync(true)
        homeSync.setListener(object : HomeSyncV2.HomeSyncV2Listener {
            override fun onSyncRoomsFinish(isSuccess: Boolean) {}
            override fun onSyncRoomsStart() {}
            override fun onSyncHomesStart() {}
            override fun onSyncHomesFinish(isSuccess: Boolean) {}
            override fun onSyncAccessoriesStart() {}
            override fun onSyncAccessoriesFinish(isSuccess: Boolean) {}
            override fun onSyncActionSetsStart() {}
            override fun onSyncActionSetsFinish(isSuccess: Boolean) {}
            override fun syncFinished(isSuccess: Boolean) { finished = isSuccess }
        })
        homeSync.homesync(true)
        // Reset after both requests, so only a syncFinished reported while runHomeSync drives the
        // sync counts, and it must be true.
        finished = null
        TestLight.runHomeSync()
        assertEquals(true, await("the running sync's end") { finished })
    }

    @Test
    fun community() {
        signUp()
        CloudServer.feed("effect", """{"effect_name":"Northern Lights","effect_type":"color","tags":["calm"],"featured":true,
            "payload":{"animName":"Northern Lights","animType":"random","palette":[{"hue":120,"saturation":100,"brightness":100}]}}""")
        val effects = EffectRequest()
        val found = suspended { effects.getEffects(1, EffectRequest.EffectSort.TOP, EffectRequest.EffectFilter.NONE, Effect.EffectType.COLOR,
            "northern", emptyList(), isTablet = false)!! }
        // The search text northern matches the fed effect by its name.
        assertEquals("Northern Lights", found.single()["effect_name"].asString)
        val featured = suspended { effects.getFeaturedItems(1, EffectRequest.EffectSort.NONE, EffectRequest.EffectFilter.NONE,
            EffectRequest.TypeFilter.SCENES, Effect.EffectType.COLOR, isTablet = false)!! }
        // The featured item's JSON builds the Effect whose animation is fetched. Saving that
        // animation raises its server download count to 1.
        val effect = Effect(featured.single())
        val animation = answer<Animation> { effects.getAnimation(effect, it) }!!
        assertEquals("Northern Lights", animation.name)
        answer<Void> { effects.saveAnimation(effect.uuid!!, it) }
        assertEquals(1, cloud().getAsJsonArray("effects")[0].asJsonObject["downloads"].asInt)
    }

    @Test
    fun provisioningFirmwareAndGeotime() {
        signUp()
        val provision = GlobalContext.get().get<ProvisionRepository>()
        val challenge = suspended { provision.createChallenge(listOf("e1")) }
        // The challenge returned for e1 equals the one the server stored for it.
        assertEquals(cloud().getAsJsonObject("challenges").getAsJsonObject("e1")["challenge"].asString, challenge["e1"])
        val bulb = Accessory().also { it.unpairedModel = Accessory.A19_MODEL_NO; it.accessoryPairingId = "E1"; it.provisionAuthToken = "t0k" }
        // Forwarding the bulb's response for gateway S123 registers e1 with the bulb's auth token.
        assertEquals(listOf("e1"), suspended { provision.forwardChallengeResponse(listOf("S123"), mapOf(bulb to "abcd")) })
        val record = cloud().getAsJsonObject("provisioned").getAsJsonObject("e1")
        assertEquals("t0k", record["auth_token"].asString)
        assertEquals("S123", record.getAsJsonArray("gateways")[0].asString)
        assertEquals(listOf("e1"), suspended { provision.addProvisionedEssentialsToGateway("S999", listOf("e1")) })
        // Adding gateway S999 appends to the record's gateways in order.
        assertEquals(listOf("S123", "S999"), cloud().getAsJsonObject("provisioned").getAsJsonObject("e1").getAsJsonArray("gateways").map { it.asString })
        assertEquals(listOf("e1"), suspended { provision.removeProvisionedEssentials(listOf("S123", "S999"), listOf("e1")) })
        // Removing both gateways deletes e1's record entirely, leaving the provisioned map empty.
        assertEquals(0, cloud().getAsJsonObject("provisioned").size())

        CloudServer.feed("firmware", """{"model":"NL42","version":"1.2.0","files":{"fw":"AAECAwQ="}}""")
        // The panel gains a service with three characteristics that have no values yet;
        // updateFirmwareUpdateCharacteristics fills them from the reply.
        store(panel().also {
            it.services!!.add(service("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", chr("A18E1905-CFA1-4D37-A10F-0071CEEEEEBD"),
                chr("A18E1904-CFA1-4D37-A10F-0071CEEEEEBD"), chr("DE9F423B-3071-46E4-9850-5CF98668CFB7")))
        })
        // A connection stub that reports itself connected over Bluetooth with the stored panel's
        // pairing id AA:BB; its connect and disconnect do nothing.
        val request = FirmwareUpdateRequest(object : LightTalkConnection(null) {
            override fun getConnectionType() = AccessoryConnection.ConnectionType.BluetoothConnection
            override fun connect() {}
            override fun disconnect(reason: String?, metric: String?) {}
            override fun accessoryPairingId() = "AA:BB"
            override fun isConnecting() = false
            override fun isConnected() = true
            override fun isDisconnected() = false
        })
        val body: FirmwareUpdateRequestBody = request.buildFirmwareUpdateRequestBody()!!
        // blockingGet waits for the fetch on the test thread.
        val reply = request.firmwareUpdateCalls.fetchFirmwareUpdate(body).blockingGet().body()!!
        assertEquals("1.2.0", reply.newFirmwareVersion)
        request.updateFirmwareUpdateCharacteristics(reply, request.firmwareUpdateCalls)
        val updated = stored()!!
        assertEquals("1.2.0", updated.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD")!!.stringValue)
        assertEquals(true, updated.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD")!!.booleanValue)
        assertEquals(5L, updated.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "DE9F423B-3071-46E4-9850-5CF98668CFB7")!!.longValue)
        // The request body as the server logged it: model NL42, firmware 1.0.0, hardware 2 and
        // serial S123, all taken from the panel's characteristics.
        val sent = cloud().getAsJsonArray("requests").map { it.asJsonObject }.first { it["path"].asString == "/smartdownload" }["body"].asJsonObject
        assertEquals(listOf("NL42", "1.0.0", "2", "S123"), listOf("model", "firmware", "hardware", "serial").map { sent[it].asString })

        CloudServer.feed("config", """{"country":"DE"}""")
        // The country from the fed config comes back as the geo-time answer's country code.
        assertEquals("DE", suspended { GlobalContext.get().get<GeoLocationRepository>().getGeoTimeApiCall() }.countryCode)
    }

    @Test
    fun push() {
        // Channels are created first, so the channel the notification uses exists when
        // getNotificationChannel is checked.
        JalnerelFirebaseMessagingService.createChannels(app)
        val service = Robolectric.buildService(JalnerelFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "New motions"); putString("gcm.n.body", "Try them")
            putString("gcm.n.click_action", JalnerelFirebaseMessagingService.ACTION_DISCOVER)
        }))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() requires exactly one shown notification.
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals(JalnerelFirebaseMessagingService.getChannelId(JalnerelFirebaseMessagingService.ACTION_DISCOVER, app), shown.channelId)
        assertTrue(manager.getNotificationChannel(shown.channelId) != null)
        assertEquals("New motions", shown.extras.getString("android.title"))
        // The PendingIntent's saved intent shows it opens MainActivity with the discover action.
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertEquals(JalnerelFirebaseMessagingService.ACTION_DISCOVER, opens.action)
    }

    @Test
    fun emailPasswordAndLogOutWhenTheCloudRefusesTheAccount() {
        val user = signUp()
        answer<Void> { net.updateEmail("ada@engine.org", it) }
        // The new address is stored in the server's account record under the user's id.
        assertEquals("ada@engine.org", cloud().getAsJsonObject("accounts").get(user.id).asJsonObject["email"].asString)
        // A wrong old password comes back as a RetrofitError with status 401. runCatching keeps
        // answer's rethrow from ending the test so the status can be read.
        val refused = runCatching { answer<User> { net.resetPassword("wrong", "pw2", it) } }.exceptionOrNull() as RetrofitError
        assertEquals(401, refused.response.status)
        answer<User> { net.resetPassword("pw1", "pw2", it) }
        answer<User> { net.logIn("ada@engine.org", "pw2", it) }

        // the cloud forgets the account: the sync's 401, then the refused refresh, log the user out
        CloudServer.reset()
        JalnerelApplication.activityForeground()
        HomeSyncV2.getInstance(app).homesync(true)
        TestLight.runHomeSync()
        // The as? cast returns null for any other kind of dialog, so the wait goes on until an
        // AppCompat AlertDialog is shown.
        val dialog = await("the logged-out dialog") { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals(app.getString(me.jalnerel.jalnerel.R.string.youHaveBeenLoggedOut), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // takeIf turns false into null, so the wait continues until no User rows remain.
        await("the user's removal") { Realm.getDefaultInstance().use { r -> (r.where(User::class.java).count() == 0L).takeIf { it } } }
        assertNull(User.currentUser)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button starts LoginActivity, recorded on the application's shadow.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun playlistsTagsAndPlugins() {
        CloudServer.feed("playlist", """{"playlist_name":"Evening","description":"wind down","tags":["calm"],"hasColor":true,
            "effects":[{"animName":"Dusk","animType":"static","palette":[],"duration":30},{"animName":"Night","animType":"static","palette":[],"duration":60}]}""")
        val effects = EffectRequest()
        val found = suspended { effects.getPlaylist(1, EffectRequest.EffectSort.TOP, EffectRequest.EffectFilter.NONE, Effect.EffectType.COLOR,
            "evening", isTablet = false)!! }
        assertEquals("Evening", found.single()["playlist_name"].asString)
        // The uuid is read from the search result; the fed playlist JSON has none, so the server
        // assigns it.
        val playlist = answer<Playlist> { effects.getPlaylistDetail(found.single()["uuid"].asString, it) }!!
        assertEquals(listOf("Dusk", "Night"), playlist.animations!!.map { it.name })
        // Durations follow the effects' order: 30 for Dusk, 60 for Night.
        assertEquals(listOf(30, 60), playlist.durationList!!.toList())

        CloudServer.feed("tags", """{"category":"mood","tags":["calm","party"],"translations":{"de":["ruhig","Feier"]}}""")
        val mood = answer<List<TagCategory>> { effects.getTags("de", it) }!!.single()
        // Asking with de gives the localized names, in the same order as the base tags.
        assertEquals(listOf("ruhig", "Feier"), mood.localizedTags!!.map { it.name })
        assertEquals(listOf("calm", "party"), mood.tags!!.map { it.name })

        CloudServer.feed("effect", """{"effect_name":"Fireflies","effect_type":"plugin","models":["NL42"],"min_firmware":"1.5.0",
            "payload":{"animName":"Fireflies","animType":"plugin","pluginUuid":"p-1","pluginType":"color"}}""")
        // Plugin motions are filtered by model and firmware. 2.0.0 meets the fed minimum 1.5.0 and
        // returns p-1; 1.0.0 is below it, so the next call returns nothing.
        assertEquals("p-1", answer<List<MotionsResponse>> { net.call().getMoreMotions("NL42", "2.0.0", it) }!!.single().plugin_uuid)
        assertTrue(answer<List<MotionsResponse>> { net.call().getMoreMotions("NL42", "1.0.0", it) }!!.isEmpty())
    }

    @Test
    fun gatewaysEeroRemoteFirmwareAndReliability() {
        signUp()
        // a remote's firmware: both files of the newer release are downloaded and the remote is marked
        CloudServer.feed("firmware", """{"model":"NL26","version":"3.1.0","files":{"app":"AQID","stack":"BAU="}}""")
        // The remote is at 3.0.0 while the fed release is 3.1.0, so an update is available.
        store(Remote().also { it.uuid = "1234"; it.modelName = "NL26"; it.serialNumber = "R1"; it.firmwareVersion = "3.0.0"; it.hardwareVersion = "1" })
        val remote = Realm.getDefaultInstance().use { it.copyFromRealm(it.where(Remote::class.java).equalTo("uuid", "1234").findFirst()!!) }
        var files: Map<String, String>? = null
        val request = RemoteRequest() // its downloads hold it weakly (DownloadTask): kept here until they end
        // each app start before this one in the test JVM left the Facebook SDK's install task waiting for a bind that no
        // service answers here, and they hold all of AsyncTask's threads: the downloads (AsyncTasks) get threads of their own
        android.os.AsyncTask.setDefaultExecutor(java.util.concurrent.Executors.newCachedThreadPool())
        // The last argument is the folder the downloaded files are written to.
        request.checkIfUpdateIsAvailableForRemote(remote, false, object : Callback<Map<String, String>> {
            override fun success(t: Map<String, String>?, response: Response?) { files = t }
            override fun failure(error: RetrofitError?) { throw AssertionError("no firmware") }
        }, app.filesDir.path)
        val got = await("the remote's firmware files") { files }
        java.lang.ref.Reference.reachabilityFence(request)
        // Each returned file path holds the fed release file's contents as the bytes checked here.
        assertEquals(listOf(1, 2, 3), File(got["APP_FILE_NAME"]!!).readBytes().map { it.toInt() })
        assertEquals(listOf(4, 5), File(got["STACK_FILE_NAME"]!!).readBytes().map { it.toInt() })
        // The remote is marked apart from the callback, so the new version is awaited as well.
        await("the remote marked") { Realm.getDefaultInstance().use { it.where(Remote::class.java).findFirst()!!.availableFirmwareVersion } }

        JalnerelApplication.mLoggingInstance.sendParseEvent(hashMapOf("serial number" to "S123", "tries" to 2), "Nano Pad", "tap done")
        val logged = await("the reliability event") { cloud().getAsJsonArray("reliability")?.firstOrNull()?.asJsonObject }.getAsJsonObject("data")
        // The event key is built from category and action, Nano Pad and tap done giving
        // NANO_PAD_tap_done. The map's spaced key serial number arrives as serial_number.
        assertEquals(listOf("NANO_PAD_tap_done", "S123", 2), listOf(logged["key"].asString, logged["serial_number"].asString, logged["tries"].asInt))
    }

    @Test
    fun topicSubscription() {
        com.google.firebase.FirebaseApp.initializeApp(app) // as the SDK's FirebaseInitProvider does before the app starts
        me.jalnerel.jalnerel.notification.NotificationHelpers.refreshTopicSubscription(app)
        // The pending topic operations are read from these shared preferences of the Firebase
        // app's context.
        val topics = com.google.firebase.FirebaseApp.getInstance().applicationContext.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        val queue = await("the topic operations") { topics.getString("topic_operation_queue", null)?.takeIf { it.contains("feature_en") } }
        // Each of the three topics must be queued, each prefixed with S!.
        assertTrue(queue, listOf("firmware_en", "discover_en", "feature_en").all { queue.contains("S!$it") })
    }
}
