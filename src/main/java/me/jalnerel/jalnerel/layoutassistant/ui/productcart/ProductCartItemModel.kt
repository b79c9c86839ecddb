/*
 * Binds one cart item to an Epoxy data-binding row. setDataBindingVariables picks an image
 * resource, a title string resource and a kit description from the product type, the item's panel
 * type and its expansion flag. It then sets them on the binding together with quantity and
 * textWatcher. The lateinit attributes must be assigned on the generated model before binding, or
 * reading them throws.
 */
package me.jalnerel.jalnerel.layoutassistant.ui.productcart

import android.text.TextWatcher
import androidx.databinding.ViewDataBinding
import com.airbnb.epoxy.DataBindingEpoxyModel
import com.airbnb.epoxy.EpoxyAttribute
import me.jalnerel.jalnerel.Constants.PRODUCT_TYPE
import me.jalnerel.jalnerel.customui.panel.ArPanel
import me.jalnerel.jalnerel.layoutassistant.BR
import me.jalnerel.jalnerel.layoutassistant.R

/**
 * Epoxy generates the concrete ProductCartItemModel_ from this class, with setters for the
 * annotated fields.
 */
abstract class ProductCartItemModel : DataBindingEpoxyModel() {

    @EpoxyAttribute
    lateinit var cartItem: ProductCartDialogFragment.CartItem
    @EpoxyAttribute
    lateinit var productType: PRODUCT_TYPE
    /**
     * Unlike the other attributes this one has a default, so an unset quantity binds as 0.
     */
    @EpoxyAttribute
    var quantity: Int = 0
    @EpoxyAttribute
    lateinit var textWatcher: TextWatcher

    override fun setDataBindingVariables(binding: ViewDataBinding) {
        // Inside this block, panelType, expansion and kitSize are read from the cart item.
        with(cartItem) {
            val itemImageId: Int =
                if (productType == PRODUCT_TYPE.ULP) { // for ULP, the image depends on the panel type
                    // The is checks smart-cast panelType, which lets the Hexagon branch read apex.
                    // Any panel type that is neither Triangle nor Hexagon gets the mini triangle
                    // images. For example, a Hexagon with apex true and expansion false gives
                    // img_smarter_kit_elements.
                    when (this.panelType) {
                        is ArPanel.PanelType.Triangle -> if (expansion) R.drawable.img_exp_kit_triangle else R.drawable.img_smarter_kit_mini_triangle
                        is ArPanel.PanelType.Hexagon -> if (this.panelType.apex) {
                            if (expansion) R.drawable.img_exp_kit_elements else R.drawable.img_smarter_kit_elements
                        } else {
                            if (expansion) R.drawable.img_exp_kit_hexagon else R.drawable.img_smarter_kit_hexagon
                        }
                        else -> if (expansion) R.drawable.img_exp_kit_mini_triangle else R.drawable.img_smarter_kit_mini_triangle
                    }
                } else
                    when (productType) {
                        // Product types other than Canvas, Light Panels and Lines fall through to
                        // the elements images.
                        PRODUCT_TYPE.CANVAS -> if (expansion) R.drawable.img_exp_kit_canvas else R.drawable.img_smarter_kit_canvas
                        PRODUCT_TYPE.LIGHT_PANELS -> if (expansion) R.drawable.img_exp_kit_light_panel else R.drawable.img_smarter_kit_light_panel
                        PRODUCT_TYPE.LINES -> if (expansion) R.drawable.img_exp_kit_lines else R.drawable.img_smarter_kit_lines
                        else -> if (expansion) R.drawable.img_exp_kit_elements else R.drawable.img_smarter_kit_elements
                    }
            // The title follows the same branching as the image but ignores expansion, so starter
            // and expansion kits share a title.
            val itemNameId = if (productType == PRODUCT_TYPE.ULP) {
                when (this.panelType) {
                    is ArPanel.PanelType.Triangle -> me.jalnerel.jalnerel.R.string.productShapesTriangle
                    is ArPanel.PanelType.Hexagon -> if (this.panelType.apex) me.jalnerel.jalnerel.R.string.productElements else me.jalnerel.jalnerel.R.string.productShapesHexagon
                    else -> me.jalnerel.jalnerel.R.string.productShapesMiniTriangle
                }
            } else {
                when (productType) {
                    PRODUCT_TYPE.CANVAS -> me.jalnerel.jalnerel.R.string.productCanvas
                    PRODUCT_TYPE.LIGHT_PANELS -> me.jalnerel.jalnerel.R.string.productLightPanels
                    PRODUCT_TYPE.LINES -> me.jalnerel.jalnerel.R.string.lines
                    else -> me.jalnerel.jalnerel.R.string.productElements
                }
            }
            // Canvas uses fixed strings, and every other type formats kitSize into the kit string;
            // for example, kitSize 9 with expansion true yields expansionKit with 9 filled in.
            val itemDescription: String = if (productType == PRODUCT_TYPE.CANVAS) {
                if (expansion) binding.root.context.getString(me.jalnerel.jalnerel.R.string.expansionKitCanvas) else binding.root.context.getString(me.jalnerel.jalnerel.R.string.starterKitCanvas)
            } else {
                if (expansion) {
                    binding.root.context.getString(me.jalnerel.jalnerel.R.string.expansionKit, kitSize)
                } else {
                    binding.root.context.getString(me.jalnerel.jalnerel.R.string.starterKit, kitSize)
                }
            }
            // data binding variable ids of the item layout
            binding.setVariable(BR.imageResId, itemImageId)
            // These ids must equal the layout's generated variable ids; setVariable
            // returns false and ignores an id the layout does not declare.
            binding.setVariable(BR.titleResId, itemNameId)
            // Unlike the two resource ids above, kitType receives the already resolved text.
            binding.setVariable(BR.kitType, itemDescription)
            binding.setVariable(BR.quantity, quantity)
            binding.setVariable(BR.textWatcher, textWatcher)
        }
    }

}
