package me.jalnerel.jalnerel.activities.discover

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.AccountScreensJobsTest.Companion.await
import me.jalnerel.jalnerel.activities.AccountScreensJobsTest.Companion.cloudState
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.host.cloud.CloudServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The community screens against the stand-in cloud, with the app's own Application. */
@RunWith(RobolectricTestRunner::class)
class DiscoverJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun cloud() { CloudServer.start() }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        CloudServer.reset()
        FeatureSplits.install(app)
        HostServices.install(app)
    }

    @After fun tearDown() = stopKoin()

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun searchByText() {
        CloudServer.feed("effect", """{"effect_name":"Northern Lights","effect_type":"color","tags":["calm"],"creator":{"display_name":"grace"},
            "payload":{"animName":"Northern Lights","animType":"random","palette":[{"hue":120,"saturation":100,"brightness":100}]}}""")
        CloudServer.feed("effect", """{"effect_name":"Ember","effect_type":"color","tags":["warm"],"creator":{"display_name":"linus"},
            "payload":{"animName":"Ember","animType":"flow","palette":[{"hue":10,"saturation":100,"brightness":100}]}}""")
        val search = Robolectric.buildActivity(DiscoverSearchActivity::class.java).setup().get()
        val list = search.findViewById<ViewGroup>(R.id.recyclerView)
        await("both scenes") { texts(list).takeIf { it.containsAll(listOf("Northern Lights", "Ember")) } }

        search.findViewById<EditText>(R.id.searchEditText).setText("northern")
        val shown = await("the search's answer") { texts(list).takeIf { "Ember" !in it && "Northern Lights" in it } }
        assertTrue(shown.toString(), "By grace" in shown)
        val sent = cloudState().getAsJsonArray("requests").map { it.asJsonObject }.last { it["path"].asString.endsWith("/effects/search") }
        assertEquals("northern", sent.getAsJsonObject("body")["query"].asString)
    }
}
