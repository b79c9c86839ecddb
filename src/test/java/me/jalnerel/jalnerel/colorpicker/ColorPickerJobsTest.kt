/*
 * Runs BasicSceneCreatorActivity under Robolectric in four ways of starting it: a new palette from
 * a hex value, a wheel point with no saturation, circadian temperature mode, and a basic scene
 * saved over a stored name. Each test loads the colour picker's Koin modules, builds the activity
 * from an intent made by intentTo(BasicSceneCreator) with extras, and calls idle() after every UI
 * action so posted work and dialogs exist before the next step. setUp installs FeatureSplits and
 * then HostServices for the test application. tearDown destroys the hub service and stops Koin, so
 * the next test begins with a fresh Koin context.
 */
package me.jalnerel.jalnerel.colorpicker

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import io.realm.Realm
import me.jalnerel.jalnerel.colorpicker.activities.BasicSceneCreatorActivity
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.utilities.dashboard.BasicSceneCreator
import me.jalnerel.jalnerel.utilities.intentTo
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
import org.robolectric.shadows.ShadowDialog

/** BasicSceneCreatorActivity as the palette library starts it for a new palette: a colour by hex, saved under a name. */
@RunWith(RobolectricTestRunner::class)
class ColorPickerJobsTest {
    /**
     * A getter rather than a stored value, so it returns the application Robolectric built for the
     * test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set from HostServices.install in setUp and kept only so tearDown can call onDestroy on it.
     */
    private lateinit var hub: me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService

    @Before
    fun setUp() { FeatureSplits.install(app); hub = HostServices.install(app) }

    @After
    fun tearDown() {
        hub.onDestroy() // its scans and queues end with the test, as when the phone stops the service
        // Stops the global Koin context, which is why every test loads colorPickerModules again
        // before building the activity.
        stopKoin()
    }

    /**
     * Ten rounds of draining the main looper with a 10 ms sleep after each, about 100 ms in all.
     * Work posted to the main thread after a drain, for example from a background thread, is still
     * run by a later round, which a single idle() call would miss.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    /**
     * Depth-first flattening of a view tree, parent before its children. A decorView holding one
     * layout with one EditText gives [decorView, layout, EditText]. The tests use it to reach a
     * dialog's text field without knowing its id.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun createsAPaletteFromAHexColour() {
        org.koin.core.context.loadKoinModules(me.jalnerel.jalnerel.colorpicker.di.colorPickerModules)
        // IS_CREATING_PALETTE is true and ACCESSORY_UUID_TAG is null, so the activity runs in
        // palette mode with no light attached.
        val intent = intentTo(BasicSceneCreator).putExtra("IS_STARTING_TUTORIAL", false).putExtra("IS_CREATING_PALETTE", true)
            .putExtra("ACCESSORY_UUID_TAG", null as String?).putExtra("FOR_SIMPLE_SCENE", false)
        // setup() takes the activity through create, start and resume and makes it visible before
        // the test touches its views.
        val activity = Robolectric.buildActivity(BasicSceneCreatorActivity::class.java, intent).setup().get()
        idle()
        // the Advanced tab: hex entry
        activity.findViewById<ViewPager>(R.id.pager).currentItem = 2
        idle()
        val hex = activity.findViewById<EditText>(R.id.hexColourValueEditText)
        hex.setText("00FF88")
        // The hex value is committed through the editor's Done action, as a keyboard would commit
        // it, rather than relying on setText alone.
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        // Masked with 0xFFFFFF to drop the alpha byte, so an opaque 0xFF00FF88 compares equal to
        // 0x00FF88.
        assertEquals(0x00FF88, activity.colorPickerViewModel.currentColor.value!! and 0xFFFFFF)

        shadowOf(activity).clickMenuItem(me.jalnerel.jalnerel.R.id.action_save)
        idle()
        // Saving a palette first asks for a name in a platform AlertDialog. The first EditText
        // found in its window takes the name.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("Ocean")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val end = System.currentTimeMillis() + 5000
        // Polls for at most 5 s of wall-clock time until the activity is finishing. The result
        // checks below then run whether or not it finished, instead of the test hanging.
        while (!activity.isFinishing && System.currentTimeMillis() < end) idle()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("Ocean", shadowOf(activity).resultIntent.getStringExtra(BasicSceneCreatorActivity.PALETTE_NAME))
        val uuid = shadowOf(activity).resultIntent.getStringExtra("PALETTE_UUID_TAG")
        // The returned PALETTE_UUID_TAG is the key of the stored Palette. copyFromRealm detaches
        // the object, so it can still be read after use closes the Realm instance.
        val saved = Realm.getDefaultInstance().use { r -> r.where(Palette::class.java).equalTo("uuid", uuid).findFirst()?.let { r.copyFromRealm(it) } }
        assertNotNull(saved)
        assertEquals("Ocean", saved!!.name)
        // The saved palette must hold at least one colour, the one set from the hex value.
        assertTrue(saved.coloursArray.isNotEmpty())
    }

    /** a point of the colour wheel with no saturation (its disc's left edge) picks white, not the ring's full hue */
    @Test
    fun aPointWithNoSaturationPicksWhite() {
        org.koin.core.context.loadKoinModules(me.jalnerel.jalnerel.colorpicker.di.colorPickerModules)
        val intent = intentTo(BasicSceneCreator).putExtra("IS_STARTING_TUTORIAL", false).putExtra("IS_CREATING_PALETTE", true)
            .putExtra("ACCESSORY_UUID_TAG", null as String?).putExtra("FOR_SIMPLE_SCENE", false)
        val activity = Robolectric.buildActivity(BasicSceneCreatorActivity::class.java, intent).setup().get()
        idle()
        // Searches the activity's fragments and one level of their child fragments, since
        // ColorsFragment may be nested. first() fails the test if none is found.
        val colours = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
            .filterIsInstance<me.jalnerel.jalnerel.colorpicker.fragments.ColorsFragment>().first()
        // as the wheel publishes it: hue 120 (green) on the ring, saturation 0, full brightness
        colours.onHSBColor(120f, 0f, 1f)
        idle()
        // An exact match including alpha: saturation 0 at brightness 1 must give 0xFFFFFFFF
        // whatever the hue, here 120.
        assertEquals(Color.WHITE, activity.colorPickerViewModel.currentColor.value)
    }

