/*
 * Drives SimpleSceneCreatorActivity under Robolectric against a light that TestLight pairs with
 * StandInDevice, then checks the results in the default Realm and on StandInDevice. setUp starts
 * StandInDevice and clears its pairings before TestLight.phone() yields the HubConnectionService
 * that pair() and tearDown use, so each test pairs from scratch. Each test stores a palette and
 * starts the creator with the light's uuid. The creator opens its palette picker at once, and the
 * test answers it through receiveResult. The test then works the effects list, an option slider or
 * the save menu. Saves finish asynchronously, so tests poll with await until the activity closes
 * before reading the stored SimpleScene back.
 */
package me.jalnerel.jalnerel.scenecreator

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.scenecreator.activities.PalettesActivity
import me.jalnerel.jalnerel.scenecreator.activities.SimpleSceneCreatorActivity
import me.jalnerel.jalnerel.models.SimpleScene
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

/** SimpleSceneCreatorActivity on a light paired to the stand-in device: a palette, one effect, saved by name to the light. */
@RunWith(RobolectricTestRunner::class)
class SimpleSceneCreatorJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in setUp before every test body. pair() and tearDown both need it.
     */
    private lateinit var hub: HubConnectionService

    @Before
    fun setUp() {
        StandInDevice.start()
        // Without this, a pairing left by an earlier test would still be on StandInDevice when
        // pair() runs.
        StandInDevice.removePairings()
        hub = TestLight.phone()
    }

    @After
    fun tearDown() = TestLight.tearDown(hub)

    private fun await(what: String, done: () -> Boolean) = TestLight.await(what, done = done)
    private fun pair() = TestLight.pair(hub)
    private fun views(v: View) = TestLight.views(v)

    @Test
    fun picksAPaletteAndAnEffectAndSavesTheSceneToTheLight() {
        val light = pair()
        // Stored before the activity starts so the creator can find it by the uuid the picker's
        // result carries. copyToRealmOrUpdate replaces a palette with the same uuid instead of
        // failing.
        val palette = Palette("Sea", null, listOf(0x0000FF, 0x00FFFF), 0f, false).also { p ->
            Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(p) } } }.uuid
        // as the scenes list of a light's control view starts it for a new scene
        val intent = Intent(app, SimpleSceneCreatorActivity::class.java).putExtra("ACCESSORY_UUID_EXTRA", light.uuid)
        // setup() runs create, start and resume. The idle then runs the work they posted to the
        // main looper, which is where the palette picker gets started.
        val activity = Robolectric.buildActivity(SimpleSceneCreatorActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // a new scene asks for its palette first (a simple scene's palettes: at most 7 colours)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PalettesActivity::class.java.name, picker.intent.component!!.className)
        assertTrue(picker.intent.getBooleanExtra("FROM_SIMPLE_SCENE", false))
        // receiveResult delivers this through onActivityResult with the picker's request code, as
        // PalettesActivity returning would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("PALETTE_UUID_TAG", palette))

        // one effect: its row in the effects list
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // A lambda rather than a value, because rows are rebound as the list scrolls and each call
        // must search the current children again. The match ignores case.
        val random = { views(list).firstOrNull { it is TextView && it.text.toString().equals("Random", true) } }
        // the list shows a row or two at a time: scrolled to Random's (the second)
        await("effects listed") { list.scrollToPosition(1); random() != null }
        // The label itself is not clickable, so the walk climbs through its parents to the row
        // that takes the click.
        random()!!.let { var p = it; while (!p.isClickable) p = p.parent as View; p }.performClick()

        // save: a name; the scene is stored and written to the light's command interface
        shadowOf(activity).clickMenuItem(R.id.action_save_effect)
        shadowOf(Looper.getMainLooper()).idle()
        // The save dialog is a framework AlertDialog, while the limit alert in the next test is an
        // androidx one. Casting to the other class throws ClassCastException.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("Calm sea")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The write to the light completes off the test thread. The activity finishes only after a
        // successful save, so polling isFinishing waits for it.
        await("saved") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("Calm sea", shadowOf(activity).resultIntent.getStringExtra("SCENE_NAME"))
        // copyFromRealm detaches the scene so its fields stay readable after use closes the Realm.
        // If the light has no scene, the !! fails the test.
        val scene = Realm.getDefaultInstance().use { r -> r.where(SimpleScene::class.java).equalTo("accessoryUuid", light.uuid).findFirst()?.let { r.copyFromRealm(it) } }!!
        assertEquals("Calm sea", scene.name)
        assertEquals("RANDOM", scene.effectType)
        // Arrays compare by identity, so both colour arrays are turned into lists. A fresh Palette
        // with the same arguments gives the expected colours.
        assertEquals(Palette("Sea", null, listOf(0x0000FF, 0x00FFFF), 0f, false).coloursArray.toList(), scene.palette!!.coloursArray.toList())
        // A non-null value under this id means the save also wrote to StandInDevice, not only to
        // Realm.
        assertTrue(StandInDevice.value("A28E1902-CFA1-4D37-A10F-0071CEEEEEBD") != null)
    }

    /** a light holds 12 simple scenes at most: with 12, save says so at once and nothing more is stored */
    @Test
    fun aThirteenthSceneIsRefusedWithTheMaximumScenesAlert() {
        val light = pair()
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            // Fills the light before the creator starts: sceneId 1 to 12, uuids kept-0 to kept-11.
            repeat(12) { i -> r.copyToRealmOrUpdate(SimpleScene().apply { uuid = "kept-$i"; sceneId = i + 1; name = "Scene $i"; accessoryUuid = light.uuid }) } } }
        val intent = Intent(app, SimpleSceneCreatorActivity::class.java).putExtra("ACCESSORY_UUID_EXTRA", light.uuid)
        val activity = Robolectric.buildActivity(SimpleSceneCreatorActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val palette = Palette("Sea", null, listOf(0x0000FF, 0x00FFFF), 0f, false).also { p ->
            Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(p) } } }.uuid
        // The palette can be stored after the activity starts because the creator only needs it
        // once this result arrives.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("PALETTE_UUID_TAG", palette))
        shadowOf(activity).clickMenuItem(R.id.action_save_effect)
        shadowOf(Looper.getMainLooper()).idle()
        val alert = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(views(alert.window!!.decorView).any { it is TextView && it.text == activity.getString(me.jalnerel.jalnerel.R.string.tooManyAnimations) })
        // Still 12 for the light: the refusal stored no thirteenth scene, and the next line checks
        // that the activity stays open.
        assertEquals(12, Realm.getDefaultInstance().use { r -> r.where(SimpleScene::class.java).equalTo("accessoryUuid", light.uuid).count() }.toInt())
        assertTrue(!activity.isFinishing)
    }

    /** the scene creator for [light], a palette picked, its first effect's options opened */
    private fun effectOptionsOpened(light: Accessory): SimpleSceneCreatorActivity {
        val palette = Palette("Sea", null, listOf(0x0000FF, 0x00FFFF), 0f, false).also { p ->
            Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(p) } } }.uuid
        val intent = Intent(app, SimpleSceneCreatorActivity::class.java).putExtra("ACCESSORY_UUID_EXTRA", light.uuid)
        val activity = Robolectric.buildActivity(SimpleSceneCreatorActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("PALETTE_UUID_TAG", palette))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The edit icon appears only once rows are bound, so the click waits for it. first() takes
        // the topmost effect's icon.
        await("effects listed") { views(list).any { it.id == me.jalnerel.jalnerel.R.id.motionEditIcon } }
        views(list).first { it.id == me.jalnerel.jalnerel.R.id.motionEditIcon }.performClick()
        return activity
    }

    /** an effect's options (its detail) hide the brightness slider; back to the effects shows it again */
    @Test
    fun backFromAnEffectsOptionsShowsTheBrightnessAgain() {
        val light = pair()
        val activity = effectOptionsOpened(light)
        val brightness = activity.findViewById<View>(R.id.brightnessLayout)
        assertEquals(View.GONE, brightness.visibility)
        // Back returns from the options to the effects list instead of finishing. isShown also
        // requires every ancestor of the layout to be visible.
        activity.onBackPressed()
        assertTrue(brightness.isShown)
    }

    /** a fast transition time, taken on the seizure warning's continue, is the one the saved scene keeps */
    @Test
    fun aFastTransitionTimeContinuedPastTheSeizureWarningIsSaved() {
        val light = pair()
        val activity = effectOptionsOpened(light)
        // Fade's options: its transition time (the first slider) dragged to the fastest
        val options = activity.findViewById<RecyclerView>(R.id.effectOptionRecyclerView)
        await("options listed") { views(options).any { it is SeekBar } }
        val bar = views(options).filterIsInstance<SeekBar>().first()
        bar.progress = 100
        // Setting progress reports the change with fromUser false. Calling the listener with true
        // makes the app treat it as a drag.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 100, true)
        // Idling shows the seizure warning. Its positive button, clicked next, continues and keeps
        // the fast value.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.onBackPressed()
        shadowOf(activity).clickMenuItem(R.id.action_save_effect)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("Fast sea")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("saved") { activity.isFinishing }
        val scene = Realm.getDefaultInstance().use { r -> r.where(SimpleScene::class.java).equalTo("accessoryUuid", light.uuid).findFirst()?.let { r.copyFromRealm(it) } }!!
        // The expected value is whatever Helpers.getInterpolatedSpeed gives for slider position
        // 100, so a change to that mapping moves the expectation with it.
        assertEquals(me.jalnerel.jalnerel.Helpers.getInterpolatedSpeed(100), scene.transitTime)
    }
}
