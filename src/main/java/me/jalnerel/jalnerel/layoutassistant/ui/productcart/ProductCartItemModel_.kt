/*
 * Declares the setter chain that the productCartItem builder block uses, and implements it on
 * ProductCartItemModel. Each setter stores its value on the model and returns the same instance,
 * so calls can be chained.
 */
package me.jalnerel.jalnerel.layoutassistant.ui.productcart

import android.text.TextWatcher
import me.jalnerel.jalnerel.Constants.PRODUCT_TYPE
import me.jalnerel.jalnerel.layoutassistant.R

/**
 * What epoxy-processor would generate for ProductCartItemModel: the row layout and chainable
 * setters, also reached through the productCartItem builder.
 */
interface ProductCartItemModelBuilder {
    fun id(id: Long): ProductCartItemModelBuilder
    fun cartItem(cartItem: ProductCartDialogFragment.CartItem): ProductCartItemModelBuilder
    fun productType(productType: PRODUCT_TYPE): ProductCartItemModelBuilder
    fun quantity(quantity: Int): ProductCartItemModelBuilder
    fun textWatcher(textWatcher: TextWatcher): ProductCartItemModelBuilder
}

class ProductCartItemModel_ : ProductCartItemModel(), ProductCartItemModelBuilder {

    /**
     * The layout Epoxy inflates for this row.
     */
    override fun getDefaultLayout(): Int = R.layout.item_product_cart

    /**
     * Overridden only so the call returns this subtype and the chain can continue with the row
     * setters.
     */
    override fun id(id: Long): ProductCartItemModel_ {
        super.id(id)
        return this
    }

    override fun cartItem(cartItem: ProductCartDialogFragment.CartItem): ProductCartItemModel_ {
        // In Epoxy, onMutation checks that the model has not yet been added to a built list.
        // Calling it before each field change keeps models from being altered after a build.
        onMutation()
        this.cartItem = cartItem
        return this
    }

    override fun productType(productType: PRODUCT_TYPE): ProductCartItemModel_ {
        onMutation()
        this.productType = productType
        return this
    }

    override fun quantity(quantity: Int): ProductCartItemModel_ {
        onMutation()
        this.quantity = quantity
        return this
    }

    override fun textWatcher(textWatcher: TextWatcher): ProductCartItemModel_ {
        onMutation()
        this.textWatcher = textWatcher
        return this
    }
}
