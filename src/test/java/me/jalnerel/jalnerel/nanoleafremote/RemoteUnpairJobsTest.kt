package me.jalnerel.jalnerel.nanoleafremote

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.nanoleafremote.activities.RemotesActivity
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A remote unpaired from its only light in its settings (RemoteSettingsFragment): the light drops it, the app too. */
@RunWith(RobolectricTestRunner::class)
class RemoteUnpairJobsTest {
    /**
     * Nullable and set only once the test reaches the phone step, so tearDown receives null if
     * setup fails before that.
     */
    private var hub: HubConnectionService? = null

    @After
    fun tearDown() = TestLight.tearDown(hub)

    /**
     * Only a TextView with exactly this text that is currently shown counts, so hidden copies of
     * the light's name in other pages are not matched.
     */
    private fun shown(root: View, text: String) = TestLight.views(root).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }

    @Test
    fun unpairingTheRemoteFromItsOnlyLightDropsIt() {
        StandInDevice.start()
        // Clears earlier pairings on the device so the remote paired next is its only one.
        StandInDevice.removePairings()
        StandInDevice.pairRemote(5552)
        hub = TestLight.phone()
        val light = TestLight.pair(hub!!).name!!
        // The app stores the remote under its uid as a string, so 5552 is looked up as "5552".
        TestLight.await("the remote read from the light") { Remote.getCopyFromUUID("5552") != null }
        val remotes = Robolectric.buildActivity(RemotesActivity::class.java).setup().get()
        TestLight.await("the remote on screen") { shown(remotes.window.decorView, light) != null }
        shadowOf(remotes).clickMenuItem(R.id.action_remote_settings)
        // Waits until a dialog exists and shows the light's name; a dialog without it keeps the
        // wait going.
        TestLight.await("remote settings") { ShadowDialog.getLatestDialog()?.let { shown(it.window!!.decorView, light) } != null }
        var row = shown(ShadowDialog.getLatestDialog().window!!.decorView, light)!!
        // The matched text sits inside its row, so parents are climbed until a clickable one is
        // found, the view a tap would reach.
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestLight.await("the light told to drop the remote") { "deleteRemotes" in StandInDevice.commands }
        // paired to no light any more: gone from Realm, and the page shows no remote (its pager rebuilt meanwhile)
        TestLight.await("the remote dropped") { Remote.getCopyFromUUID("5552") == null }
        TestLight.await("no remote shown") { remotes.findViewById<View>(R.id.emptyRemotesLayout).isShown }
    }
}
