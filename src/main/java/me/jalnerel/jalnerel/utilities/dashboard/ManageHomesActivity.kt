/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the
 * manage homes activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object ManageHomesActivity: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.homes.activities.ManageHomesActivity"
}
