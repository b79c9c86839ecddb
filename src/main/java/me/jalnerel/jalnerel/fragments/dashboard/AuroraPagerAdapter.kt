/*
 * Maps dashboard pager positions to pages: each valid accessory in the view model gets a device
 * page carrying its index and uuid as arguments, one extra end page follows them, and null or
 * invalid entries get an empty-device page.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.viewmodels.dashboard.DashboardViewModel

/**
 * Pager adapter for dashboard device pages.
 */
internal class AuroraPagerAdapter(vm: DashboardViewModel, fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    var vm: DashboardViewModel = vm

    override fun getItem(position: Int): Fragment {
        JalnerelLog.d("DashboardFragment", "====================== AuroraPagerAdapter getItem " + position)
        // With no accessories getCount is 1, so position 0 shows the empty page rather than the
        // end page.
        if (vm.getAccessoriesSize() == 0) return DashboardEmptyDeviceFragment()
        if (position == vm.getAccessoriesSize()) return DashboardEndDeviceFragment()
        val acc = vm.accessories.value
        val accessory = acc?.get(position)
        if (accessory == null || !accessory.isValid) {
            return DashboardEmptyDeviceFragment()
        }
        val fragment = DashboardDeviceFragment()
        val args = Bundle().apply {
            putInt("index", position)
            putString("uuid", vm.accessories.value!![position]!!.uuid)
        }
        fragment.setArguments(args)
        return fragment
    }

    override fun getCount(): Int = vm.getAccessoriesSize() + 1

    /**
     * POSITION_NONE makes notifyDataSetChanged recreate every page, so pages follow changes to the
     * accessory list.
     */
    override fun getItemPosition(obj: Any): Int = POSITION_NONE
}
