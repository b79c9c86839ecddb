package me.jalnerel.jalnerel.activities.discover

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.activities.ReportSceneActivity
import me.jalnerel.jalnerel.activities.AccountScreensJobsTest.Companion.await
import me.jalnerel.jalnerel.activities.AccountScreensJobsTest.Companion.cloudState
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.host.cloud.CloudServer
import io.realm.Realm
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.User
import org.json.JSONObject
import org.junit.After
import org.robolectric.Shadows.shadowOf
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
        /**
         * Starts once for the whole class; setUp resets its state before each test.
         */
        @BeforeClass @JvmStatic fun cloud() { CloudServer.start() }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        CloudServer.reset()
        // Installed on the Application before each test; tearDown stops Koin after it.
        FeatureSplits.install(app)
        HostServices.install(app)
    }

    @After fun tearDown() = stopKoin()

    /**
     * Collects text depth-first from leaf views only. A ViewGroup adds no text of its own, and
     * leaves that aren't TextViews add nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /** Signed up (an upload needs an account), [mine] stored: the upload screen of it. */
    private fun uploadScreen(mine: Animation): UploadAnimationActivity {
        // The user signs up first so the scene can be uploaded. The scene is written before the
        // screen opens, because the screen looks it up by the uuid extra.
        TestLight.signUp()
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(mine) } }
        return Robolectric.buildActivity(UploadAnimationActivity::class.java, Intent(app, UploadAnimationActivity::class.java)
            .putExtra("ANIMATION_UUID_TAG", mine.uuid)).setup().get()
    }

    /** [button] of [from] opens AddTagsActivity (its header [header]); [tag], one of the cloud's, is chosen and handed back. */
    private fun chooseTag(from: android.app.Activity, button: Int, header: Int, tag: String) {
        from.findViewById<View>(button).performClick()
        // Takes the intent the button started for a result, so the tags screen can be built from
        // it and its result delivered back.
        val opened = shadowOf(from).nextStartedActivityForResult
        val tags = Robolectric.buildActivity(AddTagsActivity::class.java, opened.intent).setup().get()
        assertEquals(app.getString(header), tags.findViewById<TextView>(R.id.headerTextView).text.toString())
        // Once the cloud's tags load, await returns the first TextView whose text is exactly the
        // tag, and that view is clicked.
        await("the cloud's tags") { TestLight.views(tags.window.decorView).firstOrNull { it is TextView && it.text.toString() == tag } }.performClick()
        shadowOf(tags).clickMenuItem(R.id.action_done)
        // Robolectric doesn't pass results between activities built separately, so the caller
        // receives the tags screen's result code and intent here.
        shadowOf(from).receiveResult(opened.intent, shadowOf(tags).resultCode, shadowOf(tags).resultIntent)
    }

    @Test
    fun anEmptyReportShowsItsError() {
        val report = Robolectric.buildActivity(ReportSceneActivity::class.java).setup().get()
        // Sends the report with nothing typed.
        shadowOf(report).clickMenuItem(R.id.send)
        val error = report.findViewById<TextView>(R.id.errorTextView)
        assertTrue(error.isShown)
        assertEquals(app.getString(R.string.reportCannotBeEmpty), error.text.toString())
    }

    @Test
    fun searchByText() {
        CloudServer.feed("effect", """{"effect_name":"Northern Lights","effect_type":"color","tags":["calm"],"creator":{"display_name":"grace"},
            "payload":{"animName":"Northern Lights","animType":"random","palette":[{"hue":120,"saturation":100,"brightness":100}]}}""")
        CloudServer.feed("effect", """{"effect_name":"Ember","effect_type":"color","tags":["warm"],"creator":{"display_name":"linus"},
            "payload":{"animName":"Ember","animType":"flow","palette":[{"hue":10,"saturation":100,"brightness":100}]}}""")
        val search = Robolectric.buildActivity(DiscoverSearchActivity::class.java).setup().get()
        val list = search.findViewById<ViewGroup>(R.id.recyclerView)
        // Both fed effects are listed before the search is typed, so Ember's dropping out below
        // comes from the search.
        await("both scenes") { texts(list).takeIf { it.containsAll(listOf("Northern Lights", "Ember")) } }

        // Lowercase text that should still match Northern Lights.
        search.findViewById<EditText>(R.id.searchEditText).setText("northern")
        val shown = await("the search's answer") { texts(list).takeIf { "Ember" !in it && "Northern Lights" in it } }
        // The row shown carries its creator's display name after By.
        assertTrue(shown.toString(), "By grace" in shown)
        // The last request to the search path must carry the typed text as its query.
        val sent = cloudState().getAsJsonArray("requests").map { it.asJsonObject }.last { it["path"].asString.endsWith("/effects/search") }
        assertEquals("northern", sent.getAsJsonObject("body")["query"].asString)
    }

    /** Sharing one's own scene: the upload screen's rule for the description, then the upload. */
    @Test
    fun upload() {
        val mine = Animation(JSONObject("""{"animName":"Sunrise","animType":"static","colorType":"HSB","palette":[{"hue":30,"saturation":90,"brightness":100}]}"""), "acc-1")
        val upload = uploadScreen(mine)
        assertEquals("Sunrise", upload.findViewById<TextView>(R.id.effectNameTextView).text.toString())
        // Text of only spaces counts as empty: the post is refused and the error shows.
        upload.findViewById<EditText>(R.id.descriptionTextView).setText("   ")
        shadowOf(upload).clickMenuItem(R.id.post)
        assertEquals(View.VISIBLE, upload.findViewById<View>(R.id.errorTextView).visibility)
        upload.findViewById<EditText>(R.id.descriptionTextView).setText(" Warm morning light ")
        shadowOf(upload).clickMenuItem(R.id.post)
        await("the finish screen") { upload.findViewById<View>(R.id.finishEffectLayout).takeIf { it.visibility == View.VISIBLE } }
        val uploaded = cloudState().getAsJsonArray("effects").map { it.asJsonObject }.single()
        assertEquals("Sunrise", uploaded["effect_name"].asString)
        // The description is stored without its leading and trailing spaces.
        assertEquals("Warm morning light", uploaded["effect_description"].asString)
        assertEquals("static", uploaded.getAsJsonObject("payload")["animType"].asString)
        // The user's profile lists the uploaded scene's uuid as its only upload.
        assertEquals(listOf(mine.uuid), User.currentUser!!.userProfile!!.getUploadedAnimations())
    }

    /** The upload screen's Add tags button opens AddTagsActivity (at most 8 tags); the tags chosen there go with the upload. */
    @Test
    fun uploadWithTagsChosenInAddTags() {
        // The cloud's tag category from which party is chosen below.
        CloudServer.feed("tags", """{"category":"mood","tags":["calm","party"]}""")
        val upload = uploadScreen(Animation(JSONObject("""{"animName":"Dusk","animType":"static","colorType":"HSB","palette":[{"hue":260,"saturation":90,"brightness":100}]}"""), "acc-1"))
        chooseTag(upload, R.id.addTagButton, R.string.addTagsHeader, "party")

        upload.findViewById<EditText>(R.id.descriptionTextView).setText("Violet evening")
        shadowOf(upload).clickMenuItem(R.id.post)
        await("the finish screen") { upload.findViewById<View>(R.id.finishEffectLayout).takeIf { it.visibility == View.VISIBLE } }
        val uploaded = cloudState().getAsJsonArray("effects").map { it.asJsonObject }.single()
        // Only the chosen tag goes with the upload.
        assertEquals(listOf("party"), uploaded.getAsJsonArray("tags").map { it.asString })
    }

    /** The Discover tab's sort: Popular lists the most downloaded first, Recent the newest first. */
    @Test
    fun mainListSortedByPopularThenRecent() {
        CloudServer.feed("effect", """{"effect_name":"Aurora Sky","effect_type":"color","downloads":5,"created_at":"2026-01-02T10:00:00Z",
            "payload":{"animName":"Aurora Sky","animType":"random","palette":[{"hue":120,"saturation":100,"brightness":100}]}}""")
        CloudServer.feed("effect", """{"effect_name":"Ember","effect_type":"color","downloads":1,"created_at":"2026-12-01T10:00:00Z",
            "payload":{"animName":"Ember","animType":"flow","palette":[{"hue":10,"saturation":100,"brightness":100}]}}""")
        val vm = me.jalnerel.jalnerel.viewmodels.discover.DiscoverViewModel(app)
        // Waits until two entries are listed and loading has finished, then returns their effect
        // names in list order.
        fun names() = await("the main list") { vm.mainList.value?.takeIf { it.size == 2 && vm.isLoadingMain.value == false } }.map { it["effect_name"].asString }
        vm.getMainList(app, true)
        // Popular order: 5 downloads ahead of 1.
        assertEquals(listOf("Aurora Sky", "Ember"), names())
        // After switching to the recent tab and reloading, the list follows created_at; Ember's is
        // the later one, so it comes first.
        vm.sortTab.value = me.jalnerel.jalnerel.viewmodels.discover.DiscoverViewModel.SORT_TAB_RECENT
        vm.getMainList(app, true)
        assertEquals(listOf("Ember", "Aurora Sky"), names())
    }

    /** The search's Tags opens AddTagsActivity in its search mode; the tag chosen there goes with the search, and only its scenes are listed. */
    @Test
    fun searchByATagChosenInAddTags() {
        CloudServer.feed("tags", """{"category":"mood","tags":["calm","warm"]}""")
        CloudServer.feed("effect", """{"effect_name":"Northern Lights","effect_type":"color","tags":["calm"],
            "payload":{"animName":"Northern Lights","animType":"random","palette":[{"hue":120,"saturation":100,"brightness":100}]}}""")
        CloudServer.feed("effect", """{"effect_name":"Ember","effect_type":"color","tags":["warm"],
            "payload":{"animName":"Ember","animType":"flow","palette":[{"hue":10,"saturation":100,"brightness":100}]}}""")
        val search = Robolectric.buildActivity(DiscoverSearchActivity::class.java).setup().get()
        val list = search.findViewById<ViewGroup>(R.id.recyclerView)
        await("both scenes") { texts(list).takeIf { it.containsAll(listOf("Northern Lights", "Ember")) } }
        chooseTag(search, R.id.tagsButton, R.string.tagsSearchHeader, "warm")
        // Only Ember, tagged warm, remains listed.
        await("the tag's scenes") { texts(list).takeIf { "Ember" in it && "Northern Lights" !in it } }
        val sent = cloudState().getAsJsonArray("requests").map { it.asJsonObject }.last { it["path"].asString.endsWith("/effects/search") }
        // The search request carries the chosen tag and nothing else.
        assertEquals(listOf("warm"), sent.getAsJsonObject("body").getAsJsonArray("tags").map { it.asString })
    }
}
