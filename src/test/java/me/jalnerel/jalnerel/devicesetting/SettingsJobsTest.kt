/*
 * Drives the device settings, panel calibration, firmware update and Essentials control screens
 * against a light paired to StandInDevice, checking the commands and values each user action
 * produces on the device or in Realm. setUp gets the hub from TestLight.phone(), and most tests
 * first call pair(), which restarts the device under a fixed name, model and pairing id with no
 * pairings. Screens are built with open(), which passes the accessory's UUID as
 * ACCESSORY_UUID_TAG. Controls are found by walking the view tree with views(), text() and
 * button(). Tests that open Essentials screens call essentialsModules() before building them,
 * because Koin is restarted between tests.
 */
package me.jalnerel.jalnerel.devicesetting

import io.realm.Realm
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import me.jalnerel.jalnerel.devicesetting.activities.DeviceSettingActivity
import me.jalnerel.jalnerel.firmwareupdate.activities.FirmwareUpdatesActivity
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.PendingFirmwareUpdate
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.panelcalibration.activities.PanelCalibrationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import me.jalnerel.jalnerel.colorpicker.di.colorPickerModules
import me.jalnerel.jalnerel.essentials.di.essentialsModules
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Device settings, panel calibration and firmware updates of a light paired to the stand-in device, as its screens are opened. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var hub: HubConnectionService
    /**
     * Appended to short type prefixes to form the full characteristic types read and written on
     * the device.
     */
    private val vendor = "-CFA1-4D37-A10F-0071CEEEEEBD"

    @Before
    fun setUp() {
        // Only the hub is set up here; each test decides whether to pair, and with which model.
        hub = TestLight.phone()
    }

    @After
    fun tearDown() = TestLight.tearDown(hub)

    /**
     * Forwards to TestLight.await with the condition passed by name; the label names the step that
     * timed out.
     */
    private fun await(what: String, done: () -> Boolean) = TestLight.await(what, done = done)

    /** the stand-in light (a name and pairing id of its own, apart from other builds' lights on this machine's mDNS), paired */
    private fun pair(model: String = "NL42"): Accessory {
        // model is NL42 unless the test passes another. The Essentials tests pass NL45 and the
        // partner strip test NL62.
        StandInDevice.start(name = "Light T310", model = model, pairingId = "4A:2B:3C:4D:5E:10")
        // Pairings are cleared, so pairing starts from a device with no controllers.
        StandInDevice.removePairings()
        return TestLight.pair(hub)
    }

    /**
     * Looks the light up by pairing id, not UUID, and skips records marked deleted. It returns
     * null both when the record is marked deleted and when it is gone.
     */
    private fun accessory() = AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).firstOrNull { !it.isDeleted() }

    /**
     * Only the UUID goes into the intent; the screen finds the accessory from it.
     */
    private fun <T : Activity> open(cls: Class<T>, accessory: Accessory): T =
        Robolectric.buildActivity(cls, Intent(app, cls).putExtra("ACCESSORY_UUID_TAG", accessory.uuid)).setup().get()

    /** the Essentials screens load their Koin modules once per process (a lazy); Koin is restarted between tests */
    private fun essentialsModules() = loadKoinModules(listOf(colorPickerModules, essentialsModules))

    private fun views(v: View) = TestLight.views(v)

    /**
     * Returns the first TextView, in depth-first order, whose text equals the given string
     * exactly, or null. The awaits read null as "not shown yet".
     */
    private fun text(a: Activity, text: String) = views(a.window.decorView).firstOrNull { it is TextView && it.text.toString() == text }

    /** a button of the alert showing (the platform's or appcompat's) */
    private fun button(which: Int) = when (val d = ShadowDialog.getLatestDialog()) {
        is android.app.AlertDialog -> d.getButton(which)
        else -> (d as AlertDialog).getButton(which)
    }

    @Test
    fun deviceSettingsAssignATouchGestureIdentifyRenameAndDeleteTheLight() {
        val accessory = pair()
        val settings = open(DeviceSettingActivity::class.java, accessory)
        // Waits for both the request being sent and the Swipe up row being shown before anything
        // is tapped.
        await("touch gestures read") { "requestTouchConfig" in StandInDevice.commands && text(settings, "Swipe up") != null }

        // swipe up -> Power: the light keeps it and the row shows it
        generateSequence(text(settings, "Swipe up")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 1, 1) }
        // Position 1 of the dialog's list was picked above, which the comment calls Power. The
        // positive button confirms the choice.
        button(AlertDialog.BUTTON_POSITIVE).performClick()
        await("gesture on the light") { "configureTouch" in StandInDevice.commands }
        settings.findViewById<View>(R.id.locateButton).performClick()
        // The locate button's effect is seen as true on the device under type 14.
        await("identified") { StandInDevice.value("14") == true }

        // Walks up from the name label to the first ancestor with a click listener, since the
        // clickable target is an enclosing view rather than the label.
        generateSequence(settings.findViewById<View>(R.id.deviceNameValue)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // Drains the looper so the rename dialog exists before its field is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>().first().setText("Desk light")
        button(AlertDialog.BUTTON_POSITIVE).performClick()
        // Done once the Realm record carries the new name. The screen's label is then checked to
        // show the same name.
        await("renamed") { accessory()?.name == "Desk light" }
        assertEquals("Desk light", settings.findViewById<TextView>(R.id.deviceNameValue).text.toString())

        settings.findViewById<View>(R.id.deleteButton).performClick()
        button(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deletion is complete only when the device has no controllers left and no live record
        // remains.
        await("unpaired and gone") { StandInDevice.controllers.isEmpty() && accessory() == null }
    }

    @Test
    fun theBrightnessSensorIsCalibratedBeforeItTurnsOn() {
        val settings = open(DeviceSettingActivity::class.java, pair())
        await("sensor read") { "requestBrightnessSensorConfig" in StandInDevice.commands }
        // uncalibrated: switching it on asks for the calibration, and nothing is written yet
        settings.toggleBrightnessSensor(true)
        // Presses the positive button of the dialog that asks for calibration.
        button(AlertDialog.BUTTON_POSITIVE).performClick()
        // Drains the looper so the calibration dialog fragment is added before it is searched for.
        shadowOf(Looper.getMainLooper()).idle()
        // first() fails the test if no calibration dialog fragment was shown.
        val calibration = settings.supportFragmentManager.fragments.first { it is me.jalnerel.jalnerel.customui.BrightnessSensorCalibrationDialog }
        calibration.requireView().findViewById<View>(me.jalnerel.jalnerel.R.id.calibrationButton).performClick()
        // Requires both the view model's calibrated flag and the dialog's removal.
        await("calibrated by the light") { settings.deviceSettingsViewModel.isCalibrated && !calibration.isAdded }
        // Calibrating alone must not have written the sensor config.
        assertTrue("setBrightnessSensorConfig" !in StandInDevice.commands)
        // The second toggle, made after calibration, is the one expected to write the config.
        settings.toggleBrightnessSensor(true)
        await("sensor on") { "setBrightnessSensorConfig" in StandInDevice.commands }
    }

    @Test
    fun panelCalibrationShowsWhitesPreviewsAndSavesOnTheLightOrDiscardsOnLeaving() {
        val accessory = pair()
        val calibration = open(PanelCalibrationActivity::class.java, accessory)
        await("calibration started") { "startPrCalibration" in StandInDevice.commands }
        // The current white is read before the change, so the await can detect a different value.
        val kelvin = StandInDevice.value("A18E5901$vendor")
        val bar = calibration.findViewById<SeekBar>(me.jalnerel.jalnerel.panelcalibration.R.id.temperatureSeekBar)
        bar.progress = 2000
        // Calling onStopTrackingTouch after setting progress to 2000 imitates releasing the bar
        // there.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        await("white on the light") { StandInDevice.value("A18E5901$vendor") != kelvin }

        val next = calibration.findViewById<View>(me.jalnerel.jalnerel.panelcalibration.R.id.nextButton)
        next.performClick()
        // The first Next shows the preview container, and the second Next saves.
        assertEquals(View.VISIBLE, calibration.findViewById<View>(me.jalnerel.jalnerel.panelcalibration.R.id.calibratePreviewContainer).visibility)
        next.performClick()
        // Saved means apply was sent and the activity is finishing.
        await("saved") { "applyPrCalibration" in StandInDevice.commands && calibration.isFinishing }

        // once more, left with back: the light drops what was set
        val again = Robolectric.buildActivity(PanelCalibrationActivity::class.java,
            Intent(app, PanelCalibrationActivity::class.java).putExtra("ACCESSORY_UUID_TAG", accessory.uuid)).setup()
        // Commands build up over the whole test, so a count of two tells the second start from the
        // first.
        await("started again") { StandInDevice.commands.count { it == "startPrCalibration" } == 2 }
        again.get().onBackPressed()
        // The activity is taken through pause, stop and destroy after back is pressed, after which
        // discard is expected on the device.
        again.pause().stop().destroy()
        await("discarded") { "discardPrCalibration" in StandInDevice.commands }
    }

    @Test
    fun firmwareUpdatesListTheLightAndStartTheUpdateItOffers() {
        val accessory = pair()
        // the light learned of a newer firmware
        StandInDevice.set("A18E1904$vendor", true)
        StandInDevice.set("A18E1905$vendor", "9.3.0")
        // Built with no extras; the screen lists the paired lights itself.
        val updates = Robolectric.buildActivity(FirmwareUpdatesActivity::class.java).setup().get()
        // A lambda, so the button is looked up again on every call rather than held from an
        // earlier layout.
        val button = { views(updates.window.decorView).firstOrNull { it.id == me.jalnerel.jalnerel.R.id.hubUpdateButton } as TextView? }
        // The light's row must be listed and the button enabled with the update label.
        await("update offered") { text(updates, accessory.name!!) != null && button()?.isEnabled == true && button()?.text == updates.getString(me.jalnerel.jalnerel.R.string.update) }
        button()!!.performClick()
        await("update installing") {
            // Installing means the device got the start value and the screen's pending entry moved
            // to UPDATING.
            StandInDevice.value("A18E1902$vendor") == true && updates.pendingFirmwareUpdates[accessory.uuid]!!.updateState == PendingFirmwareUpdate.UPDATE_STATE.UPDATING
        }
    }

    @Test
    fun anEssentialsBulbsUpdateFailsWhenItIsNotFoundOverBluetooth() {
        val accessory = pair("NL45")
        StandInDevice.set("A18E1904$vendor", true)
        StandInDevice.set("A18E1905$vendor", "9.3.0")
        // The Bluetooth and location permissions are granted so the update can go on to its scan.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.ACCESS_FINE_LOCATION)
        val updates = Robolectric.buildActivity(FirmwareUpdatesActivity::class.java).setup().get()
        val button = { views(updates.window.decorView).firstOrNull { it.id == me.jalnerel.jalnerel.R.id.hubUpdateButton } as TextView? }
        await("update offered") { button()?.isEnabled == true && button()?.text == updates.getString(me.jalnerel.jalnerel.R.string.update) }
        button()!!.performClick()
        // A lambda read at each check; !! fails the test if the light has no pending update entry.
        val state = { updates.pendingFirmwareUpdates[accessory.uuid]!!.updateState }
        // Right after the click, the entry is still waiting, before any scan result.
        assertEquals(PendingFirmwareUpdate.UPDATE_STATE.WAITING_TO_UPDATE, state())
        // the update goes over a temporary Bluetooth link: no bulb answers the scan in its 10 s (no radio here)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        // After the looper has advanced 11 s, past the 10 s scan, the entry must reach
        // UPDATE_FAILED.
        await("update failed") { state() == PendingFirmwareUpdate.UPDATE_STATE.UPDATE_FAILED }
        // The update never started on the device.
        assertTrue(StandInDevice.value("A18E1902$vendor") != true)
    }

    @Test
    fun essentialsControlShowsTheCircadianTimelineTurnsTheBulbOffAndSetsItsBrightness() {
        // an Essentials bulb (NL45) that answers over the network, as the code's IP path allows; its own link is Bluetooth
        val accessory = pair("NL45")
        // NL45 must be reported as an Essentials accessory for the Essentials screens to apply.
        assertTrue(accessory.isEssentials)
        // circadian lighting is on: the timeline shows in place of the colour wheel
        StandInDevice.set("100", true)
        essentialsModules()
        val control = open(me.jalnerel.jalnerel.essentials.activities.EssentialsControlActivity::class.java, accessory)
        // The Timeline fragment shown is how the circadian state set on the device appears on
        // screen.
        await("circadian timeline") { control.supportFragmentManager.findFragmentByTag("Timeline")?.isVisible == true }
        val switch = control.findViewById<android.widget.CompoundButton>(me.jalnerel.jalnerel.essentials.R.id.deviceSwitch)
        await("on state shown") { switch.isChecked }
        // Clicked only after the switch shows on, so the click turns the bulb off.
        switch.performClick()
        await("bulb off") { StandInDevice.value("25") == false }
        val slider = control.findViewById<me.jalnerel.jalnerel.customui.CustomSlider>(me.jalnerel.jalnerel.essentials.R.id.brightnessBar).slider
        slider.value = 40f
        // onStopTrackingTouch is declared on the slider's superclass and is not public, so
        // reflection calls it to imitate the finger's release.
        slider.javaClass.superclass.getDeclaredMethod("onStopTrackingTouch").apply { isAccessible = true }.invoke(slider)
        // The value is cast to Number and converted to Int, so it passes whether it is read back
        // as Int, Long or a whole Float.
        await("brightness 40") { (StandInDevice.value("8") as Number).toInt() == 40 }
    }

    @Test
    fun smarterPartnerControlTurnsTheStripOff() {
        val accessory = pair("NL62")
        essentialsModules()
        val control = open(me.jalnerel.jalnerel.essentials.activities.SmarterPartnerControlActivity::class.java, accessory)
        // A lambda returning the first SwitchCompat in the tree, found afresh on each call.
        val switch = { views(control.window.decorView).filterIsInstance<androidx.appcompat.widget.SwitchCompat>().first() }
        await("on state shown") { switch().isChecked }
        switch().performClick()
        await("strip off") { StandInDevice.value("25") == false }
    }

    @Test
    fun essentialsControlSendsTheLastBrightnessReleased() {
        val accessory = pair("NL45")
        essentialsModules()
        val control = open(me.jalnerel.jalnerel.essentials.activities.EssentialsControlActivity::class.java, accessory)
        val slider = control.findViewById<me.jalnerel.jalnerel.customui.CustomSlider>(me.jalnerel.jalnerel.essentials.R.id.brightnessBar).slider
        // The release method is looked up once and reused for both releases.
        val release = slider.javaClass.superclass.getDeclaredMethod("onStopTrackingTouch").apply { isAccessible = true }
        // released at 30, then at once at 60: the bulb ends at 60
        slider.value = 30f
        release.invoke(slider)
        slider.value = 60f
        // The two releases come with no wait between them; the bulb must end at 60, the value of
        // the later release.
        release.invoke(slider)
        await("brightness 60") { (StandInDevice.value("8") as Number).toInt() == 60 }
    }

    /** a favourite basic scene of an Essentials bulb on its Favorites tab: sharing it to the community does nothing (only scenes are shared); deleted and confirmed, it is gone */
    @Test
    fun essentialsControlDeletesAFavouriteBasicSceneFromTheFavoritesTab() {
        val accessory = pair("NL45")
        essentialsModules()
        val fav = me.jalnerel.jalnerel.models.BasicAnimation("Evening amber", 0xFFA040).also { it.isFav = true }
        // Stored as a favourite before the screen opens, so the Favorites tab lists it.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(fav) } }
        val control = open(me.jalnerel.jalnerel.essentials.activities.EssentialsControlActivity::class.java, accessory)
        TestLight.tap(control, control.getString(me.jalnerel.jalnerel.R.string.favorites))
        // Finds the swipeLayout row that holds an effectNameTextView reading Evening amber. It is
        // a lambda so each step looks the row up again.
        val row = { views(control.window.decorView).firstOrNull { it.id == me.jalnerel.jalnerel.R.id.swipeLayout &&
            views(it).any { v -> v.id == me.jalnerel.jalnerel.R.id.effectNameTextView && (v as TextView).text == "Evening amber" } } }
        await("the favourite listed") { row() != null }
        row()!!.findViewById<View>(me.jalnerel.jalnerel.R.id.moreButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = views(ShadowDialog.getLatestDialog().window!!.decorView).first { it is android.widget.ListView } as android.widget.ListView
        // The menu index is found by matching the item's text rather than a fixed position;
        // first() fails if the share entry is missing.
        val share = (0 until menu.count).first { menu.adapter.getItem(it).toString() == control.getString(me.jalnerel.jalnerel.R.string.shareToCommunity) }
        // After this item click the test goes straight on to delete; no share result is checked.
        menu.performItemClick(null, share, menu.adapter.getItemId(share))
        // long-pressed open, its delete pressed and confirmed
        row()!!.findViewById<View>(me.jalnerel.jalnerel.R.id.cellLayout).performLongClick()
        row()!!.findViewById<View>(me.jalnerel.jalnerel.R.id.deleteButton).performClick()
        // Drains the looper so the delete confirmation dialog exists before its button is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        button(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Counts by the scene's uuid in a fresh Realm instance on every poll until none is left.
        await("the basic scene deleted") { Realm.getDefaultInstance().use { r ->
            r.where(me.jalnerel.jalnerel.models.BasicAnimation::class.java).equalTo("uuid", fav.uuid).count() == 0L } }
    }

    @Test
    fun deviceSettingsOfALightNoLongerStoredClose() {
        val settings = Robolectric.buildActivity(DeviceSettingActivity::class.java,
            Intent(app, DeviceSettingActivity::class.java).putExtra("ACCESSORY_UUID_TAG", "gone")).create().get()
        // Only create() runs. The unknown UUID "gone" leaves the activity already finishing, with
        // no start or resume.
        assertTrue(settings.isFinishing)
    }

    @Test
    fun essentialsControlTurnsCircadianLightingOnWithTheBulbsTimePlaceAndSetting() {
        val accessory = pair("NL45")
        essentialsModules()
        // Every CircadianLighting record is deleted, so no place is set yet.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(me.jalnerel.jalnerel.models.CircadianLighting::class.java) } }
        val control = open(me.jalnerel.jalnerel.essentials.activities.EssentialsControlActivity::class.java, accessory)
        // the circadian swatch: the one on top in the first cell (the list is built twice, the second time with it)
        val swatch = { views(control.window.decorView).filterIsInstance<me.jalnerel.jalnerel.colorpicker.customui.ColorSelectorButtonView>().last { it.left == 0 && it.top == 0 } }
        // Waits for more than 8 swatches, so the list has been built with the circadian swatch
        // included.
        await("swatches") { views(control.window.decorView).count { it is me.jalnerel.jalnerel.colorpicker.customui.ColorSelectorButtonView } > 8 }
        // no place yet: the circadian swatch opens the circadian settings, a city is chosen and saved
        swatch().performClick()
        // Robolectric records the started intent without starting the activity, so
        // CircadianSettingActivity is built from that intent here.
        val settingsIntent = shadowOf(control).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(me.jalnerel.jalnerel.activities.CircadianSettingActivity::class.java, settingsIntent).setup().get()
        settings.findViewById<View>(me.jalnerel.jalnerel.R.id.edit_location).performClick()
        val searchIntent = shadowOf(settings).nextStartedActivityForResult.intent
        val search = Robolectric.buildActivity(me.jalnerel.jalnerel.activities.LocationSearchActivity::class.java, searchIntent).setup().get()
        // The query text Ams goes in, and the looper is drained next so results are listed.
        search.findViewById<EditText>(me.jalnerel.jalnerel.R.id.search_location_text).setText("Ams")
        shadowOf(Looper.getMainLooper()).idle()
        // The first result row is clicked; !! fails the test if no result view exists.
        search.findViewById<androidx.recyclerview.widget.RecyclerView>(me.jalnerel.jalnerel.R.id.location_search_results).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The search activity's result is handed back to the settings screen, as the platform
        // would deliver it.
        shadowOf(settings).receiveResult(searchIntent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        // Save is called with a null view.
        settings.saveButtonClicked(null)
        // the bulb gets its time, place (longitude, latitude x 1000) and setting
        val bytes = { type: String -> (StandInDevice.value(type) as String?)?.let { java.util.Base64.getDecoder().decode(it) } }
        // Waits until all three types hold a value, each decoded from Base64.
        await("place written") { bytes("102") != null && bytes("101") != null && bytes("143") != null }
        // Pins the exact place bytes, printed as lowercase hex with two digits per byte.
        assertEquals("000013280000cc8f", bytes("102")!!.joinToString("") { "%02x".format(it) })
        // Returns the settings result to the control screen so it sees the place now set.
        shadowOf(control).receiveResult(settingsIntent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        // the swatch again: confirmed, circadian lighting goes on, read back into the timeline
        swatch().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The second tap on the swatch asks for confirmation, and its positive button turns
        // circadian lighting on.
        button(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        await("auto CCT on") { StandInDevice.value("100") == true }
        // The timeline shows again once the on state has been read back.
        await("circadian timeline") { control.supportFragmentManager.findFragmentByTag("Timeline")?.isVisible == true }
    }

    /** the retain on/off switch of an Essentials bulb writes its TLV to the bulb's command interface (no reply is read over IP) */
    @Test
    fun anEssentialsBulbsRetainOffStateGoesToItsCommandInterface() {
        val accessory = pair("NL45")
        val settings = open(DeviceSettingActivity::class.java, accessory)
        // The command-interface value Base64-decoded into a byte list, or null while nothing has
        // been written.
        val ci = { (StandInDevice.value("A28E1902$vendor") as String?)?.let { java.util.Base64.getDecoder().decode(it).toList() } }
        // Expected bytes: a TLV with an empty string when there is no value, otherwise the TLV
        // with the given bytes. They are compared as lists because ByteArray equality is by
        // identity.
        val tlv = { type: me.jalnerel.jalnerel.homekitclient.tlv.TlvType, v: ByteArray? ->
            (if (v == null) me.jalnerel.jalnerel.homekitclient.tlv.Tlv(type, "") else me.jalnerel.jalnerel.homekitclient.tlv.Tlv(type, v)).formattedByteArray().toList() }
        // the screen asks the bulb for its state first
        await("state asked") { ci() == tlv(me.jalnerel.jalnerel.homekitclient.tlv.TlvType.READ_RETAIN_OFF_STATE, null) }
        val switch = settings.findViewById<android.widget.CompoundButton>(me.jalnerel.jalnerel.devicesetting.R.id.retainOnOffStateSwitch)
        switch.performClick()
        // isChecked is read after the click, so the expected byte follows the switch's new state:
        // 1 when on, 0 when off.
        await("retain off state written") { ci() == tlv(me.jalnerel.jalnerel.homekitclient.tlv.TlvType.WRITE_RETAIN_OFF_STATE, byteArrayOf(if (switch.isChecked) 1 else 0)) }
    }
}
