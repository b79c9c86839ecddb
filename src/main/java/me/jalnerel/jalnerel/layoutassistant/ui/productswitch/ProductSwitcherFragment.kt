/*
 * Shows a dialog with a carousel of product cards, one per product type. Tapping a card passes its
 * type to the listener and closes the dialog. Callers create it through newInstance, which stores
 * the current type in the arguments and attaches the listener. Once the view exists, the carousel
 * scrolls to the current type's card after a short delay.
 */
package me.jalnerel.jalnerel.layoutassistant.ui.productswitch

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import by.kirich1409.viewbindingdelegate.viewBinding
import com.airbnb.epoxy.Carousel
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.layoutassistant.databinding.FragmentProductSwitcherBinding
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper

class ProductSwitcherFragment : DialogFragment() {

    private val binding: FragmentProductSwitcherBinding by viewBinding(FragmentProductSwitcherBinding::bind)

    /**
     * Read lazily from the arguments. When none is stored, it falls back to ELEMENTS, and the
     * scroll target follows from that.
     */
    private val currentProductType: Constants.PRODUCT_TYPE by lazy {
        arguments?.getSerializable(ARG_CURRENT_PRODUCT_TYPE) as Constants.PRODUCT_TYPE? ?: Constants.PRODUCT_TYPE.ELEMENTS
    }

    /**
     * Set only by newInstance, and not stored in the arguments bundle.
     */
    private lateinit var listener: ProductSwitchListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The transparent window background leaves only the inflated layout's own background
        // visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(me.jalnerel.jalnerel.layoutassistant.R.layout.fragment_product_switcher, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A value of 1.1 shows one full card and a slice of the next.
        binding.recyclerView.setNumViewsToShowOnScreen(1.1f)
        // Sets 16dp of left and right padding, no vertical padding, and 16dp of spacing between
        // cards.
        binding.recyclerView.setPadding(Carousel.Padding.dp(16, 0, 16, 0, 16))
        binding.recyclerView.setModels(createModels())

        val shopIndex = ShopHelper.getShopIndexFromProductType(currentProductType)
        // Only positive indices scroll, since position 0 is already showing at the start.
        if (shopIndex > 0) {
            // The scroll runs 500 ms later, so this callback may fire after the dialog has been
            // dismissed.
            binding.recyclerView.postDelayed({
                // don't do anything if the popup is already closed
                if (!isAdded) return@postDelayed
                binding.recyclerView.smoothScrollToPosition(shopIndex)
            }, 500)
        }
    }

    interface ProductSwitchListener {
        fun onProductSelected(productType: Constants.PRODUCT_TYPE)
    }

    companion object {
        private const val ARG_CURRENT_PRODUCT_TYPE = "current_product_type"

        /**
         * The product type goes into the arguments bundle, while the listener is kept only as a
         * field on the instance.
         */
        fun newInstance(currentProductType: Constants.PRODUCT_TYPE, listener: ProductSwitchListener): ProductSwitcherFragment {
            return ProductSwitcherFragment().apply {
                arguments = bundleOf(ARG_CURRENT_PRODUCT_TYPE to currentProductType)
                this.listener = listener
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Applied in onResume, once the dialog window exists, to make the dialog span the full
        // width.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun createModels() = listOf(
        ProductItemModel_()
            .id("lines")
            .imageResId(R.drawable.lines_installation)
            .titleResId(R.string.lines)
            .descriptionResId(R.string.linesDescription)
            .clickListener {
                // Every card follows the same pattern: report its product type to the listener,
                // then close the dialog.
                listener.onProductSelected(Constants.PRODUCT_TYPE.LINES)
                dismiss()
            },
        ProductItemModel_()
            .id("shapes")
            .imageResId(R.drawable.background_product_ulp)
            .titleResId(R.string.jalnerel_shapes)
            .descriptionResId(R.string.shapesProductDescription)
            .clickListener {
                // The shapes card reports ULP.
                listener.onProductSelected(Constants.PRODUCT_TYPE.ULP)
                dismiss()
            },
        ProductItemModel_()
            .id("elements")
            .imageResId(R.drawable.background_product_elements)
            .titleResId(R.string.jalnerel_elements)
            .descriptionResId(R.string.elementsProductDescription)
            .clickListener {
                listener.onProductSelected(Constants.PRODUCT_TYPE.ELEMENTS)
                dismiss()
            },
        ProductItemModel_()
            .id("canvas")
            .imageResId(R.drawable.background_product_canvas)
            .titleResId(R.string.canvas)
            .descriptionResId(R.string.canvasProductDescription)
            .clickListener {
                listener.onProductSelected(Constants.PRODUCT_TYPE.CANVAS)
                dismiss()
            },
        ProductItemModel_()
            .id("light_panel")
            .imageResId(R.drawable.background_product_light_panels)
            .titleResId(R.string.lightPanels)
            .descriptionResId(R.string.lightPanelProductDescription)
            .clickListener {
                listener.onProductSelected(Constants.PRODUCT_TYPE.LIGHT_PANELS)
                dismiss()
            }
    )
}
