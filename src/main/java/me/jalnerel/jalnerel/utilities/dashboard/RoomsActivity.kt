/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the rooms
 * activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object RoomsActivity: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.homes.activities.RoomsActivity"
}
