/*
 * Opens the Canvas and A19 assembly guides under Robolectric, with the hub service installed. It
 * jumps their pagers straight to the relevant steps and checks where the buttons lead. For the
 * Canvas guide, the frame choice leads to the frame step and the QR pairing option to an
 * AccessoryAutoSetupActivity request. For the bulbs, only the QR and manual pairing options show.
 * The service is installed before each test; after it, the service is unbound and destroyed and
 * Koin is stopped.
 */
package me.jalnerel.jalnerel.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.pairing.AccessoryAutoSetupActivity
import me.jalnerel.jalnerel.dialogfragments.PreSetupFragment
import me.jalnerel.jalnerel.fragments.CanvasAssemblyFragment
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.models.Accessory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Assembly guides (as the product card starts them) to their pairing options. */
@RunWith(RobolectricTestRunner::class)
class AssemblyGuidesJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in setUp and shut down in tearDown.
     */
    private lateinit var service: HubConnectionService

    @Before
    fun setUp() { service = HostServices.install(app) }

    @After
    fun tearDown() {
        service.onUnbind(Intent()); service.onDestroy()
        stopKoin()
    }

    /**
     * Advances the main looper 300 ms so that page changes, clicks and fragment transactions run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    @Test
    fun theCanvasGuideFollowsTheChosenMountingToItsPairingOptions() {
        val guide = Robolectric.buildActivity(CanvasAssemblyActivity::class.java, Intent(app, CanvasAssemblyActivity::class.java)).setup().get()
        val pager = guide.findViewById<ViewPager>(R.id.viewPagerCanvas)
        // Setting currentItem skips the earlier steps, since only the mounting choice matters
        // here.
        pager.currentItem = CanvasAssemblyActivity.MOUNTING_SOLUTION_STEP; idle()
        guide.findViewById<View>(R.id.frameButton).performClick(); idle()
        // the next step describes the frame
        assertEquals(CanvasAssemblyActivity.MOUNTING_SOLUTION_STEP + 1, pager.currentItem)
        // The step fragment is matched by its INSTRUCTION_STEP_TAG argument, because the pager
        // also keeps neighbouring pages' fragments.
        val step = guide.supportFragmentManager.fragments.filterIsInstance<CanvasAssemblyFragment>()
            .first { it.requireArguments().getInt("INSTRUCTION_STEP_TAG") == pager.currentItem }
        assertEquals(guide.getString(R.string.canvasAssemblyStep5TitleFrame), step.requireView().findViewById<TextView>(R.id.titleText).text.toString())

        // The last page holds the pair button.
        pager.currentItem = CanvasAssemblyActivity.NUMBER_OF_STEPS - 1; idle()
        guide.findViewById<View>(R.id.pairButton).performClick(); idle()
        // The pairing options fragment is tagged with the CANVAS type's name.
        val options = guide.supportFragmentManager.findFragmentByTag(Accessory.TYPE.CANVAS.name) as PreSetupFragment
        // Option one must start QR pairing for a result, typed as CANVAS.
        options.requireView().findViewById<View>(R.id.canvas_pairing_option_one_group).performClick()
        val pairing = shadowOf(guide).nextStartedActivityForResult.intent
        assertEquals(AccessoryAutoSetupActivity::class.java.name, pairing.component!!.className)
        assertEquals("qr", pairing.getStringExtra(AccessoryAutoSetupActivity.PAIRING_TYPE))
        assertEquals(Accessory.TYPE.CANVAS, pairing.getSerializableExtra(AccessoryAutoSetupActivity.ACCESSORY_TYPE))
    }

    @Test
    fun theBulbsGuideOffersTheQrCodeAndManualPairingOnly() {
        val guide = Robolectric.buildActivity(A19AssemblyActivity::class.java, Intent(app, A19AssemblyActivity::class.java)).setup().get()
        guide.findViewById<ViewPager>(R.id.viewPagerA19).currentItem = A19AssemblyActivity.PAIR_BULB; idle()
        guide.findViewById<View>(R.id.bStartPairing).performClick(); idle()
        // single() requires exactly one options fragment.
        val options = guide.supportFragmentManager.fragments.filterIsInstance<PreSetupFragment>().single().requireView()
        // A group's label is its first TextView child.
        fun label(id: Int) = options.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) }.filterIsInstance<TextView>().first().text.toString() }
        assertEquals(guide.getString(R.string.pairWithQrCode), label(R.id.canvas_pairing_option_one_group))
        // Option two is hidden for bulbs, leaving QR code and manual pairing.
        assertEquals(View.GONE, options.findViewById<View>(R.id.canvas_pairing_option_two_group).visibility)
        assertEquals(guide.getString(R.string.pairManually), label(R.id.canvas_pairing_option_three_group))
    }
}
