/*
 * A property reference bound to a MainActivity: get returns its vm, and set stores the value as vm
 * after a cast to DashboardViewModel, which throws on any other type.
 */
package me.jalnerel.jalnerel.activities.dashboard

import kotlin.jvm.internal.MutablePropertyReference0Impl
import me.jalnerel.jalnerel.viewmodels.dashboard.DashboardViewModel

private class CurrentDeviceVmProperty(activity: MainActivity) : MutablePropertyReference0Impl(
    activity, MainActivity::class.java, "vm", "getVm()Lme/jalnerel/jalnerel/viewmodels/dashboard/DashboardViewModel;", 0) {
    override fun get(): Any? = (receiver as MainActivity).vm
    override fun set(value: Any?) { (receiver as MainActivity).vm = (value as DashboardViewModel)}
}
