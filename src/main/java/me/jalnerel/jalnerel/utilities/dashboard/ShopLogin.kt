/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the shop
 * login activity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object ShopLogin: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.shop.activities.ShopLoginActivity"
}
