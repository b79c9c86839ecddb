/*
 * Recenters the dashboard frame. If the panel view is not fully visible afterwards, it recenters
 * again with different arguments. It then posts the step that schedules the layout cache save.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.graphics.Rect
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.panel.ZoomableLayout

internal class RecenterRunnable(val outer: AuroraListener) : Runnable {
    override fun run() {
        outer.outer.outer.outer.requireView().findViewById<ZoomableLayout>(R.id.dashboardLayoutFrame)?.recenterDashboard(true, false)
        val rect = Rect()
        val recenter = outer.outer.outer.outer.auroraView?.getGlobalVisibleRect(rect)
        // For example, a 400 by 300 view whose visible rect is 400 by 250 triggers the second
        // call, and so does a missing view.
        if (outer.outer.outer.outer.auroraView?.height != rect.height() || outer.outer.outer.outer.auroraView?.width != rect.width() || recenter == false) {
            outer.outer.outer.outer.requireView().findViewById<ZoomableLayout>(R.id.dashboardLayoutFrame)?.recenterDashboard(false, false)
        }

        //post again so the save is scheduled after the recentering
        outer.outer.outer.outer.requireView().findViewById<ZoomableLayout>(R.id.dashboardLayoutFrame)?.post(ScheduleSaveRunnable(this))
    }
}
