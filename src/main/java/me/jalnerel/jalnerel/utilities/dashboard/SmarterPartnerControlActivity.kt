/*
 * Gives DynamicActivity the smarter partner control activity's class name and nests two key
 * constants with it.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object SmarterPartnerControlActivity: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.essentials.activities.SmarterPartnerControlActivity"
    /**
     * SCENE_NAME and ACCESSORY_ID carry the same values as the keys in EssentialsControlHelper.
     */
    object SmarterPartnerControlHelper {
        const val SCENE_NAME = "SCENE_NAME"
        const val ACCESSORY_ID = "ACCESSORY_ID"
    }
}
