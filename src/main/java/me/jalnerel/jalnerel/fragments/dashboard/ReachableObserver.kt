/*
 * Enables or disables the dashboard's fill and quick edit buttons as the device's reachability
 * changes. Editing is enabled only while the device is reachable and the current device is also
 * paired.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import androidx.lifecycle.Observer
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.R

class ReachableObserver<T>(private val fragment: DashboardDeviceFragment) : Observer<Boolean> {
    override fun onChanged(newReachable: Boolean?) {
        // Only a change from the fragment's cached reachability acts. A null value falls into the
        // disabling branch.
        if (fragment.isReachable != newReachable) {
            if (newReachable == true && fragment.deviceVM.currentAurora.value?.isPaired() == true) {
                fragment.launch {
                    fragment.requireView().findViewById<FloatingActionButton>(R.id.fillButton).isEnabled = true
                    fragment.requireView().findViewById<FloatingActionButton>(R.id.quickEditButton).isEnabled = true
                }
            } else {
                // Unreachable or not paired: block editing and clear the shown animation
                fragment.launch {
                    fragment.requireView().findViewById<FloatingActionButton>(R.id.fillButton).isEnabled = false
                    fragment.requireView().findViewById<FloatingActionButton>(R.id.quickEditButton).isEnabled = false
                    // This clears the dashboard view model's animation, not the device view
                    // model's.
                    fragment.dashboardVM.currentAnimation.value = null
                }
            }
            // Cached immediately, before the launched UI work runs, so the next comparison sees
            // this value.
            fragment.isReachable = newReachable
        }
    }
}
