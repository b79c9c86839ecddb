package me.jalnerel.jalnerel.groupsceneeditor

import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.LinearLayout
import io.realm.Realm
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.groupsceneeditor.activities.GroupSceneEditorActivity
import me.jalnerel.jalnerel.groupsceneeditor.activities.GroupSceneViewActivity
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.dao.HomeDAO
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration
import com.google.gson.JsonParser
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import org.robolectric.android.controller.ActivityController

/** The dashboard's group scenes tab (long press) opens GroupSceneViewActivity; + names a scene, GroupSceneEditorActivity takes the light and its scene, saves it. */
@RunWith(RobolectricTestRunner::class)
class GroupSceneListJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var hub: HubConnectionService

    @Before
    fun setUp() { hub = TestLight.pairedInRoom("Shapes G17", "4A:2B:3C:4D:5E:1C", "Den") }

    @After
    fun tearDown() = TestLight.tearDown(hub, "Den") { r ->
        r.where(ActionSet::class.java).equalTo("name", "Evening").findAll().deleteAllFromRealm()
        r.where(Home::class.java).equalTo("cloudID", "beach-house").findAll().deleteAllFromRealm()
    }

    /** From the dashboard's long press to GroupSceneEditorActivity (a scene "Evening" from the list's +), on its action page with the light checked. */
    private fun editorAtTheLightsAction(): Pair<ActivityController<GroupSceneViewActivity>, GroupSceneEditorActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(MainActivity.SELECT_TAB_KEY, 0)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        main.findViewById<LinearLayout>(me.jalnerel.jalnerel.R.id.groupScenesButtonLayout).performLongClick()
        val toList = shadowOf(main).nextStartedActivity
        assertEquals(GroupSceneViewActivity::class.java.name, toList.component!!.className)
        val listing = Robolectric.buildActivity(GroupSceneViewActivity::class.java, toList).setup()
        val list = listing.get()
        list.findViewById<android.view.View>(R.id.addGroupSceneButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        TestLight.views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<android.widget.EditText>().first().setText("Evening")
        TestLight.tap(list, "OK")
        val toEditor = shadowOf(list).nextStartedActivity
        val editor = Robolectric.buildActivity(GroupSceneEditorActivity::class.java, toEditor).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // the light checked, next: its action row
        TestLight.views(editor.window.decorView).filterIsInstance<CheckBox>().last().performClick()
        editor.onOptionsItemSelected(RoboMenuItem(R.id.action_next))
        shadowOf(Looper.getMainLooper()).idle()
        return listing to editor
    }

    @Test
    fun theListOpensTheEditorWhichSavesTheLightsScene() {
        val (listing, editor) = editorAtTheLightsAction()
        val list = listing.get()
        // its scene chosen through the palette button's picker; saved
        editor.findViewById<android.view.View>(R.id.paletteButton).performClick()
        TestLight.tap(editor, "Northern Lights")
        // written to the light, the picker hands the scene to the action row
        TestLight.await("scene chosen") { editor.findViewById<android.widget.TextView>(me.jalnerel.jalnerel.R.id.animationNameLabel)?.text?.toString() == "Northern Lights" }
        editor.onOptionsItemSelected(RoboMenuItem(R.id.action_save))
        TestLight.await("saved") { editor.isFinishing }
        Realm.getDefaultInstance().use { r ->
            val saved = r.where(ActionSet::class.java).equalTo("name", "Evening").findFirst()!!
            assertTrue(saved.actions!!.any { it.stringValue?.contains("Northern Lights") == true })
        }
        // back on the list (resumed), it is listed
        listing.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(TestLight.views(list.window.decorView).any { it is android.widget.TextView && it.text.toString() == "Evening" })
    }

    /** The basic scene Daylight chosen in the editor's picker as the light's action, and the group scene saved. */
    private fun saveDaylightAsTheLightsAction(editor: GroupSceneEditorActivity) {
        editor.findViewById<android.view.View>(R.id.paletteButton).performClick()
        TestLight.tap(editor, "Daylight")
        TestLight.await("basic scene chosen") { editor.findViewById<android.widget.TextView>(me.jalnerel.jalnerel.R.id.animationNameLabel)?.text?.toString() == "Daylight" }
        editor.onOptionsItemSelected(RoboMenuItem(R.id.action_save))
        TestLight.await("saved") { editor.isFinishing }
    }

    /** A basic scene (listed before the light's scenes) chosen in the editor's picker is the light's action; saved while signed in, home sync puts it on the account in the cloud. */
    @Test
    fun aBasicSceneIsSavedAndSyncedToTheAccount() {
        CloudServer.start(); CloudServer.reset()
        HomeSyncV2::class.java.getDeclaredField("homeSyncV2Instance").apply { isAccessible = true }.set(null, null)
        TestLight.signUp()
        val (_, editor) = editorAtTheLightsAction()
        // home sync on (as the sign-up screen turns it on); no sync started before the save
        SharedPreferenceHelpers.putShouldSyncHomeKey(app, true)
        while (shadowOf(app).nextStartedService != null) continue
        saveDaylightAsTheLightsAction(editor)
        Realm.getDefaultInstance().use { r -> assertTrue(r.where(ActionSet::class.java).equalTo("name", "Evening").findFirst()!!.actions!!.any { it.stringValue == "Daylight" }) }
        // the save's auto sync: the home sync service, run as the phone runs a started service
        TestLight.runHomeSync()
        TestLight.await("on the account's cloud") {
            JsonParser.parseString(CloudServer.state()).asJsonObject.getAsJsonObject("homesync")?.entrySet()?.singleOrNull()?.value?.asJsonObject?.getAsJsonObject("actionSet")
                ?.entrySet()?.any { it.value.asJsonObject.getAsJsonObject("record").get("name").asString == "Evening" } == true
        }
    }

    /** Another home of the account has a group scene of the same name on the cloud: the sync brings it in as that home's own, and this home keeps its scene. */
    @Test
    fun aSceneOfTheSameNameInAnotherHomeStaysInItsHome() {
        CloudServer.start(); CloudServer.reset()
        HomeSyncV2::class.java.getDeclaredField("homeSyncV2Instance").apply { isAccessible = true }.set(null, null)
        TestLight.signUp()
        CloudServer.feed("homesync", """{"email":"ada@example.com","kind":"home","record":{"cloudID":"beach-house","name":"Beach house"}}""")
        CloudServer.feed("homesync", """{"email":"ada@example.com","kind":"actionSet","record":{"cloudID":"beach-evening","name":"Evening","homeID":"beach-house","actions":[]}}""")
        val (_, editor) = editorAtTheLightsAction()
        SharedPreferenceHelpers.putShouldSyncHomeKey(app, true)
        while (shadowOf(app).nextStartedService != null) continue
        saveDaylightAsTheLightsAction(editor)
        TestLight.runHomeSync()
        // the sync's answer (this scene as posted and the other home's) saved in one transaction
        fun evenings() = Realm.getDefaultInstance().use { r -> r.where(ActionSet::class.java).equalTo("name", "Evening").findAll().map { it.cloudID to it.home?.name } }
        TestLight.await("the scenes synced") { evenings().all { it.first != null } }
        val here = Realm.getDefaultInstance().use { r -> r.where(Home::class.java).equalTo("uuid", HomeDAO.currentHomeID()).findFirst()!!.name }
        assertEquals(setOf(here, "Beach house"), evenings().map { it.second }.toSet())
    }
}
