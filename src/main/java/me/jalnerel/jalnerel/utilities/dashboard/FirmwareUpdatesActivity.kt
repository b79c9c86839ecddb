/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the
 * firmware updates activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object FirmwareUpdatesActivity: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.firmwareupdate.activities.FirmwareUpdatesActivity"
}
