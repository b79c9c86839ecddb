/*
 * Pairs the test phone's hub with StandInDevice and drives three settings screens of the paired
 * light, checking what reaches the device. The cloud server is started once for the class and
 * reset before each test. The device is started and cleared of pairings before TestLight.phone()
 * supplies the hub that tearDown returns to TestLight.tearDown. Anything that crosses threads,
 * such as pairing, provisioning or writes landing on the device, is waited for with await, which
 * polls a labelled condition. StandInDevice.onWrite captures raw writes to one characteristic type
 * so they can be checked later.
 */
package me.jalnerel.jalnerel.devicesetting

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.devicesetting.activities.DeviceSettingActivity
import me.jalnerel.jalnerel.devicesetting.fragments.DeviceSettingBackupFragment
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.panelcalibration.activities.PanelCalibrationActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Base64

/** A paired light's settings: cloud backup and restore, a panel of its layout calibrated on its own, rhythm legacy mode. */
@RunWith(RobolectricTestRunner::class)
class LightSettingsJobsTest {
    companion object {
        /**
         * Runs once for the whole class. State left on the server by one test is cleared by reset
         * in setUp.
         */
        @BeforeClass @JvmStatic fun cloud() { CloudServer.start() }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Appended to short type prefixes to form the full types the device is read and written under,
     * for example "A18EB902" + vendor.
     */
    private val vendor = "-CFA1-4D37-A10F-0071CEEEEEBD"
    private lateinit var hub: HubConnectionService

    @Before fun setUp() {
        // The cloud is cleared and the device restarted without pairings before the hub is made,
        // so each test pairs from scratch.
        CloudServer.reset()
        StandInDevice.start()
        StandInDevice.removePairings()
        hub = TestLight.phone()
    }

    /**
     * Hands the hub back so TestLight can end its work along with the test.
     */
    @After fun tearDown() = TestLight.tearDown(hub)

    /**
     * Forwards to TestLight.await, passing the condition by name; the label is what a timeout
     * reports.
     */
    private fun await(what: String, done: () -> Boolean) = TestLight.await(what, done = done)

    @Test
    fun backupSwitchedOnAndTheLightRestoredFromTheCloudsBackup() {
        // An account must exist before the light is paired and provisioned to it.
        TestLight.signUp()
        val light = TestLight.pair(hub)
        // as MainActivity does on resuming with the light added: provisioned to the account
        (app as JalnerelApplication).addDeviceProvisioningJobInBackground(light, "ADD")
        // Reads a fresh Realm copy on every poll, so an isProvisioned flag set by the background
        // job becomes visible.
        await("provisioned") { AccessoryRealmFinder.findAccessoryCopyFromUUID(light.uuid!!)?.isProvisioned == true }
        // A canned backup record for the light's serial is fed to the cloud before the settings
        // screen opens.
        CloudServer.feed("backup", """{"serial":"S21020A0001","time":1765000000}""")
        val settings = Robolectric.buildActivity(DeviceSettingActivity::class.java,
            Intent(app, DeviceSettingActivity::class.java).putExtra("ACCESSORY_UUID_TAG", light.uuid)).setup().get()
        // single() fails if there is no backup fragment or more than one.
        val card = settings.supportFragmentManager.fragments.filterIsInstance<DeviceSettingBackupFragment>().single()
        val switch = card.requireView().findViewById<Switch>(R.id.syncedStateSwitch)
        // the light's cloud sync state 0: backup off until the user turns it on and confirms
        await("the backup state read") { switch.isEnabled }
        assertTrue(!switch.isChecked)
        // The click opens a confirmation dialog, whose positive button is pressed next.
        switch.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Compared with 2L, so the value read back must be a Long; an Int 2 would not be equal to
        // it.
        await("backup on on the light") { StandInDevice.value("A18EB902$vendor") == 2L }

        // the cloud's backup date for the light's serial, and restore from it
        val lastSynced = card.requireView().findViewById<TextView>(R.id.lastSyncedText)
        // The date row becomes visible once the cloud's backup for the serial has been read.
        await("the backup date") { lastSynced.visibility == View.VISIBLE }
        card.requireView().findViewById<View>(R.id.restoreFromBackupLayout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Restoring is accepted once the device holds true under the restore type.
        await("the light asked to restore") { StandInDevice.value("A18EB903$vendor") == true }
    }

    @Test
    fun aPanelPressedIsCalibratedAlone() {
        val light = TestLight.pair(hub)
        // A list that is safe to add to from another thread, because onWrite is called on the
        // device's own thread.
        val written = java.util.concurrent.CopyOnWriteArrayList<JSONObject>() // the stand-in adds from its own thread
        // Keeps only writes to one type, each Base64-decoded and parsed as JSON. Writes to any
        // other type are ignored.
        StandInDevice.onWrite = { type, value -> if (type == "A18E6903$vendor") written += JSONObject(String(Base64.getDecoder().decode(value as String))) }
        val calibration = Robolectric.buildActivity(PanelCalibrationActivity::class.java,
            Intent(app, PanelCalibrationActivity::class.java).putExtra("ACCESSORY_UUID_TAG", light.uuid)).setup().get()
        await("calibration started") { "startPrCalibration" in StandInDevice.commands }
        // the layout's three panels, each pressed through its touch button (each after its border's hit area)
        val panels = TestLight.views(calibration.window.decorView).filter { it.javaClass == Button::class.java }.toList()
        // Six Buttons for three panels, two per panel as the comment above says. Comparing
        // javaClass exactly leaves out subclasses of Button.
        assertEquals(6, panels.size)
        fun press(v: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // A down event then an up event at the view's centre, both timed at 0, dispatched
            // straight to the view so that its own touch handling runs.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, v.width / 2f, v.height / 2f, 0)) }
        val brightness = calibration.findViewById<SeekBar>(me.jalnerel.jalnerel.panelcalibration.R.id.brightnessSeekBar)
        // Setting the progress and then calling onStopTrackingTouch imitates releasing a drag at
        // that value.
        fun drag(to: Int) { brightness.progress = to; shadowOf(brightness).onSeekBarChangeListener.onStopTrackingTouch(brightness) }

        // nothing selected: the bar writes nothing
        drag(40)
        // panels[1] is the second Button, which under the border-then-touch order above is the
        // first panel's touch button.
        press(panels[1])
        drag(60)
        await("the panel's factors") { written.any { it.optString("command") == "setPrCalibration" } }
        val set = written.last { it.optString("command") == "setPrCalibration" }.toString()
        // The last setPrCalibration must name exactly one panelId and carry brightness 60, so the
        // factors reach the pressed panel alone.
        assertTrue(set, Regex("\"panelId\"").findAll(set).count() == 1 && set.contains("\"brightness\":60"))
        // Exactly one such write: the drag to 40, made before any panel was pressed, sent nothing.
        assertEquals(1, written.count { it.optString("command") == "setPrCalibration" })
    }

    @Test
    fun rhythmLegacyModeIsWrittenToAThreadBorderRouterAndReadBack() {
        // its hardware revision a Thread border router's, set on the running light: a restart under the same mDNS name
        // while the phone browses could leave the phone without it
        StandInDevice.set("53", "1.2-0")
        val light = TestLight.pair(hub)
        val settings = Robolectric.buildActivity(DeviceSettingActivity::class.java,
            Intent(app, DeviceSettingActivity::class.java).putExtra("ACCESSORY_UUID_TAG", light.uuid)).setup().get()
        var button: TextView? = null
        // button is assigned inside the condition, so once the card appears it holds the view for
        // the steps below.
        await("the remote control card") { button = settings.findViewById(R.id.enableThreadLayout); button != null }
        // Before any switch, the button offers to enable Thread.
        assertEquals(app.getString(me.jalnerel.jalnerel.R.string.enableThread), button!!.text.toString())
        button!!.performClick()
        settings.findViewById<View>(R.id.okButton).performClick()
        // okButton and then yesButton: the screen's popup takes two confirmations before it writes
        // the mode.
        settings.findViewById<View>(R.id.yesButton).performClick()
        // Requires both the read-back command and the overlay gone, so the screen has finished
        // before the stored mode is checked.
        await("written and read back") { "getRhythmLegacyMode" in StandInDevice.commands && settings.findViewById<View>(R.id.popupOverlay).visibility == View.GONE }
        assertTrue("setRhythmLegacyMode" in StandInDevice.commands)
        // After the first switch the stored record holds mode 1.
        assertEquals(1, AccessoryRealmFinder.findAccessoryCopyFromUUID(light.uuid!!)!!.rhythmLegacyMode)
        // the screen keeps the new mode: the next switch writes the other one (2, Thread)
        val written = java.util.concurrent.CopyOnWriteArrayList<Int>()
        // Collects legacyMode only from setRhythmLegacyMode commands; other commands on the same
        // type are dropped.
        StandInDevice.onWrite = { type, value -> if (type == "A18E6903$vendor") JSONObject(String(Base64.getDecoder().decode(value as String)))
            .takeIf { it.optString("command") == "setRhythmLegacyMode" }?.let { written += it.getInt("legacyMode") } }
        button!!.performClick()
        settings.findViewById<View>(R.id.okButton).performClick()
        settings.findViewById<View>(R.id.yesButton).performClick()
        await("the second mode written") { written.isNotEmpty() }
        // Exactly one write, with mode 2: the screen kept mode 1 as current and switched to the
        // other mode.
        assertEquals(listOf(2), written)
    }
}
