/*
 * Property reference over deviceVM of one DashboardDeviceFragment, with get and set going straight
 * to the receiver's field. The last string is the getter's JVM method signature.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import kotlin.jvm.internal.MutablePropertyReference0Impl
import me.jalnerel.jalnerel.viewmodels.dashboard.SingleDeviceViewModel

internal class DeviceVMPropertySetSceneName(fragment: DashboardDeviceFragment) : MutablePropertyReference0Impl(
  fragment,
  DashboardDeviceFragment::class.java,
  "deviceVM",
  "getDeviceVM()Lme/jalnerel/jalnerel/viewmodels/dashboard/SingleDeviceViewModel;",
  0
) {
  override fun get(): Any? {
    return (receiver as DashboardDeviceFragment).deviceVM
  }

  /**
   * Only a SingleDeviceViewModel passes this cast, and null or another type throws.
   */
  override fun set(value: Any?) {
    (receiver as DashboardDeviceFragment).deviceVM = value as SingleDeviceViewModel
  }
}
