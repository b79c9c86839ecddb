/*
 * Gives DynamicActivity, through its className getter, the fully qualified class name of the shop
 * package's ShopifyActivity.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import me.jalnerel.jalnerel.utilities.DynamicActivity

object ShopifyActivity: DynamicActivity {
    override val className: String
        get() = "me.jalnerel.jalnerel.shop.activities.ShopifyActivity"
}
