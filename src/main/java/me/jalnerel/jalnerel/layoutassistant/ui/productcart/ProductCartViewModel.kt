/*
 * Holds the cart state for a layout and updates it by copying. changeQuantity parses user input
 * and swaps the matching item for a copy with the new count. sendEventForShop reads the current
 * state to log an analytics event.
 */
package me.jalnerel.jalnerel.layoutassistant.ui.productcart

import com.airbnb.mvrx.MavericksViewModel
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.utilities.copy

class ProductCartViewModel(initialState: ProductCartState) : MavericksViewModel<ProductCartState>(initialState) {

    fun sendEventForShop() {
        withState { state ->
            val bundle = HashMap<String, Any>(1)
            // Items without the expansion flag count as starter kits. With none of them, only the
            // panel count is logged, under a different key.
            val kitCount = state.cartItems.count { !it.expansion }
            if (kitCount != 0) {
                bundle["Number of panels/squares in layout"] = state.panelCount
                bundle["Number of starter kits"] = kitCount
                bundle["Number of expansion packs"] = state.cartItems.count { it.expansion }
            } else {
                bundle["Number of panels in layout"] = state.panelCount
            }
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                bundle,
                "Layout creator",
                "Redirecting to Shop"
            )
        }
    }

    fun changeQuantity(item: ProductCartDialogFragment.CartItem, quantity: String) {
        // Non-numeric input returns at once, and an unchanged count skips the state update.
        val quantityInt = quantity.toIntOrNull() ?: return
        if (item.count == quantityInt) {
            return
        }
        setState {
            // The item is found by equality. If it is no longer in the list, the state is returned
            // unchanged.
            cartItems.firstOrNull { it == item }
                ?.let { copy(cartItems = cartItems.copy(cartItems.indexOf(it), it.copy(count = quantity.toInt()))) }
                ?: this
        }
    }
}
