/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the
 * schedule edit activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object ScheduleEditDynamicActivity: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.schedule.activities.ScheduleEditActivity"
}
