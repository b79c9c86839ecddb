/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the
 * remote side activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object RemoteSide: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.nanoleafremote.activities.RemoteSideActivity"
}
