package me.jalnerel.jalnerel.activities.pairing

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.CloudSyncActivity
import me.jalnerel.jalnerel.activities.DiscoveryActivity
import me.jalnerel.jalnerel.activities.EssentialsSetupActivity
import me.jalnerel.jalnerel.activities.onboarding.OnboardingActivity
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** After manual pairing, the lights that aren't panels: an Essentials bulb's first setup, a hub (from the cloud sync list) searching for new lights (DiscoveryActivity). */
@RunWith(RobolectricTestRunner::class)
class SetupAfterPairingJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: HubConnectionService

    @Before
    fun setUp() {
        service = TestLight.addDevicePhone()
    }

    @After
    fun tearDown() {
        TestLight.tearDown(service)
        // Every Room is deleted because the first bulb test stores a room named Study, and its
        // name check depends on which rooms exist.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(Room::class.java) } }
    }

    private fun await(what: String, done: () -> Boolean) = TestLight.await(what, done = done)

    /** pairs the stand-in (this model) picked from AddAccessoryActivity's list with its code; the screen the pairing goes on to */
    private fun pair(name: String, model: String, type: Accessory.TYPE?, code: String): Intent {
        // The pairing id ends in the model's last two characters, so each model pairs under its
        // own id. For example, NL14 gives 4A:2B:3C:4D:5E:14.
        StandInDevice.start(name = name, model = model, pairingId = "4A:2B:3C:4D:5E:" + model.takeLast(2))
        StandInDevice.removePairings()
        // When type is null, the intent carries no ACCESSORY_TYPE extra at all.
        val intent = Intent(app, AddAccessoryActivity::class.java).apply { type?.let { putExtra(AddAccessoryActivity.ACCESSORY_TYPE, it) } }
        val activity = Robolectric.buildActivity(AddAccessoryActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.auroraRecyclerView)
        var row: View? = null
        await("the light listed") {
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.hubNameLabel).text.startsWith(name) }
            row != null
        }
        row!!.performClick()
        // The code is typed right after the click, with no wait for the code page. findViewById
        // must therefore already find the field, or this throws.
        activity.findViewById<EditText>(R.id.hubCodeField).setText(code)
        await("paired") { shadowOf(activity).peekNextStartedActivity() != null }
        // Returns the started intent after checking that it carries the paired uuid, which is the
        // pairing id plus -1. The callers decide which activity to build from it.
        return shadowOf(activity).nextStartedActivity.also { assertEquals(StandInDevice.pairingId + "-1", it.getStringExtra("ACCESSORY_UUID_TAG")) }
    }

    @Test
    fun aBulbIsNamedWithANameOfItsOwnThenGoesToARoom() {
        // Study is stored before pairing so that the name field can be tried against an existing
        // room's name.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(Room().also { it.uuid = "room-1"; it.name = "Study" }) } }
        val next = pair("Bulb 5E3F", Accessory.A19_MODEL_NO, Accessory.TYPE.A19, "1112-2333")
        assertEquals(EssentialsSetupActivity::class.java.name, next.component!!.className)
        val setup = Robolectric.buildActivity(EssentialsSetupActivity::class.java, next).setup().get()
        // Posted main-looper work runs for 300 ms, so the field holds the advertised name before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val name = setup.findViewById<EditText>(R.id.deviceNameEditText)
        assertTrue(name.text.startsWith("Bulb 5E3F"))

        // a room's name (in any case) is taken
        name.setText("study")
        // The check runs as the text changes, because nothing is clicked before the visibility is
        // read. A free name turns the error INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, setup.findViewById<View>(R.id.errorTextView).visibility)
        name.setText("Desk bulb")
        assertEquals(View.INVISIBLE, setup.findViewById<View>(R.id.errorTextView).visibility)
        setup.findViewById<View>(R.id.nextButton).performClick()
        // The room step is a separate activity: OnboardingActivity, which receives the accessory's
        // uuid under assignAccessoryTag.
        val rooms = shadowOf(setup).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, rooms.component!!.className)
        assertEquals(StandInDevice.pairingId + "-1", rooms.getStringExtra("assignAccessoryTag"))
        await("the name stored") { Realm.getDefaultInstance().use { r -> r.where(Accessory::class.java).equalTo("uuid", StandInDevice.pairingId + "-1").findFirst()?.name == "Desk bulb" } }
    }

    @Test
    fun aBulbNamedAfterAnEmptyNameWasRefusedStillGoesToARoom() {
        // The setup is built straight from pair's intent, without checking its class.
        val setup = Robolectric.buildActivity(EssentialsSetupActivity::class.java, pair("Bulb 5E3F", Accessory.A19_MODEL_NO, Accessory.TYPE.A19, "1112-2333")).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val name = setup.findViewById<EditText>(R.id.deviceNameEditText)
        name.setText("")
        setup.findViewById<View>(R.id.nextButton).performClick()
        assertEquals(app.getString(R.string.nameCannotBeEmpty), setup.findViewById<TextView>(R.id.errorTextView).text.toString())
        name.setText("Nightstand")
        setup.findViewById<View>(R.id.nextButton).performClick()
        // The earlier refusal must not block the next click from starting OnboardingActivity.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        await("the name stored") { Realm.getDefaultInstance().use { r -> r.where(Accessory::class.java).equalTo("uuid", StandInDevice.pairingId + "-1").findFirst()?.name == "Nightstand" } }
    }

    @Test
    fun aHubSyncedByAnotherPhoneIsPairedFromTheCloudSyncListThenSearchesForNewLights() {
        // no product card offers a hub: the cloud sync list does, for a hub of the account's home not paired here
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(Accessory().also { a ->
            a.uuid = "S21020A0001:1"; a.cloudDeviceID = "S21020A0001:1"; a.name = "Hub 1A2B"; a.unpairedModel = "NL14"; a.hkId = "4A:2B:3C:4D:5E:14"
            a.setPaired(false); a.home = r.where(Home::class.java).equalTo("uuid", "home-1").findFirst() }) } }
        val sync = Robolectric.buildActivity(CloudSyncActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Only a shown view with this id is clicked, found by searching every view under the decor
        // view.
        TestLight.views(sync.window.decorView).first { it.id == R.id.pairManuallyButton && it.isShown }.performClick()
        val manual = shadowOf(sync).nextStartedActivity
        assertEquals(AddAccessoryActivity::class.java.name, manual.component!!.className)

        // the manual pairing filtered to hubs: the hub is neither a panel nor an Essentials light
        val next = pair("Hub 1A2B", "NL14", manual.getSerializableExtra(AddAccessoryActivity.ACCESSORY_TYPE) as Accessory.TYPE, "111-22-333")
        assertEquals(DiscoveryActivity::class.java.name, next.component!!.className)
        val discovery = Robolectric.buildActivity(DiscoveryActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val hubs = discovery.findViewById<RecyclerView>(R.id.hubDiscoveryRecyclerView)
        // Exactly one row may carry a name label; children without one are not counted.
        assertEquals(1, (0 until hubs.childCount).count { hubs.getChildAt(it).findViewById<View>(R.id.hubDiscoveryNameLabel) != null })
        assertTrue(hubs.getChildAt(0).findViewById<TextView>(R.id.hubDiscoveryNameLabel).text.startsWith("Hub 1A2B"))
        hubs.getChildAt(0).findViewById<View>(R.id.hubDiscoveryDiscoverButton).performClick()
        await("the hub told to search") { StandInDevice.value("A18E2902-CFA1-4D37-A10F-0071CEEEEEBD") == true }
    }

    @Test
    fun aHubWhoseServicesAreNotStoredFetchesThemThenSearches() {
        val next = pair("Hub 1A2B", "NL14", Accessory.TYPE.HUB, "111-22-333")
        // The paired accessory's stored services are emptied inside a transaction before
        // DiscoveryActivity opens. The search click below must still reach the hub.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.where(Accessory::class.java).equalTo("uuid", StandInDevice.pairingId + "-1").findFirst()!!.services!!.clear() } }
        val discovery = Robolectric.buildActivity(DiscoveryActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The first child is taken as the hub's row, with no count check.
        discovery.findViewById<RecyclerView>(R.id.hubDiscoveryRecyclerView).getChildAt(0).findViewById<View>(R.id.hubDiscoveryDiscoverButton).performClick()
        await("the hub told to search") { StandInDevice.value("A18E2902-CFA1-4D37-A10F-0071CEEEEEBD") == true }
    }
}
