/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the
 * remotes activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object Remotes: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.nanoleafremote.activities.RemotesActivity"
}
