package me.jalnerel.jalnerel.groupsceneeditor

import android.app.Activity
import android.widget.EditText
import android.widget.SeekBar
import io.realm.Realm
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.dialogfragments.DeviceSelectDialogFragment
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.fragments.dashboard.SimpleSceneFragment
import me.jalnerel.jalnerel.groupsceneeditor.activities.AnimationSelectorWrapperActivity
import me.jalnerel.jalnerel.groupsceneeditor.activities.NewGroupSceneEditorActivity
import me.jalnerel.jalnerel.utilities.dashboard.NewGroupSceneEditorActivity as NewGroupSceneEditorLauncher
import me.jalnerel.jalnerel.utilities.intentTo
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

/** A group scene made in NewGroupSceneEditorActivity (as the dashboard starts it) for a paired stand-in light, saved and shown on it. */
@RunWith(RobolectricTestRunner::class)
class GroupSceneEditorJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var hub: HubConnectionService

    @Before
    fun setUp() { hub = TestLight.pairedInRoom("Shapes G19", "4A:2B:3C:4D:5E:1A", "Bedroom") }

    @After
    fun tearDown() = TestLight.tearDown(hub, "Bedroom") { r -> r.where(ActionSet::class.java).equalTo("name", "Movie night").findAll().deleteAllFromRealm()
        r.where(SimpleScene::class.java).equalTo("uuid", "calm-sea").findAll().deleteAllFromRealm() }

    private fun await(what: String, s: Long = 20, done: () -> Boolean) = TestLight.await(what, s, done)
    private fun tap(a: Activity, text: String? = null, id: Int = 0) = TestLight.tap(a, text, id)

    /** the light's cell opens AnimationSelectorWrapperActivity: SCENE tapped there (or none), its brightness slid to
     *  BRIGHTNESS (or left), back hands the choice to the editor */
    private fun pick(edit: Activity, scene: String?, brightness: Int? = null) {
        tap(edit, id = R.id.accessoryNameTextView)
        // The intent the editor fired for the cell tap builds the selector, so the selector sees
        // the editor's extras; it is also the key later given to receiveResult.
        val pick = shadowOf(edit).nextStartedActivity
        val selector = Robolectric.buildActivity(AnimationSelectorWrapperActivity::class.java, pick).setup().get()
        scene?.let { tap(selector, it) }
        // The test reads the private listener through reflection and calls onProgressChanged with
        // fromUser true, as a drag reports it, because setProgress would report fromUser false.
        brightness?.let { b -> selector.findViewById<SeekBar>(R.id.brightnessBar).let { bar -> (SeekBar::class.java.getDeclaredField("mOnSeekBarChangeListener")
            .apply { isAccessible = true }.get(bar) as SeekBar.OnSeekBarChangeListener).onProgressChanged(bar, b, true) } }
        selector.onBackPressed()
        await("picked") { selector.isFinishing }
        // Separately built activities do not pass results to each other here, so the selector's
        // result code and intent are delivered to the editor by hand.
        shadowOf(edit).receiveResult(pick, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
    }

    /**
     * Saving finishes the editor, so isFinishing marks the write as done.
     */
    private fun save(edit: Activity) { tap(edit, "Save"); await("saved") { edit.isFinishing } }
    /**
     * The !! makes a missing "Movie night" row fail at once.
     */
    private fun movieNight(r: Realm) = r.where(ActionSet::class.java).equalTo("name", "Movie night").findFirst()!!

    /** Movie night: the light chosen in the device dialog (back closes it with the choice), its scene picked (previewed on it), saved */
    private fun made(brightness: Int? = null): NewGroupSceneEditorActivity {
        val edit = Robolectric.buildActivity(NewGroupSceneEditorActivity::class.java, intentTo(NewGroupSceneEditorLauncher)).setup().get()
        edit.findViewById<EditText>(R.id.labelEditText).setText("Movie night")
        tap(edit, "Add devices")
        tap(edit, id = me.jalnerel.jalnerel.R.id.roomCheckBox)
        ShadowDialog.getLatestDialog().onBackPressed()
        pick(edit, "Northern Lights", brightness)
        return edit
    }

    @Test
    fun makesAGroupSceneAndShowsItOnTheLight() {
        val writes = java.util.concurrent.CopyOnWriteArrayList<Any?>()
        StandInDevice.onWrite = { _, value -> writes += value }
        val edit = made()
        await("previewed on the light") { writes.any { it.toString().contains("Northern Lights") } }
        save(edit)
        // The editor returns the new scene's name under "newGroupSceneName" in its result.
        assertEquals("Movie night", shadowOf(edit).resultIntent.getStringExtra("newGroupSceneName"))
        Realm.getDefaultInstance().use { r ->
            val saved = movieNight(r)
            assertTrue(saved.actions!!.any { it.stringValue?.contains("Northern Lights") == true })
            // shown on the light as the dashboard does when it is tapped
            writes.clear()
            hub.writeController.writeActionSet(saved, null, null)
            await("shown on the light") { writes.any { it.toString().contains("Northern Lights") } }
        }
    }

    @Test
    fun aLightTakenOutAndChosenAgainGetsItsScene() {
        val edit = Robolectric.buildActivity(NewGroupSceneEditorActivity::class.java, intentTo(NewGroupSceneEditorLauncher)).setup().get()
        edit.findViewById<EditText>(R.id.labelEditText).setText("Movie night")
        // the light chosen, taken out, chosen again in the device dialog
        repeat(3) {
            tap(edit, "Add devices")
            tap(edit, id = me.jalnerel.jalnerel.R.id.roomCheckBox)
            ShadowDialog.getLatestDialog().onBackPressed()
            // the dialog's cancel (which hands the choice over) runs as a later message
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        }
        pick(edit, "Northern Lights")
        save(edit)
        Realm.getDefaultInstance().use { r -> assertTrue(movieNight(r).actions!!.any { it.stringValue?.contains("Northern Lights") == true }) }
    }

    /** a rotation while the device dialog shows: the re-created dialog (its listener gone) closes */
    @Test
    fun theDeviceDialogClosesWhenTheEditorIsRecreated() {
        val edit = Robolectric.buildActivity(NewGroupSceneEditorActivity::class.java, intentTo(NewGroupSceneEditorLauncher)).setup()
        tap(edit.get(), "Add devices")
        assertTrue(edit.get().supportFragmentManager.fragments.any { it is DeviceSelectDialogFragment })
        edit.recreate()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(edit.get().supportFragmentManager.fragments.none { it is DeviceSelectDialogFragment })
    }

    @Test
    fun keepsTheSceneAndBrightnessWhenEditedWithoutAnotherPick() {
        // made(25) drives the brightness to 25, which shows up as a longValue of 25 among the
        // saved actions.
        save(made(25))
        // opened to edit (the dashboard's long press): the light's selector left as it opened, saved again
        val uuid = Realm.getDefaultInstance().use { r -> movieNight(r).uuid }
        // "ACTIONSET_UUID_TAG" opens the editor on the saved action set rather than on a new one.
        val edit = Robolectric.buildActivity(NewGroupSceneEditorActivity::class.java, intentTo(NewGroupSceneEditorLauncher).putExtra("ACTIONSET_UUID_TAG", uuid)).setup().get()
        // Nothing is tapped and the brightness is left alone, so the selector hands back what it
        // opened with; both the scene and 25 must survive the second save.
        pick(edit, null)
        save(edit)
        Realm.getDefaultInstance().use { r -> movieNight(r).actions!!.let { a ->
            assertTrue(a.any { it.stringValue?.contains("Northern Lights") == true })
            assertTrue(a.any { it.longValue == 25L })
        } }
    }

    /** two scene lists made one after the other, the first shown after: it lists its own light's scenes */
    @Test
    fun aSceneListMadeBeforeAnotherKeepsItsOwnLight() {
        val light = me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).first { !it.isDeleted() }
        val desk = me.jalnerel.jalnerel.models.Accessory().also { it.uuid = "desk-lamp"; it.name = "Desk lamp" }
        // The desk lamp is stored so that a second fragment can be built for another accessory.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(desk) } }
        val selector = Robolectric.buildActivity(AnimationSelectorWrapperActivity::class.java, android.content.Intent(app, AnimationSelectorWrapperActivity::class.java)
            .putExtra(AnimationSelectorWrapperActivity.ACCESSORY_ID, light.uuid)).setup().get()
        val lightsList = SimpleSceneFragment.newInstance(light, enableEdit = false, selectOne = true)
        // This second fragment is built after the first and never added; the assertion shows that
        // building it does not swap the first fragment's accessory for the desk lamp.
        SimpleSceneFragment.newInstance(desk, enableEdit = false, selectOne = true)
        selector.supportFragmentManager.beginTransaction().add(R.id.animationSelector, lightsList).commitNow()
        assertEquals(light.uuid, lightsList.accessory?.uuid)
    }

    /** an Essentials bulb's action opened with its scene and left with back unchanged: the same scene is handed back */
    @Test
    fun anEssentialsBulbsSceneIsKeptWhenLeftUnchanged() {
        StandInDevice.start(name = "Bulb G19", model = "NL45", pairingId = "4A:2B:3C:4D:5E:2A")
        StandInDevice.removePairings()
        val bulb = TestLight.pair(hub)
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            // The scene is tied to the bulb through accessoryUuid, so a selector opened with
            // ANIMATION_ID "calm-sea" can find it among the bulb's scenes.
            r.copyToRealmOrUpdate(SimpleScene().apply { uuid = "calm-sea"; sceneId = 5; name = "Calm sea"; accessoryUuid = bulb.uuid }) } }
        val selector = Robolectric.buildActivity(AnimationSelectorWrapperActivity::class.java, android.content.Intent(app, AnimationSelectorWrapperActivity::class.java)
            .putExtra(AnimationSelectorWrapperActivity.ACCESSORY_ID, bulb.uuid).putExtra(AnimationSelectorWrapperActivity.ANIMATION_ID, "calm-sea")).setup().get()
        selector.onBackPressed()
        await("left") { selector.isFinishing }
        // Leaving with back and no tap must hand back the same ANIMATION_ID the selector opened
        // with.
        assertEquals("calm-sea", shadowOf(selector).resultIntent.getStringExtra(AnimationSelectorWrapperActivity.ANIMATION_ID))
    }
}
