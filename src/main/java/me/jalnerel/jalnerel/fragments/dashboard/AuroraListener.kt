/*
 * Receives callbacks from the dashboard's panel view. It ignores every callback except recenter
 * and never lets a panel change color. A recenter request is posted to the fragment's panel view,
 * which starts the recenter and cache-save chain. Nothing is posted when no panel view exists.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.customui.panel.Panel
import me.jalnerel.jalnerel.customui.panel.PanelView
import me.jalnerel.jalnerel.models.Aurora

internal class AuroraListener(val outer: LayoutStringRunnable) : PanelView.AuroraViewListener {
    override fun auroraViewBrightnessChanged(aurora: Aurora) {}
    override fun auroraViewBrightnessStarted(aurora: Aurora) {}
    override fun auroraOrientationFinished(rotationAngle: Float) {}
    override fun auroraViewPanelColorChanged() {}
    override fun auroraViewPanelPressed(panel: Panel) {}
    override fun auroraViewPanelShouldChangeColor(panel: Panel) = false
    override fun auroraViewBrightnessFinished(aurora: Aurora) {}

    override fun auroraViewRecenter() {
        JalnerelLog.d("DashboardDeviceFragment", "recenter on " + outer.outer.outer.auroraView)
        outer.outer.outer.auroraView?.post(RecenterRunnable(this))
    }
}
