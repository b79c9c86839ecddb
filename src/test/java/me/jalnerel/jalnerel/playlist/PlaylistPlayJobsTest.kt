package me.jalnerel.jalnerel.playlist

import android.content.Intent
import android.widget.TextView
import io.realm.Realm
import io.realm.RealmList
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.activities.dashboard.DashboardLPControlViewActivity
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Playlist
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A saved playlist played from the light's control view (its Playlist tab) on the paired stand-in light. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // the scene list lies below the light's layout on a shorter screen
class PlaylistPlayJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Nullable, so tearDown gets null when the test fails before TestLight.phone() returns.
     */
    private var hub: HubConnectionService? = null

    @After
    fun tearDown() = TestLight.tearDown(hub)

    @Test
    fun aPlaylistPlaysOnTheLight() {
        StandInDevice.start()
        // Clearing pairings before TestLight.pair leaves the new pairing as the only one on the
        // device.
        StandInDevice.removePairings()
        hub = TestLight.phone()
        val light = TestLight.pair(hub!!)
        // as PlaylistCreateActivity saves it: the light's scenes by name
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            r.copyToRealmOrUpdate(Animation(org.json.JSONObject().put("animName", "Forest").put("animType", "static").put("palette", org.json.JSONArray()), light.uuid!!))
            // durationList runs parallel to animNameList, one 10 for the single scene "Forest";
            // uuid "pl-evening" is the value the light must later report.
            r.copyToRealmOrUpdate(Playlist().also { it.uuid = "pl-evening"; it.name = "Evening"; it.defaultDuration = 10; it.animNameList = RealmList("Forest"); it.durationList = RealmList(10) })
        } }
        val intent = Intent(app, DashboardLPControlViewActivity::class.java).putExtra(DashboardLPControlViewActivity.ACCESSORY_ID, light.uuid)
        val control = Robolectric.buildActivity(DashboardLPControlViewActivity::class.java, intent).setup().get()
        fun tap(text: String) {
            // first() would throw if the label weren't shown yet, so the helper waits for it
            // first.
            TestLight.await(text) { TestLight.views(control.window.decorView).any { it is TextView && it.text == text && it.isShown } }
            var v = TestLight.views(control.window.decorView).first { it is TextView && it.text == text && it.isShown }
            // Walks up to the clickable container; a root that is not a View would fail this cast.
            while (!v.isClickable) v = v.parent as android.view.View
            v.performClick()
        }
        tap("Playlist")
        tap("Evening")
        // The playlist counts as playing once the device holds the playlist's uuid, not its name.
        TestLight.await("the playlist playing on the light") { StandInDevice.value("A18E690B-CFA1-4D37-A10F-0071CEEEEEBD") == "pl-evening" }
        // The first entry of animNameList is the scene the light must show.
        TestLight.await("its first scene shown") { StandInDevice.value("A18E6902-CFA1-4D37-A10F-0071CEEEEEBD") == "Forest" }
    }
}
