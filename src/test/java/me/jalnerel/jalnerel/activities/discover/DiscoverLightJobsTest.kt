package me.jalnerel.jalnerel.activities.discover

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.utilities.DiscoverPreviewController
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Base64

/** A community scene on a light paired to the stand-in device: previewed from the search list, downloaded from its detail. */
@RunWith(RobolectricTestRunner::class)
class DiscoverLightJobsTest {
    companion object {
        /**
         * The cloud server is started once for the whole class, and JvmStatic lets JUnit call this
         * as a static method; each test then only resets it in setUp.
         */
        @BeforeClass @JvmStatic fun cloud() { CloudServer.start() }
    }

    /**
     * This is set in setUp and handed to TestLight.tearDown. If setUp throws before the
     * assignment, tearDown fails on the uninitialized lateinit.
     */
    private lateinit var hub: HubConnectionService

    @Before fun setUp() {
        CloudServer.reset()
        StandInDevice.start()
        StandInDevice.removePairings()
        hub = TestLight.phone()
    }

    @After fun tearDown() {
        // This empties the preview accessory list that the selector fills, so the next test again
        // taps the scene with no preview device. A newly built activity is passed only because the
        // call takes one.
        DiscoverPreviewController.setAccessoryUUIDS(listOf(), Robolectric.buildActivity(DiscoverSearchActivity::class.java).get())
        TestLight.tearDown(hub)
    }

    private fun await(what: String, done: () -> Boolean) = TestLight.await(what, done = done)
    /**
     * Returns the first TextView whose whole text equals the given text, or null. isShown also
     * rules out views hidden by an ancestor.
     */
    private fun shown(root: View, text: String) = TestLight.views(root).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
    /**
     * Climbs the parents up to the view whose direct parent is a RecyclerView, which is the list
     * item that takes the click. For a view outside any RecyclerView, the climb reaches the root
     * and the cast throws.
     */
    private fun row(v: View): View = if (v.parent is androidx.recyclerview.widget.RecyclerView) v else row(v.parent as View)
    private fun scenesOnTheLight() = String(Base64.getDecoder().decode(StandInDevice.value("A18E6905-CFA1-4D37-A10F-0071CEEEEEBD") as String))

    @Test
    fun aCommunitySceneIsPreviewedOnTheLightAndDownloadedToIt() {
        // Ember is both the label looked for in the list and the quoted name awaited on the light
        // at the end.
        CloudServer.feed("effect", """{"effect_name":"Ember","effect_type":"color","tags":["warm"],"creator":{"display_name":"linus"},
            "payload":{"animName":"Ember","animType":"flow","colorType":"HSB","palette":[{"hue":10,"saturation":100,"brightness":100}]}}""")
        val light = TestLight.pair(hub)
        val search = Robolectric.buildActivity(DiscoverSearchActivity::class.java).setup().get()
        var ember: View? = null
        // ember is assigned inside the lambda, so the found view leaves the wait with it.
        await("the scene listed") { ember = shown(search.window.decorView, "Ember"); ember != null }

        // the scene tapped with no preview device: the device selector; the light chosen and the selector left
        row(ember!!).performClick()
        await("the selector") { search.supportFragmentManager.fragments.any { it is DialogFragment } }
        // single() fails if more than one DialogFragment is open.
        val selector = search.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        await("the light in the selector") { shown(selector.requireView(), light.name!!) != null }
        row(shown(selector.requireView(), light.name!!)!!).performClick()
        selector.dismiss()
        await("the preview on the light") { "display" in StandInDevice.commands }

        // the detail's row of the light downloads the scene to it
        search.findViewById<ViewGroup>(R.id.recyclerView).let { row(shown(it, "Ember")!!) }.findViewById<View>(R.id.downloadIconImageView).performClick()
        var opened: Intent? = null
        // nextStartedActivity removes the intent as it returns it, so the intent is kept in opened
        // while the poll runs.
        await("the detail started") { opened = org.robolectric.Shadows.shadowOf(search).nextStartedActivity; opened != null }
        val detail = Robolectric.buildActivity(DiscoverSceneDetailActivity::class.java, opened).setup().get()
        await("the light's row") { shown(detail.window.decorView, light.name!!) != null }
        row(shown(detail.window.decorView, light.name!!)!!).performClick()
        await("the scene on the light") { "\"Ember\"" in scenesOnTheLight() }
    }
}
