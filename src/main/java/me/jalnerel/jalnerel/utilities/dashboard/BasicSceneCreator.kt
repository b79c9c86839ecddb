/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the basic
 * scene creator activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object BasicSceneCreator: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.colorpicker.activities.BasicSceneCreatorActivity"
}
