/*
 * Drives ScheduleEditActivity, AnimationSelectorWrapperActivity and MainActivity's schedules tab
 * under Robolectric against a light that TestLight.pairedInRoom pairs into "Bedroom". Each
 * activity is built by hand from the intent the previous one started, and results are passed back
 * with receiveResult, so the order of these steps mirrors the screens a user moves through. The
 * editor's save writes to the light, which is checked through StandInDevice.commands. Schedules
 * read back from the light land in Realm as ScheduleSet rows. setUp and tearDown both delete these
 * rows so each test sees only its own.
 */
package me.jalnerel.jalnerel.schedule

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import io.realm.Realm
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.models.ScheduleSet
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.schedule.activities.AnimationSelectorWrapperActivity
import me.jalnerel.jalnerel.schedule.activities.ScheduleEditActivity
import me.jalnerel.jalnerel.utilities.dashboard.ScheduleEditDynamicActivity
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

/** A schedule made in ScheduleEditActivity (as the schedules tab starts it) for a paired stand-in light, saved to it. */
@RunWith(RobolectricTestRunner::class)
class ScheduleJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var hub: HubConnectionService

    @Before
    fun setUp() {
        // Cleared before pairing so that the read-back's singleOrNull sees only the set this test
        // saves.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(ScheduleSet::class.java) } }
        hub = TestLight.pairedInRoom("Shapes T9", "4A:2B:3C:4D:5E:19", "Bedroom")
    }

    @After
    fun tearDown() = TestLight.tearDown(hub, "Bedroom") { r -> r.delete(ScheduleSet::class.java) }

    private fun await(what: String, s: Long = 20, done: () -> Boolean) = TestLight.await(what, s, done)
    private fun views(v: View) = TestLight.views(v).toList()
    /**
     * Returns the latest dialog's view first when it is still showing, so searches reach its views
     * before the activity's views behind it.
     */
    private fun roots(a: Activity) = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, a.window.decorView)
    private fun tap(a: Activity, text: String? = null, id: Int = 0) = TestLight.tap(a, text, id)

    @Test
    fun savesAWeeklyScheduleWithASceneToTheLight() {
        val edit = Robolectric.buildActivity(ScheduleEditActivity::class.java, intentTo(ScheduleEditDynamicActivity)).setup().get()
        edit.findViewById<EditText>(R.id.labelEditText).setText("Wake up")
        // Two days are selected, which the read-back expects as two schedules in one set.
        tap(edit, "M"); tap(edit, "F")
        // the light, chosen in the device dialog (back closes it with the choice)
        tap(edit, "Add devices")
        tap(edit, id = me.jalnerel.jalnerel.R.id.roomCheckBox)
        ShadowDialog.getLatestDialog().onBackPressed()
        // Tapping the chosen light makes the editor start the selector. Robolectric only records
        // that intent, so the next lines build the activity from it.
        tap(edit, id = R.id.deviceNameTextView)
        // its scene and brightness in AnimationSelectorWrapperActivity, handed back as its result
        val pick = shadowOf(edit).nextStartedActivity
        val selector = Robolectric.buildActivity(AnimationSelectorWrapperActivity::class.java, pick).setup().get()
        // Scenes load asynchronously and may show in a dialog or in the activity, so both roots
        // are searched until the row is on screen.
        await("the light's scenes") { roots(selector).flatMap { views(it) }.any { it is TextView && it.text.toString() == "Northern Lights" && it.isShown } }
        tap(selector, "Northern Lights")
        tap(selector, id = R.id.saveButton)
        await("picked") { selector.isFinishing }
        // The selector's own result code and intent go back to the editor as though the selector
        // had returned.
        shadowOf(edit).receiveResult(pick, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
        tap(edit, "Save")
        await("saved to the light") { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // "addSchedules" among the commands shows that the save reached StandInDevice.
        assertTrue("addSchedules" in StandInDevice.commands)

        // read back from the light as the schedules tab does: one weekly set of the current home, a schedule per day
        hub.writeController.readSchedulesFromAllAccessory()
        // Limited to the current home and copied out of Realm, so the rows stay usable after the
        // instance closes.
        fun stored() = Realm.getDefaultInstance().use { r ->
            r.where(ScheduleSet::class.java).equalTo("home.uuid", HomeDAO.currentHomeID()).findAll().map { r.copyFromRealm(it) } }
        // singleOrNull is null while there are zero or several sets. The size check keeps waiting
        // until both days' schedules are in.
        await("read back") { stored().singleOrNull()?.scheduleList?.size == 2 }
        val set = stored().single()
        assertEquals("Wake up", set.name)
        assertEquals(3, set.repeatIntervalType)
        assertEquals("Northern Lights", set.scheduleList!!.first().getAnimationName())
    }

    /** An action opened again: its scene, handed in by uuid, is marked, and Save unchanged hands the same scene back. */
    @Test
    fun theSelectorKeepsTheActionsSceneWhenSavedUnchanged() {
        val light = me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).first { !it.isDeleted() }
        // The scene id is the light's uuid and the scene name joined by a hyphen. The selector
        // must hand this exact string back.
        val scene = "${light.uuid}-Northern Lights"
        val selector = Robolectric.buildActivity(AnimationSelectorWrapperActivity::class.java, android.content.Intent(app, AnimationSelectorWrapperActivity::class.java)
            .putExtra(AnimationSelectorWrapperActivity.ACCESSORY_ID, light.uuid).putExtra(AnimationSelectorWrapperActivity.ANIMATION_ID, scene)).setup().get()
        await("the light's scenes") { views(selector.window.decorView).any { it is TextView && it.text.toString() == "Northern Lights" && it.isShown } }
        // Saved with no scene tapped, so the id in the result can only come from the ANIMATION_ID
        // passed in.
        tap(selector, id = R.id.saveButton)
        await("saved") { selector.isFinishing }
        assertEquals(scene, shadowOf(selector).resultIntent.getStringExtra(AnimationSelectorWrapperActivity.ANIMATION_ID))
    }

    /** The schedules tab starts the editor; back on the tab (the activity stopped meanwhile keeps its bound service, as on a phone) it reads the light's schedules and lists the new one. */
    @Test
    fun theSchedulesTabListsTheNewScheduleOnReturn() {
        // The controller is kept so MainActivity can be moved through its lifecycle later.
        val mainCtl = Robolectric.buildActivity(me.jalnerel.jalnerel.activities.dashboard.MainActivity::class.java).setup()
        val main = mainCtl.get()
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(me.jalnerel.jalnerel.R.id.tab_bar).selectedItemId = me.jalnerel.jalnerel.R.id.action_schedules
        await("the tab") { main.findViewById<View>(me.jalnerel.jalnerel.R.id.addScheduleButton)?.isShown == true }
        main.findViewById<View>(me.jalnerel.jalnerel.R.id.addScheduleButton).performClick()
        val toEdit = shadowOf(main).nextStartedActivity
        // MainActivity stops while the editor is in front, as on a phone.
        mainCtl.pause().stop()
        val edit = Robolectric.buildActivity(ScheduleEditActivity::class.java, toEdit).setup().get()
        edit.findViewById<EditText>(R.id.labelEditText).setText("Reading")
        tap(edit, "Add devices")
        tap(edit, id = me.jalnerel.jalnerel.R.id.roomCheckBox)
        ShadowDialog.getLatestDialog().onBackPressed()
        tap(edit, id = R.id.deviceNameTextView)
        val pick = shadowOf(edit).nextStartedActivity
        val selector = Robolectric.buildActivity(AnimationSelectorWrapperActivity::class.java, pick).setup().get()
        tap(selector, "Northern Lights")
        tap(selector, id = R.id.saveButton)
        await("picked") { selector.isFinishing }
        shadowOf(edit).receiveResult(pick, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
        tap(edit, "Save")
        await("saved to the light") { edit.isFinishing }
        // The editor's result reaches MainActivity before it restarts.
        shadowOf(main).receiveResult(toEdit, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        // Restarting and resuming makes the tab read the light's schedules again. The await then
        // looks for the new label.
        mainCtl.restart().start().resume()
        await("listed") { views(main.window.decorView).any { it is TextView && it.text.toString() == "Reading" && it.isShown } }
    }
}
