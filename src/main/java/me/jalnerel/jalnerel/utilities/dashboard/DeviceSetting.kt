/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the
 * device setting activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object DeviceSetting: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.devicesetting.activities.DeviceSettingActivity"
}
