/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the new
 * group scene editor activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object NewGroupSceneEditorActivity: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.groupsceneeditor.activities.NewGroupSceneEditorActivity"
}
