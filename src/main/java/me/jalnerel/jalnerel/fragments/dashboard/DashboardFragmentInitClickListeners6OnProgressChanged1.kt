/*
 * Binds a mutable property reference to one DashboardFragment's vm property, letting the view
 * model be read or reassigned without direct field access.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import kotlin.jvm.internal.MutablePropertyReference0Impl
import me.jalnerel.jalnerel.viewmodels.dashboard.DashboardViewModel

internal class DashboardFragmentInitClickListeners6OnProgressChanged1(
    fragment: DashboardFragment
) : MutablePropertyReference0Impl (fragment, DashboardFragment::class.java, "vm",
        "getVm()Lme/jalnerel/jalnerel/viewmodels/dashboard/DashboardViewModel;", 0) {
    override fun get() = (receiver as DashboardFragment).vm

    /**
     * Casting the untyped value throws on null or on any type other than DashboardViewModel,
     * leaving the fragment's current view model in place.
     */
    override fun set(value: Any?) {
        (receiver as DashboardFragment).vm = value as DashboardViewModel
    }
}
