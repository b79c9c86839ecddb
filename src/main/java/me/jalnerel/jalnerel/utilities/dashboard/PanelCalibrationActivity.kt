/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the panel
 * calibration activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object PanelCalibrationActivity: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.panelcalibration.activities.PanelCalibrationActivity"
}
