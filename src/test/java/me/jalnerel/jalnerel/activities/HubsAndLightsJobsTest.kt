/*
 * Drives HubsAndLightsActivity, opened with the add-device extra, under Robolectric. Each test
 * installs the host services, builds the activity and idles the main looper so the product list
 * fills. It then clicks a row's button and checks which assembly activity is started for result.
 * The service returned by the install is kept in a field so tearDown can release it before Koin is
 * stopped.
 */
package me.jalnerel.jalnerel.activities

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.HostServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Add a device: the product picker of HubsAndLightsActivity (as the dashboard opens it) to a product's assembly guide. */
@RunWith(RobolectricTestRunner::class)
class HubsAndLightsJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Set by each test from HostServices.install. It stays null if a test fails before that, and
     * then tearDown's safe call skips the service.
     */
    private var service: HubConnectionService? = null

    @After
    fun tearDown() {
        // Unbinds with an empty intent and then destroys the service, so a bound service left by
        // one test doesn't carry into the next.
        service?.run { onUnbind(Intent()); onDestroy() }
        // Clears the global Koin context the screens resolved their dependencies from.
        stopKoin()
    }

    @Test
    fun productPickerOpensTheProductsCardAndItsGuide() {
        service = HostServices.install(app)
        val intent = Intent(app, HubsAndLightsActivity::class.java).putExtra(HubsAndLightsActivity.ADD_DEVICE_TAG, true)
        val activity = Robolectric.buildActivity(HubsAndLightsActivity::class.java, intent).setup().get()
        // Advancing 200 ms runs the main-thread work posted during setup, such as the list being
        // bound; without it getChildAt(0) could find no row yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val list = activity.findViewById<RecyclerView>(R.id.productSelectRecyclerView)
        val row = list.getChildAt(0)
        assertEquals("Lines", row.findViewById<TextView>(R.id.productName).text.toString())

        row.findViewById<TextView>(R.id.setupGuideButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The row's setup guide button opens a dialog card, and ShadowDialog returns the most
        // recent one. That card's own setupGuideButton then starts the guide.
        val card = ShadowDialog.getLatestDialog()
        card.findViewById<TextView>(R.id.setupGuideButton).performClick()
        assertEquals(LinesAssemblyActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    /** a product's pair button: the info page's setup guide link shows the pairing options, then the green Setup guide button opens the assembly guide */
    @Test
    fun thePairingCardsSetupGuideButtonOpensTheGuide() {
        service = HostServices.install(app)
        val intent = Intent(app, HubsAndLightsActivity::class.java).putExtra(HubsAndLightsActivity.ADD_DEVICE_TAG, true)
        val activity = Robolectric.buildActivity(HubsAndLightsActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val list = activity.findViewById<RecyclerView>(R.id.productSelectRecyclerView)
        // Row 1 may not be bound until it is scrolled to and the looper idles; otherwise
        // findViewHolderForAdapterPosition returns null and the !! throws.
        list.scrollToPosition(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Elements", row.findViewById<TextView>(R.id.productName).text.toString())

        row.findViewById<TextView>(R.id.pairButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The pair button shows a PreSetupFragment tagged ELEMENTS rather than a plain dialog, so
        // the card is reached through the fragment manager.
        val card = (activity.supportFragmentManager.findFragmentByTag("ELEMENTS") as me.jalnerel.jalnerel.dialogfragments.PreSetupFragment).requireView()
        card.findViewById<TextView>(R.id.setupGuide).performClick()
        val green = card.findViewById<TextView>(R.id.greenButton)
        assertEquals(activity.getString(R.string.setupGuide), green.text.toString())
        green.performClick()
        // Safe calls let a missing start fail this assertion with null instead of throwing.
        assertEquals(ElementsAssemblyActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult?.intent?.component?.className)
    }
}
