/*
 * A property reference bound to a MainActivity, the same as CurrentDeviceVmProperty: get returns
 * vm, and set casts the value to DashboardViewModel, which throws on other types, before storing
 * it.
 */
package me.jalnerel.jalnerel.activities.dashboard

import kotlin.jvm.internal.MutablePropertyReference0Impl
import me.jalnerel.jalnerel.viewmodels.dashboard.DashboardViewModel

private class NavigationVmProperty(activity: MainActivity) : MutablePropertyReference0Impl(
    activity, MainActivity::class.java, "vm", "getVm()Lme/jalnerel/jalnerel/viewmodels/dashboard/DashboardViewModel;", 0) {
    override fun get(): Any? = (receiver as MainActivity).vm
    override fun set(value: Any?) { (receiver as MainActivity).vm = (value as DashboardViewModel)}
}
