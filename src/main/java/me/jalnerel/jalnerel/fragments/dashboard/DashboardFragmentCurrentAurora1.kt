/*
 * Gives read and write access to a DashboardFragment's vm through a bound property reference whose
 * name and getter signature identify that property.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import kotlin.jvm.internal.MutablePropertyReference0Impl
import me.jalnerel.jalnerel.viewmodels.dashboard.DashboardViewModel

internal class DashboardFragmentCurrentAurora1(
    fragment: DashboardFragment
) : MutablePropertyReference0Impl (fragment, DashboardFragment::class.java, "vm",
        "getVm()Lme/jalnerel/jalnerel/viewmodels/dashboard/DashboardViewModel;", 0) {
    override fun get() = (receiver as DashboardFragment).vm

    /**
     * The cast throws for null or any other type before the assignment, so the fragment never
     * holds a wrong view model.
     */
    override fun set(value: Any?) {
        (receiver as DashboardFragment).vm = value as DashboardViewModel
    }
}
