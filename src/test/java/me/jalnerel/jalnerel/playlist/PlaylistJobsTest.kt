/*
 * Drives PlaylistCreateActivity under Robolectric with the intent the dashboard sends, after a
 * light and two of its scenes are stored in Realm, and checks the Playlist it stores. setUp
 * installs the feature splits and host services before writing to Realm, and tearDown destroys the
 * hub and stops Koin. Each test builds the activity through createWithSunriseAndForest, which taps
 * rows by their shown text and goes back to the settings page. saved() then finishes the activity,
 * polls for RESULT_OK and reads the Playlist by its name.
 */
package me.jalnerel.jalnerel.playlist

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.playlist.activities.PlaylistCreateActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Creating a playlist (PlaylistCreateActivity) of a light's scenes, as the dashboard starts it. */
@RunWith(RobolectricTestRunner::class)
class PlaylistJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Kept so that tearDown can destroy the service that HostServices.install returns.
     */
    private lateinit var hub: me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService

    @Before
    fun setUp() {
        FeatureSplits.install(app)
        hub = HostServices.install(app)
        val home = Home().also { it.uuid = "home-1"; it.name = "Home"; it.isCurrentHome = true }
        // The uuid "acc-1" is the one that the DEVICE_UUID extra and each Animation's accessory
        // argument name, so the activity finds this light's scenes.
        val light = Accessory().also { it.uuid = "acc-1"; it.name = "Shapes"; it.home = home }
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            r.copyToRealmOrUpdate(light)
            // Each scene is built from JSON with its name, a static type and an empty palette, and
            // is tied to "acc-1".
            listOf("Sunrise", "Forest").forEach { n ->
                r.copyToRealmOrUpdate(Animation(org.json.JSONObject().put("animName", n).put("animType", "static").put("palette", org.json.JSONArray()), "acc-1"))
            }
        } }
    }

    @After
    fun tearDown() {
        hub.onDestroy() // its scans and queues end with the test, as when the phone stops the service
        stopKoin()
    }

    /**
     * Moves the main looper's clock ahead by ms, default 100, running every task posted or due
     * within that span.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Lists the view and all of its descendants depth-first, root first; a view that is not a
     * ViewGroup yields only itself.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun tap(root: View, text: String) {
        // Takes the first shown TextView whose text matches exactly; first() throws if there is
        // none.
        var v: View? = views(root).first { it is TextView && it.text.toString() == text && it.isShown }
        // Climbs from the label to its nearest clickable ancestor, such as the row; if no ancestor
        // is clickable, v ends null and the !! below throws.
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick(); idle()
    }

    /** A new playlist "Evening" with Sunrise and Forest chosen, back on its settings page */
    private fun createWithSunriseAndForest(): PlaylistCreateActivity {
        val intent = Intent(app, PlaylistCreateActivity::class.java)
            .putExtra("PLAYLIST_CREATE", true).putExtra("PLAYLIST_NAME", "Evening").putExtra("DEVICE_UUID", "acc-1")
        return Robolectric.buildActivity(PlaylistCreateActivity::class.java, intent).setup().get().also { activity ->
            idle(1000)
            val root = activity.window.decorView
            tap(root, "Sunrise"); tap(root, "Forest")
            // Back from the scene choice to the settings page, with 500 ms to let it show.
            activity.onBackPressed(); idle(500)
        }
    }

    /** back on the settings page finishes (Robolectric's back finishes without the activity's own finish(), so call it): the playlist stored */
    private fun saved(activity: PlaylistCreateActivity): Playlist {
        activity.finish()
        // Polls for up to 10 s, idling the looper and sleeping 20 ms each round; on timeout it
        // falls through to the lookup, and assertNotNull fails there if nothing was stored.
        val end = System.currentTimeMillis() + 10_000
        while (shadowOf(activity).resultCode != android.app.Activity.RESULT_OK && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        // copyFromRealm detaches the Playlist, so it can still be read after use() closes the
        // Realm.
        val saved = Realm.getDefaultInstance().use { r -> r.where(Playlist::class.java).equalTo("name", "Evening").findFirst()?.let { r.copyFromRealm(it) } }
        assertNotNull(saved)
        return saved!!
    }

    @Test
    fun createsAPlaylistOfScenes() {
        val activity = createWithSunriseAndForest()
        val root = activity.window.decorView
        // back on the settings page: the chosen scenes with the default duration
        val shown = views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
        assertTrue(shown.containsAll(listOf("Scenes", "Sunrise", "Forest")))
        val saved = saved(activity)
        // Compared as sets, so the order of the stored names does not matter here.
        assertEquals(setOf("Sunrise", "Forest"), saved.animNameList!!.toSet())
        assertEquals(10, saved.defaultDuration)
    }

    @Test
    fun reordersItsScenesByDrag() {
        val activity = createWithSunriseAndForest()
        val root = activity.window.decorView
        // The view model's order before the drag, which the last assert compares with.
        val names = activity.vm.getSortedSceneList().map { it.getName() }
        // drag mode on, then the second row dragged to the top through the list's ItemTouchHelper callback (as a finger does)
        root.findViewById<View>(R.id.dragButton).performClick(); idle()
        val list = root.findViewById<RecyclerView>(R.id.playlistScenesRecyclerView)
        // ItemTouchHelper attaches itself as an item decoration, so it is found among the list's
        // decorations.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        // mCallback is private, so reflection reads it in order to call onMove directly.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Moves row 1 onto row 0; with two scenes this swaps them, e.g. [Sunrise, Forest] becomes
        // [Forest, Sunrise].
        callback.onMove(list, list.findViewHolderForAdapterPosition(1)!!, list.findViewHolderForAdapterPosition(0)!!); idle()
        assertEquals(names.reversed(), saved(activity).animNameList!!.toList())
    }
}
