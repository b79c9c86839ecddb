/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the
 * device rearrange activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object DeviceRearrangeActivity: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.homes.activities.DeviceRearrangeActivity"
}
