/*
 * Shows the live layout for one layout string inside the dashboard's zoomable frame. The first run
 * creates the panel view that matches the device type, adds it to the frame with zoom and touch
 * turned off and attaches the recenter listener. Later runs reuse that view. The string is applied
 * in a second post, after which the view is disabled and put in paint mode.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.view.View
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.panel.AuroraView
import me.jalnerel.jalnerel.customui.panel.CanvasView
import me.jalnerel.jalnerel.customui.panel.UlpView
import me.jalnerel.jalnerel.customui.panel.ZoomableLayout

internal class LayoutStringRunnable(val layoutString: String, val outer: CachedLayoutObserver<*>) : Runnable {

    override fun run() {

        //make the zoomable layout visible
        outer.outer.requireView().findViewById<ZoomableLayout>(R.id.dashboardLayoutFrame)?.visibility = View.VISIBLE
        // Creation is skipped when a view already exists or the fragment has no context, but the
        // update below still runs on any existing view.
        if (outer.outer.auroraView == null && outer.outer.context != null) {

            //create new PanelView
            if (outer.outer.deviceVM.currentAurora.value?.isAurora == true) {
                JalnerelLog.d("DashboardDeviceFragment", "new layout string aurora")
                outer.outer.auroraView = AuroraView(outer.outer.context!!)
            } else if (outer.outer.deviceVM.currentAurora.value?.isCanvas == true) {
                JalnerelLog.d("DashboardDeviceFragment", "new layout string canvas")
                outer.outer.auroraView = CanvasView(outer.outer.context!!)
            } else {
                JalnerelLog.d("DashboardDeviceFragment", "new layout string ULP")
                outer.outer.auroraView = UlpView(outer.outer.context!!)
            }

            //insert PanelView into layout
            outer.outer.requireView().findViewById<ZoomableLayout>(R.id.dashboardLayoutFrame)?.addView(outer.outer.auroraView)
            // The listener holds this runnable so the later save step can read layoutString.
            outer.outer.auroraView?.listener = AuroraListener(this)

            //disable gesture interaction with the live layout
            outer.outer.requireView().findViewById<ZoomableLayout>(R.id.dashboardLayoutFrame).setZoomEnabled(false)
            outer.outer.requireView().findViewById<ZoomableLayout>(R.id.dashboardLayoutFrame).setTouchEnabled(false)

            //initialise with an empty layout string
            outer.outer.auroraView?.initWithLayoutString("")
        }

        JalnerelLog.d("DashboardDeviceFragment", "new layout string $layoutString")

        // Posting to the view runs the update after the view has been added and initialised with
        // the empty string.
        outer.outer.auroraView?.post {
            //apply the new layout string to the view
            outer.outer.auroraView?.updateLayoutString(layoutString,
                !(outer.outer.deviceVM.currentAurora.value?.isAurora ?: false)
            )
            outer.outer.auroraView?.isEnabled = false

            outer.outer.auroraView?.setPaintMode(true)
        }
    }
}
