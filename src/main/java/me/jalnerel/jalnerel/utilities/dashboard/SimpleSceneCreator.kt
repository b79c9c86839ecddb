/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the
 * simple scene creator activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object SimpleSceneCreator: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.scenecreator.activities.SimpleSceneCreatorActivity"
}
