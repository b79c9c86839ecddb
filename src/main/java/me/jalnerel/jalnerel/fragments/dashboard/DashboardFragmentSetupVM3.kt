package me.jalnerel.jalnerel.fragments.dashboard

import androidx.lifecycle.Observer

// Only compares the update flag; no further action is taken.
internal object DashboardFragmentSetupVM3 : Observer<Boolean> {
        override fun onChanged(isCurrentlyUpdating: Boolean?) {
                // A null value is handled the same as false.
                if (isCurrentlyUpdating == true) return
        }
}
