/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the group
 * scene view activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object GroupSceneViewActivity: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.groupsceneeditor.activities.GroupSceneViewActivity"
}
