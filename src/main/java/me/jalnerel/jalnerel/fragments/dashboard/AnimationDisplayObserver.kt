/*
 * Keeps the dashboard view model's current adapter animation in step with each AnimationDisplay
 * this observer receives, then shows it on the fragment. The stored value is replaced only when
 * its uuid is missing or differs. The display coroutine is launched on every change.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import androidx.lifecycle.Observer
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.viewmodels.dashboard.AnimationDisplay

internal class AnimationDisplayObserver(private val fragment: DashboardDeviceFragment) : Observer<AnimationDisplay?> {
  override fun onChanged(display: AnimationDisplay?) {
    // The stored value is replaced when its uuid is null or empty, or differs from the incoming
    // one. A null display over an empty stored uuid sets the stored value to null.
    if (fragment.dashboardVM.currentAdapterAnimation.value?.uuid.isNullOrEmpty() ||
      fragment.dashboardVM.currentAdapterAnimation.value?.uuid != display?.uuid
    ) {
      JalnerelLog.d("DashboardDeviceFragment", "reload animation")
      fragment.dashboardVM.currentAdapterAnimation.value = display
    }

    JalnerelLog.d("DashboardDeviceFragment", "reload device animation ${display?.name}")
    // This runs even when the stored value was kept, and it passes display through even when it is
    // null.
    fragment.launch {
      fragment.displayCurrentAnimation(display)
    }
  }
}
