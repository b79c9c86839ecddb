/*
 * Checked-change listener for a schedule set row. It forwards the new state and the holder's
 * current mScheduleSet to the section's cell delegate, and does nothing when no delegate is set.
 */
package me.jalnerel.jalnerel.customui

import android.widget.CompoundButton

internal class ScheduleSetToggleListener(private val section: ScheduleListSection,
                                         private val holder: ScheduleListSection.ScheduleSetViewHolder) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(view: CompoundButton?, isChecked: Boolean) {
        if (section.mCellDelegate != null) {
            section.mCellDelegate!!.scheduleEnableToggled(holder.mScheduleSet, isChecked)
        }
    }
}
