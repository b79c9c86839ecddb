/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the
 * select store activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object SelectStore: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.shop.activities.SelectStoreActivity"
}
