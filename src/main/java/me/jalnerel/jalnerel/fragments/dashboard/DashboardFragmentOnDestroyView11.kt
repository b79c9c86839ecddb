/*
 * Holds a reference bound to one DashboardFragment through which its vm view model is read by get
 * and replaced by set.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import kotlin.jvm.internal.MutablePropertyReference0Impl
import me.jalnerel.jalnerel.viewmodels.dashboard.DashboardViewModel

internal class DashboardFragmentOnDestroyView11(
    fragment: DashboardFragment
) : MutablePropertyReference0Impl (fragment, DashboardFragment::class.java, "vm",
        "getVm()Lme/jalnerel/jalnerel/viewmodels/dashboard/DashboardViewModel;", 0) {
    override fun get() = (receiver as DashboardFragment).vm

    /**
     * The cast is the only check: null or a non-DashboardViewModel value throws, and vm keeps its
     * old value.
     */
    override fun set(value: Any?) {
        (receiver as DashboardFragment).vm = value as DashboardViewModel
    }
}
