/*
 * Builds cart rows from a panel count per type and shows them in ProductCartDialogFragment on the
 * given activity, along with the product type and total panel count. Kit sizes come from
 * PanelKitSize, looked up by the shop domain, the product type and the panel type.
 */
package me.jalnerel.jalnerel.layoutassistant

import androidx.fragment.app.FragmentActivity
import kotlin.math.max
import me.jalnerel.jalnerel.Constants.PRODUCT_TYPE
import me.jalnerel.jalnerel.Constants.PanelKitSize
import me.jalnerel.jalnerel.customui.panel.ArPanel
import me.jalnerel.jalnerel.layoutassistant.ui.productcart.ProductCartDetails
import me.jalnerel.jalnerel.layoutassistant.ui.productcart.ProductCartDialogFragment
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper

/**
 * Opens the product cart for a planned layout: one starter kit for the most used panel type, and
 * enough expansion packs of each type to cover the rest of the panels.
 */
object ShopDialogHelper {
    /**
     * Tag for the dialog in the activity's fragment manager.
     */
    private const val TAG = "ProductCartDialogFragment"

    fun showShopDialog(activity: FragmentActivity, productType: PRODUCT_TYPE, numPanels: Int, panelTypes: HashMap<ArPanel.PanelType, Int>) {
        val domain = ShopHelper.getDomain(activity)
        val cartItems = ArrayList<ProductCartDialogFragment.CartItem>()
        var needsStarterKit = true
        // Types with no panels are dropped and the rest are sorted by count, largest first, so the
        // single starter kit goes to the most used type. The sort is stable, so equal counts keep
        // the HashMap's iteration order.
        for ((panelType, count) in panelTypes.entries.filter { it.value > 0 }.sortedByDescending { it.value }) {
            val kitSize = PanelKitSize.getPanelKitSizeForType(domain, productType, panelType)
            var remaining = count
            if (needsStarterKit) {
                cartItems.add(ProductCartDialogFragment.CartItem(panelType, false, kitSize.starterKitSize, 1))
                // The starter kit may hold more panels than the type needs. In that case remaining
                // stops at 0 and no expansion row follows.
                remaining = max(0, remaining - kitSize.starterKitSize)
                needsStarterKit = false
            }
            if (remaining > 0) {
                // Rounds up. For example, 7 remaining panels with packs of 3 gives (7 + 2) / 3 = 3
                // packs.
                val packs = (remaining + kitSize.expansionKitSize - 1) / kitSize.expansionKitSize
                cartItems.add(ProductCartDialogFragment.CartItem(panelType, true, kitSize.expansionKitSize, packs))
            }
        }
        ProductCartDialogFragment.newInstance(ProductCartDetails(productType, numPanels, cartItems))
            .show(activity.supportFragmentManager, TAG)
    }
}
