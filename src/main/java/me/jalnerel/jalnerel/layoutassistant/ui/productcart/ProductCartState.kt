/*
 * Holds the product cart screen's Mavericks state, seeded from ProductCartDetails.
 */
package me.jalnerel.jalnerel.layoutassistant.ui.productcart

import com.airbnb.mvrx.MavericksState
import me.jalnerel.jalnerel.Constants.PRODUCT_TYPE

data class ProductCartState(
    val productType: PRODUCT_TYPE,
    val panelCount: Int,
    val cartItems: List<ProductCartDialogFragment.CartItem> = emptyList()
) : MavericksState {

    /**
     * Copies every field, replacing the empty cartItems default with the details' items.
     */
    constructor(details: ProductCartDetails) : this(
        details.productType,
        details.panelCount,
        details.cartItems
    )

}
