/*
 * Gives DynamicActivity a getter that returns, as a constant string, the fully qualified class
 * name of the canvas layout creator activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object CanvasLayoutCreator: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.layoutassistant.activities.CanvasLayoutCreatorActivity"
}
