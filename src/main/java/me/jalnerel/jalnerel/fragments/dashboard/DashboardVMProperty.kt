/*
 * Mutable property reference bound to one DashboardDeviceFragment that reads and writes its
 * dashboardVM through the receiver. The signature string names the JVM getter that the reference
 * reports.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import kotlin.jvm.internal.MutablePropertyReference0Impl
import me.jalnerel.jalnerel.viewmodels.dashboard.DashboardViewModel

internal class DashboardVMProperty(fragment: DashboardDeviceFragment) : MutablePropertyReference0Impl(
  fragment,
  DashboardDeviceFragment::class.java,
  "dashboardVM",
  "getDashboardVM()Lme/jalnerel/jalnerel/viewmodels/dashboard/DashboardViewModel;",
  0
) {
  override fun get(): Any? {
    return (receiver as DashboardDeviceFragment).dashboardVM
  }

  /**
   * A value that is not a DashboardViewModel, or is null, makes the cast throw instead of being
   * stored.
   */
  override fun set(value: Any?) {
    (receiver as DashboardDeviceFragment).dashboardVM = value as DashboardViewModel
  }
}
