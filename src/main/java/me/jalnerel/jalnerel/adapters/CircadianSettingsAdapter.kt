/*
 * Shows three fixed rows for morning, daylight and evening. Each row is a CircadianSettingCell,
 * bound with the view model's type and that row's ToDSetting. When vm.cells is null, creating a
 * holder first fills it with default settings in that same order, so list positions line up with
 * times of day. Interactions in the cells go to the supplied delegate.
 */
package me.jalnerel.jalnerel.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.CircadianSettingCell
import me.jalnerel.jalnerel.fragments.CircadianSettingsFragment
import me.jalnerel.jalnerel.viewmodels.CircadianSettingViewModel

class CircadianSettingsAdapter(private val vm: CircadianSettingViewModel,
                               private val delegate: CircadianSettingCell.CircadianSettingCellDelegate) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TAG = "CircadianSettingsAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.fragment_circadian_time_setting, parent, false)
        // Seeding happens here because holders are created before any bind, so
        // vm.cells?.get(position) finds an entry; cells that already exist are left as they are.
        if (vm.cells == null) {
            val newCell: ArrayList<CircadianSettingViewModel.ToDSetting> = arrayListOf()
            newCell += (CircadianSettingViewModel.ToDSetting(CircadianSettingsFragment.TimeOfDay.MORNING))
            newCell += CircadianSettingViewModel.ToDSetting(CircadianSettingsFragment.TimeOfDay.DAYLIGHT)
            newCell += CircadianSettingViewModel.ToDSetting(CircadianSettingsFragment.TimeOfDay.EVENING)
            vm.cells = newCell
        }
        // The casts in onBindViewHolder rely on this always returning a CircadianSettingCell.
        return CircadianSettingCell(view, delegate)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Position chooses the time of day; for example, position 1 binds DAYLIGHT with
        // vm.cells[1]. Any other position binds nothing, and getItemCount keeps positions to 0
        // through 2.
        when (position) {
            0 -> (holder as CircadianSettingCell).bindSelf(
                    CircadianSettingsFragment.TimeOfDay.MORNING,
                    vm.type,
                    vm.cells?.get(position))
            1 -> (holder as CircadianSettingCell).bindSelf(
                    CircadianSettingsFragment.TimeOfDay.DAYLIGHT,
                    vm.type,
                    vm.cells?.get(position)
            )
            2 -> (holder as CircadianSettingCell).bindSelf(
                    CircadianSettingsFragment.TimeOfDay.EVENING,
                    vm.type,
                    vm.cells?.get(position)
            )
        }
    }

    override fun getItemCount(): Int {
        // Fixed at three to match the three seeded cells and the three cases in onBindViewHolder.
        return 3
    }
}
