package me.jalnerel.jalnerel.nanoleafremote

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.os.Looper
import io.realm.Realm
import me.jalnerel.jalnerel.activities.HubsAndLightsActivity
import me.jalnerel.jalnerel.customui.remote.RemoteDeviceTypeDialog
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.nanoleafremote.activities.RemoteAnimationsActivity
import me.jalnerel.jalnerel.nanoleafremote.activities.RemoteSideActivity
import me.jalnerel.jalnerel.nanoleafremote.activities.RemotesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Remotes paired to the stand-in light: locate, a side's scene written to the light (its settings: RemoteUnpairJobsTest). */
@RunWith(RobolectricTestRunner::class)
class RemotesJobsTest {
    /**
     * Read on each use, so it always returns the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private var hub: HubConnectionService? = null

    @After
    fun tearDown() = TestLight.tearDown(hub)

    /**
     * Passes the condition by name, leaving TestLight.await's other parameters at their defaults.
     */
    private fun await(what: String, done: () -> Boolean) = TestLight.await(what, done = done)

    /** a remote paired on the stand-in light, then the light paired as the add-device flow does */
    private fun pairLightAndRemote(uid: Long) {
        StandInDevice.start()
        StandInDevice.removePairings()
        // the in-memory Realm outlives a test: no remote left from another class's test
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(Remote::class.java) } }
        StandInDevice.pairRemote(uid)
        hub = TestLight.phone().also { TestLight.pair(it) }
        await("the remote read from the light") { remote(uid)?.pairedAccessoryPairingIdsList?.contains(StandInDevice.pairingId) == true }
    }

    private fun remote(uid: Long): Remote? = Remote.getCopyFromUUID(uid.toString())

    /** the light's name as the app keeps it (its advertised name) */
    private val light get() = AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).first { !it.isDeleted() }.name!!

    private fun views(v: View) = TestLight.views(v)

    /**
     * Matches exact text on shown TextViews only, returning the first in view-tree order or null.
     */
    private fun text(root: View, text: String) = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text && it.isShown }

    /** the row (or button) holding the text, as a finger taps it */
    private fun tap(root: View, text: String) {
        // Fails at once with the missing text instead of waiting.
        var v: View = text(root, text) ?: error("no '$text' showing")
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call returns the
     * next activity started.
     */
    private fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun aPairedRemoteIsLocatedAndGetsASidesSceneOnTheLight() {
        // Uid 5551 is the id checked later in identifiedRemotes, remoteSideEffect and the Realm
        // read-back.
        pairLightAndRemote(5551)
        val remotes = Robolectric.buildActivity(RemotesActivity::class.java).setup().get()
        val root = remotes.window.decorView
        await("the remote on screen") { text(root, light) != null }

        tap(root, "Locate")
        // Waits until the device has been asked to identify remote 5551.
        await("the light told to identify the remote") { 5551L in StandInDevice.identifiedRemotes }

        // side 1 -> the light -> a colour scene
        tap(root, "1")
        // Tapping side "1" must have started RemoteSideActivity, and that intent builds the next
        // screen with its extras.
        val side = next(remotes)
        assertEquals(RemoteSideActivity::class.java.name, side.component!!.className)
        val sideActivity = Robolectric.buildActivity(RemoteSideActivity::class.java, side).setup().get()
        tap(sideActivity.window.decorView, light)
        val pick = next(sideActivity)
        val animations = Robolectric.buildActivity(RemoteAnimationsActivity::class.java, pick).setup().get()
        tap(animations.window.decorView, "Color")
        await("colour scenes") { text(animations.window.decorView, "Northern Lights") != null }
        tap(animations.window.decorView, "Northern Lights")
        // The side tapped as "1" is checked at index 0, first on the device and then in the remote
        // the app reads back.
        await("the side's scene on the light") { StandInDevice.remoteSideEffect(5551, 0) == "Northern Lights" }
        await("the side's scene read back") {
            // Passes if any action on side 0 names the scene.
            remote(5551)!!.remoteSideAtIndex(0)?.remoteSideActionsArray?.any { it.animationName == "Northern Lights" } == true
        }
    }

    /** a rotation while the add-remote light-type dialog shows: it shows again with the home's light */
    @Test
    fun theRemotesLightTypeDialogShowsAgainAfterARotation() {
        StandInDevice.start()
        StandInDevice.removePairings()
        hub = TestLight.phone().also { TestLight.pair(it) }
        val picker = Robolectric.buildActivity(HubsAndLightsActivity::class.java,
            Intent(app, HubsAndLightsActivity::class.java).putExtra(HubsAndLightsActivity.ADD_DEVICE_TAG, true)).setup()
        // Opens the light-type dialog as the add-remote flow does.
        HubsAndLightsActivity.addRemote(picker.get())
        // Runs pending main-thread work so the dialog fragment is committed before the activity is
        // recreated.
        shadowOf(Looper.getMainLooper()).idle()
        // Destroys and rebuilds the activity as a rotation would, so the fragment manager must
        // restore the dialog.
        picker.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // single() also fails if the rotation left two copies of the dialog.
        val shown = picker.get().supportFragmentManager.fragments.filterIsInstance<RemoteDeviceTypeDialog>().single()
        assertTrue(shown.dialog!!.isShowing)
        await("the light listed") { text(shown.dialog!!.window!!.decorView, light) != null }
    }

    @Test
    fun theAddRemoteWalkthroughEndsOnTheDashboard() {
        // Installs the feature splits so the add-remote walkthrough can be reached.
        FeatureSplits.install(app)
        val intent = me.jalnerel.jalnerel.utilities.intentTo(me.jalnerel.jalnerel.utilities.dashboard.AddRemote).putExtra("DeviceType", 2)
        val walk = Robolectric.buildActivity(me.jalnerel.jalnerel.nanoleafremote.activities.AddRemoteActivity::class.java, intent).setup().get()
        val next = walk.findViewById<View>(R.id.nextStepArrow)
        // Two taps move to the third onboarding step, checked by its title below.
        next.performClick(); next.performClick()
        assertTrue(text(walk.window.decorView, walk.getString(me.jalnerel.jalnerel.R.string.remoteOnboardingStep3Title)) != null)
        // The tap on the last step must finish the walkthrough and start the dashboard.
        next.performClick()
        assertTrue(walk.isFinishing)
        val main = next(walk)
        assertEquals(me.jalnerel.jalnerel.activities.dashboard.MainActivity::class.java.name, main.component!!.className)
        // The default of -1 makes a missing tab extra fail instead of passing as 0.
        assertEquals(0, main.getIntExtra("SELECT_TAB_KEY", -1))
    }

    /** A light that carries a remote's id: the remote's view model finds it as the remote's light. */
    @Test
    fun theRemotesLightIsTheOneCarryingItsId() {
        // Builds an unmanaged accessory with one service holding a REMOTE_UID characteristic set
        // to 5553, the id of the remote looked up below.
        val light = me.jalnerel.jalnerel.models.Accessory().apply { uuid = "remote-5553-light"; services = io.realm.RealmList(me.jalnerel.jalnerel.models.Service().apply {
            uuid = "remote-5553-info"; type = "3E"; characteristics = io.realm.RealmList(me.jalnerel.jalnerel.models.Characteristic().apply {
                uuid = "remote-5553-uid"; type = me.jalnerel.jalnerel.models.Characteristic.REMOTE_UID; longValue = 5553 }) }) }
        // Saved to the default Realm, the store the view model searches.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(light) } }
        // The remote's uuid "5553" has to match the characteristic's long value 5553 for this
        // light to be found.
        val found = me.jalnerel.jalnerel.nanoleafremote.viewmodels.RemoteViewModel(app).accessoryForRemote(Remote().apply { uuid = "5553" })?.uuid
        // Deletes the accessory before the assertion so that a failure does not leave it in the
        // Realm, which outlives this test.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.where(me.jalnerel.jalnerel.models.Accessory::class.java).equalTo("uuid", "remote-5553-light").findAll().deleteAllFromRealm() } }
        assertEquals("remote-5553-light", found)
    }
}