    /** as the circadian settings start it for a time of day's temperature: its circadian mode, the white handed back for that time at full brightness */
    @Test
    fun circadianModeGivesTheWhiteBackForItsTimeOfDay() {
        // the colour picker's Koin modules load once per process (a lazy), Koin is restarted between tests
        org.koin.core.context.loadKoinModules(me.jalnerel.jalnerel.colorpicker.di.colorPickerModules)
        // Starts with time of day 2, 2700 K and a colour of brightness 0.4. The checks below
        // expect the same time back, a positive temperature, and brightness raised to 1.
        val intent = intentTo(BasicSceneCreator).putExtra("IS_CIRCADIAN_TEMP", true).putExtra("TimeOfDay", 2)
            .putExtra("TEMPERATURE", 2700f).putExtra("COLOR", android.graphics.Color.HSVToColor(floatArrayOf(30f, 0.5f, 0.4f)))
        val activity = Robolectric.buildActivity(BasicSceneCreatorActivity::class.java, intent).setup().get()
        idle()
        // The action bar title set to the circadian setting string shows that IS_CIRCADIAN_TEMP
        // selected that mode.
        assertEquals(activity.getString(me.jalnerel.jalnerel.R.string.circadian_setting), activity.supportActionBar!!.title)
        // Unlike the palette path, this save shows no name dialog, and the result is read after a
        // single idle().
        shadowOf(activity).clickMenuItem(me.jalnerel.jalnerel.R.id.action_save)
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals(2, result.getIntExtra("TimeOfDay", -1))
        assertTrue(result.getFloatExtra("TEMPERATURE", 0f) > 0f)
        // colorToHSV fills [hue, saturation, value]. hsv[2] is the brightness, checked to within
        // 0.01 of 1.
        val hsv = FloatArray(3).also { android.graphics.Color.colorToHSV(result.getIntExtra("COLOR", 0), it) }
        assertEquals(1f, hsv[2], 0.01f)
    }

    /** as a light's control view starts it for a basic scene, saved under the name of one already stored: the overwrite, confirmed, gives that one the new colour */
    @Test
    fun savingABasicSceneUnderAStoredNameOverwritesIt() {
        org.koin.core.context.loadKoinModules(me.jalnerel.jalnerel.colorpicker.di.colorPickerModules)
        // Stored before the activity starts: accessory light-1 for the intent to name, and a
        // BasicAnimation called Warm glow with colour 0x3366CC that the save must replace.
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            r.copyToRealmOrUpdate(Accessory().also { it.uuid = "light-1"; it.name = "Shapes" })
            r.copyToRealmOrUpdate(BasicAnimation("Warm glow", 0x3366CC))
        } }
        val intent = intentTo(BasicSceneCreator).putExtra("IS_CREATING_BASIC_SCENE", true).putExtra("ACCESSORY_UUID_TAG", "light-1")
        val activity = Robolectric.buildActivity(BasicSceneCreatorActivity::class.java, intent).setup().get()
        idle()
        // The colour is set on the view model's LiveData directly rather than picked through the
        // wheel.
        activity.colorPickerViewModel.currentColor.value = Color.RED

        shadowOf(activity).clickMenuItem(me.jalnerel.jalnerel.R.id.action_save)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The name given is the one already stored, which leads to the overwrite question.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("Warm glow")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the name dialog, a second dialog asks to confirm the overwrite. It is an appcompat
        // AlertDialog, not a platform one, and its positive button is pressed next.
        idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val end = System.currentTimeMillis() + 5000
        while (!activity.isFinishing && System.currentTimeMillis() < end) idle()

        assertTrue(activity.isFinishing)
        val saved = Realm.getDefaultInstance().use { r -> r.where(BasicAnimation::class.java).equalTo("name", "Warm glow").findAll().map { r.copyFromRealm(it) } }
        // Exactly one scene with this name must remain, so the save replaced the stored scene
        // instead of adding a second one.
        assertEquals(1, saved.size)
        // The first colour of that scene's palette must now be the red set above, not 0x3366CC.
        assertEquals(Color.RED, saved[0].palette!!.coloursArray[0])
    }
}
