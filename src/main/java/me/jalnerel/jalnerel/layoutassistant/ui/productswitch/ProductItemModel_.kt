/*
 * Implements chainable setters on ProductItemModel: image, title and description as resource ids,
 * plus a click listener. Each setter returns the same instance. The builder interface declares no
 * members.
 */
package me.jalnerel.jalnerel.layoutassistant.ui.productswitch

import android.view.View
import me.jalnerel.jalnerel.layoutassistant.R

/**
 * What epoxy-processor would generate for ProductItemModel: the row layout and chainable setters.
 */
interface ProductItemModelBuilder

class ProductItemModel_ : ProductItemModel(), ProductItemModelBuilder {

    override fun getDefaultLayout(): Int = R.layout.item_product

    /**
     * Returning the subtype keeps the other setters available after id.
     */
    override fun id(id: CharSequence?): ProductItemModel_ {
        super.id(id)
        return this
    }

    fun imageResId(imageResId: Int): ProductItemModel_ {
        // Every setter calls onMutation before changing its field, so a model already used in a
        // build rejects the change.
        onMutation()
        this.imageResId = imageResId
        return this
    }

    fun titleResId(titleResId: Int): ProductItemModel_ {
        onMutation()
        this.titleResId = titleResId
        return this
    }

    fun descriptionResId(descriptionResId: Int): ProductItemModel_ {
        onMutation()
        this.descriptionResId = descriptionResId
        return this
    }

    fun clickListener(clickListener: View.OnClickListener): ProductItemModel_ {
        onMutation()
        this.clickListener = clickListener
        return this
    }
}
