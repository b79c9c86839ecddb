/*
 * Answers panel view callbacks for the dashboard activity. Only recentering does any work. Every
 * other callback is empty, and the colour-change query always answers false.
 */
package me.jalnerel.jalnerel.activities.dashboard

import android.graphics.Rect

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.panel.Panel
import me.jalnerel.jalnerel.customui.panel.PanelView
import me.jalnerel.jalnerel.customui.panel.ZoomableLayout
import me.jalnerel.jalnerel.models.Aurora

class AuroraListener(
        private val activity: DashboardLPControlViewActivity) : PanelView.AuroraViewListener {
    override fun auroraViewBrightnessStarted(aurora: Aurora) {

    }

    override fun auroraViewBrightnessChanged(aurora: Aurora) {


    }

    override fun auroraViewBrightnessFinished(aurora: Aurora) {


    }

    override fun auroraOrientationFinished(rotationAngle: Float) {

    }

    override fun auroraViewPanelPressed(panel: Panel) {

    }

    override fun auroraViewPanelShouldChangeColor(panel: Panel): Boolean {
        return false
    }

    override fun auroraViewPanelColorChanged() {

    }

    override fun auroraViewRecenter() {
        JalnerelLog.d("DashboardDeviceFragment", "recenter on " + activity.panelView)
        // Posting defers the work to the panel view's message queue. The `!!` calls throw if
        // panelView or accessory is null when this runs.
        activity.panelView!!.post {
            activity.findViewById<ZoomableLayout>(R.id.zoomableLayout).recenterDashboard(true, false)
            // getGlobalVisibleRect fills rect with the visible part of the view. A size mismatch,
            // such as a 400 px tall view with only 300 px visible, triggers another recenter with
            // the first flag off.
            var rect = Rect()
            // Recenter again if the panel view is not fully visible after the first pass
            if (!activity.panelView!!.getGlobalVisibleRect(rect) ||
                    activity.panelView!!.height != rect.height() ||
                    activity.panelView!!.width != rect.width()) {
                activity.findViewById<ZoomableLayout>(R.id.zoomableLayout).recenterDashboard(false, false)
                // ULP accessories get a third pass with the second flag set.
                if (activity.accessory!!.isULP) {
                    activity.findViewById<ZoomableLayout>(R.id.zoomableLayout).recenterDashboard(false, true)
                }
            }
        }
    }
}
