/*
 * Wraps one DashboardFragment in a mutable property reference to its vm property, so the view
 * model can be read or replaced through the reference object.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import kotlin.jvm.internal.MutablePropertyReference0Impl
import me.jalnerel.jalnerel.viewmodels.dashboard.DashboardViewModel

internal class DashboardFragmentAuroraSelectedAtIndex1(
    fragment: DashboardFragment
) : MutablePropertyReference0Impl (fragment, DashboardFragment::class.java, "vm",
        "getVm()Lme/jalnerel/jalnerel/viewmodels/dashboard/DashboardViewModel;", 0) {
    override fun get() = (receiver as DashboardFragment).vm

    /**
     * Any value that is not a DashboardViewModel, null included, makes the cast throw, and the
     * fragment's field stays unchanged.
     */
    override fun set(value: Any?) {
        (receiver as DashboardFragment).vm = value as DashboardViewModel
    }
}
