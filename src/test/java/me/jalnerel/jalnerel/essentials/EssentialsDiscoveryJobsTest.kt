/*
 * Checks under Robolectric that the Essentials discovery dialog picks up a bulb advertising
 * nearby. The test grants location, switches the shadow Bluetooth adapter on and starts BleLight
 * advertising. It then shows the dialog in a bare FragmentActivity and polls the dialog's views
 * until a row for the bulb appears. tearDown stops the advertiser and passes the hub to TestLight.
 */
package me.jalnerel.jalnerel.essentials

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.device.BleLight
import me.jalnerel.jalnerel.utilities.EssentialsHelper
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Bluetooth discovery dialog of Essentials devices, as EssentialsHelper makes it (nothing in the app shows it). */
@RunWith(RobolectricTestRunner::class)
class EssentialsDiscoveryJobsTest {
    /**
     * Null until the test assigns it; tearDown passes it on as it stands.
     */
    private var hub: HubConnectionService? = null

    @After
    fun tearDown() { BleLight.stop(); TestLight.tearDown(hub) }

    @Test
    fun theDiscoveryDialogListsTheBulbAdvertisingNearby() {
        hub = TestLight.phone()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The call is deprecated on newer API levels, hence the suppression.
        @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter().enable()
        BleLight.start("Bulb D15C")
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = EssentialsHelper.instantiateDiscoveryFragmnet() as DialogFragment
        dialog.show(host.supportFragmentManager, "discovery")
        TestLight.await("the bulb listed") {
            // The trailing space means only a label that shows the name followed by more text
            // counts; the null-safe chain yields false until the dialog's window exists.
            dialog.dialog?.window?.decorView?.let { root -> TestLight.views(root).any { it is TextView && it.text.startsWith("Bulb D15C ") } } == true
        }
    }
}
