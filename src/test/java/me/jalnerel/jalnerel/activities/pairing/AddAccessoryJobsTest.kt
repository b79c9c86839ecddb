package me.jalnerel.jalnerel.activities.pairing

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.AuroraSetupActivity
import me.jalnerel.jalnerel.homekitclient.crypto.HomekitUtils
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.models.Accessory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Manual pairing (AddAccessoryActivity, as PreSetupFragment starts it) against the stand-in light, then its first setup. */
@RunWith(RobolectricTestRunner::class)
class AddAccessoryJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The list row is found by this prefix, and the setup's name field is expected to start with
     * it.
     */
    private val name = "Shapes T315"

    @Before
    fun setUp() {
        // a name and pairing id of its own, apart from other builds' lights on this machine's mDNS
        StandInDevice.start(name = name, pairingId = "4A:2B:3C:4D:5E:15")
        // With the pairings removed, the controllers set asserted after pairing can only hold the
        // id paired here.
        StandInDevice.removePairings()
        service = TestLight.addDevicePhone()
    }

    /**
     * This is declared below setUp but assigned there. If setUp throws first, tearDown fails on
     * the uninitialized lateinit.
     */
    private lateinit var service: HubConnectionService

    @After
    fun tearDown() = TestLight.tearDown(service)

    private fun await(what: String, done: () -> Boolean) = TestLight.await(what, done = done)

    /** pairs the light picked from the list with its code; its first setup, opened as the pairing goes on to it */
    private fun pairAndSetUp(): AuroraSetupActivity {
        val intent = Intent(app, AddAccessoryActivity::class.java).putExtra(AddAccessoryActivity.ACCESSORY_TYPE, Accessory.TYPE.ULP)
        val activity = Robolectric.buildActivity(AddAccessoryActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.auroraRecyclerView)
        var row: View? = null
        await("the light listed") {
            // Only the children the RecyclerView has laid out are searched. startsWith lets the
            // label carry more text after the name.
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.hubNameLabel).text.startsWith(name) }
            row != null
        }
        row!!.performClick()
        await("the code page") { activity.findViewById<View>(R.id.pairingCodeLayout).isShown }
        // No button is pressed after this. Setting the text is the last action before the wait for
        // pairing.
        activity.findViewById<EditText>(R.id.hubCodeField).setText("1112-2333")

        // peek leaves the started intent queued, so nextStartedActivity below still returns it.
        await("paired, on to the light's setup") { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(AuroraSetupActivity::class.java.name, next.component!!.className)
        // The accessory uuid is the pairing id with -1 appended, for example 4A:2B:3C:4D:5E:15-1.
        assertEquals(StandInDevice.pairingId + "-1", next.getStringExtra("ACCESSORY_UUID_TAG"))
        assertEquals(setOf(HomekitUtils.getDeviceId(app)), StandInDevice.controllers)

        // The setup screen is built from the very intent that was started. The main looper is then
        // run for 500 ms so the screen's posted work is done before its views are read.
        return Robolectric.buildActivity(AuroraSetupActivity::class.java, next).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
    }

    @Test
    fun pairsTheLightPickedFromTheListWithItsSetupCode() {
        // the first setup names the paired light with the name it advertises (side by side builds add their address)
        assertTrue(pairAndSetUp().findViewById<EditText>(R.id.deviceNameEditText).text.startsWith(name))
    }

    @Test
    fun aNameTypedAfterAnEmptyOneWasRefusedIsSavedAndTheLayoutStepFollows() {
        val setup = pairAndSetUp()
        val nameField = setup.findViewById<EditText>(R.id.deviceNameEditText)
        nameField.setText("")
        setup.findViewById<View>(R.id.nextButton).performClick()
        // An empty name must put nameCannotBeEmpty in the error view. Only the named retry moves
        // on to the configureYourDevice title.
        assertEquals(app.getString(R.string.nameCannotBeEmpty), setup.findViewById<TextView>(R.id.errorTextView).text.toString())
        nameField.setText("Reading Nook")
        setup.findViewById<View>(R.id.nextButton).performClick()
        assertEquals(app.getString(R.string.configureYourDevice), setup.findViewById<TextView>(R.id.titleText).text.toString())
        // Each poll opens Realm and closes it through use. findFirst returns null until the
        // accessory row exists, which keeps the wait going.
        await("the name stored") { Realm.getDefaultInstance().use { r -> r.where(Accessory::class.java).equalTo("uuid", StandInDevice.pairingId + "-1").findFirst()?.name == "Reading Nook" } }
    }

    @Test
    fun nextAfterTheRoomStepShowsTheCompletionAndDoneEndsTheSetup() {
        val setup = pairAndSetUp()
        val next = setup.findViewById<TextView>(R.id.nextButton)
        // name, layout, home and room
        repeat(3) { next.performClick() }
        // After three clicks the activity is still open and the button reads Done; the fourth
        // click finishes it.
        assertFalse(setup.isFinishing)
        assertEquals(app.getString(R.string.done), next.text.toString())
        next.performClick()
        assertTrue(setup.isFinishing)
    }
}
