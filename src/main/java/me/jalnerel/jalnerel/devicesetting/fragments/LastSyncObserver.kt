/*
 * Shows the last backup time on the card and turns the restore entry into a button that carries
 * that time.
 */
package me.jalnerel.jalnerel.devicesetting.fragments

import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer

import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.devicesetting.R
import me.jalnerel.jalnerel.toFormattedDate

class LastSyncObserver(val fragment: DeviceSettingBackupFragment) : Observer<Long> {
    override fun onChanged(value: Long?) {
        // Null values leave the card untouched, so the restore entry keeps whatever visibility it
        // already had.
        value?.let {
            //show date with string
            fragment.requireView().findViewById<TextView>(R.id.lastSyncedText).text =
                fragment.getString(AppR.string.deviceRestoreLastSynced).format(value.toFormattedDate())
            fragment.requireView().findViewById<TextView>(R.id.lastSyncedText).visibility =
                View.VISIBLE
            // A new listener is set for each value, so a tap always offers the latest time
            // received.
            fragment.requireView().findViewById<TextView>(R.id.restoreFromBackupLayout)
                .setOnClickListener(ShowBackUpPromptListener(value, this))
            fragment.requireView().findViewById<TextView>(R.id.restoreFromBackupLayout).visibility =
                View.VISIBLE
        }
    }
}
