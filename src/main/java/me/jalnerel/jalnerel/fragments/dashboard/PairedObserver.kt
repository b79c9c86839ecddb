/*
 * Swaps which floating buttons the dashboard shows when the device's paired state changes. Paired
 * shows fill and quick edit and hides cloud sync; unpaired does the reverse.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import androidx.lifecycle.Observer
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.R

class PairedObserver<T>(private val fragment: DashboardDeviceFragment) : Observer<Boolean> {
    override fun onChanged(newPaired: Boolean?) {
        // The fragment's cached value filters out repeats, so an unchanged value, null included,
        // does nothing.
        if (fragment.isPaired == newPaired) {
            return
        } else {
            // A null value is not true, so it takes the unpaired branch.
            if (newPaired == true) {
                fragment.launch {
                    fragment.requireView().findViewById<FloatingActionButton>(R.id.fillButton).show()
                    fragment.requireView().findViewById<FloatingActionButton>(R.id.quickEditButton).show()
                    fragment.requireView().findViewById<FloatingActionButton>(R.id.cloudSyncFloatingActionButton).hide()
                }
            } else {
                fragment.launch {
                    fragment.requireView().findViewById<FloatingActionButton>(R.id.fillButton).hide()
                    fragment.requireView().findViewById<FloatingActionButton>(R.id.quickEditButton).hide()
                    fragment.requireView().findViewById<FloatingActionButton>(R.id.cloudSyncFloatingActionButton).show()
                }
            }
            // Stored without waiting for the launched block, so the next change is compared
            // against this value.
            fragment.isPaired = newPaired
        }
    }
}
