/*
 * Enables the quick edit and fill buttons, then suspends while the view model loads the latest
 * state through the hosting activity's read controller.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import com.google.android.material.floatingactionbutton.FloatingActionButton
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity

internal suspend fun DashboardDeviceFragment.enableDashboardControls() {
    requireView().findViewById<FloatingActionButton>(R.id.quickEditButton).isEnabled = true
    requireView().findViewById<FloatingActionButton>(R.id.fillButton).isEnabled = true
    deviceVM.loadLatestState((activity as ServiceBoundActivity).readController)
}
