/*
 * Shows the cart as an Epoxy list driven by a Mavericks view model. Each state change reaches
 * invalidate, which rebuilds the rows from state.cartItems. Each row's quantity edits go back to
 * the view model through that row's own text watcher. The go-to-shop button reports through the
 * view model, reads the state once to build the shop intent, and then closes the dialog. CartItem
 * implements Parcelable by hand.
 */
package me.jalnerel.jalnerel.layoutassistant.ui.productcart

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import by.kirich1409.viewbindingdelegate.viewBinding
import com.airbnb.mvrx.Mavericks
import com.airbnb.mvrx.MavericksView
import com.airbnb.mvrx.fragmentViewModel
import com.airbnb.mvrx.withState
import me.jalnerel.jalnerel.customui.panel.ArPanel
import me.jalnerel.jalnerel.layoutassistant.R
import me.jalnerel.jalnerel.layoutassistant.databinding.FragmentProductCartBinding
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.LayoutAssistantProduct
import me.jalnerel.jalnerel.utilities.dashboard.SelectStore
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper
import me.jalnerel.jalnerel.utilities.dashboard.ShopifyActivity
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.utilities.simpleController

/**
 * The kits needed for the planned layout, with editable quantities. "Go to shop" opens the store
 * (store selection first if none is chosen) with the kits' variants as SHOP_FROM_LAYOUT_CREATOR.
 * Argument: ProductCartDetails under Mavericks.KEY_ARG.
 */
class ProductCartDialogFragment : DialogFragment(), MavericksView {

    /**
     * One cart row: count kits of kitSize panels of panelType, starter or expansion.
     */
    data class CartItem(
        val panelType: ArPanel.PanelType,
        val expansion: Boolean,
        val kitSize: Int,
        val count: Int
    ) : Parcelable {

        override fun describeContents(): Int = 0

        /**
         * Fields are written in declaration order, with expansion as 1 or 0. createFromParcel must
         * read them back in exactly this order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(panelType, flags)
            parcel.writeInt(if (expansion) 1 else 0)
            parcel.writeInt(kitSize)
            parcel.writeInt(count)
        }

        companion object CREATOR : Parcelable.Creator<CartItem> {
            override fun createFromParcel(parcel: Parcel): CartItem {
                val panelType = parcel.readParcelable<ArPanel.PanelType>(ArPanel.PanelType::class.java.classLoader)!!
                // Kotlin evaluates the three readInt calls left to right: expansion (any non-zero
                // value is true), then kitSize, then count. This matches both the write order and
                // the constructor order.
                return CartItem(panelType, parcel.readInt() != 0, parcel.readInt(), parcel.readInt())
            }

            override fun newArray(size: Int): Array<CartItem?> = arrayOfNulls(size)
        }
    }

    /**
     * Bound from the view that onCreateView returns, so it is read only from onViewCreated onward.
     */
    private val binding: FragmentProductCartBinding by viewBinding(FragmentProductCartBinding::bind)

    /**
     * Scoped to this fragment. Its state supplies both the rows and the shop intent.
     */
    private val viewModel: ProductCartViewModel by fragmentViewModel()

    /**
     * Created lazily on first use in onViewCreated or invalidate. Row ids are list indexes. Each
     * row gets its own QuantityWatcher, which holds the item the row was built from.
     */
    private val controller by lazy {
        simpleController(viewModel) { state ->
            state.cartItems.forEachIndexed { index, item ->
                productCartItem {
                    id(index.toLong())
                    cartItem(item)
                    productType(state.productType)
                    quantity(item.count)
                    textWatcher(QuantityWatcher(item))
                }
            }
        }
    }

    private inner class QuantityWatcher(private val item: CartItem) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Every edit passes the raw text to changeQuantity; any parsing happens in the view
            // model. A null Editable reaches it as the text "null", because Kotlin's toString on
            // null gives that.
            viewModel.changeQuantity(item, s.toString())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Clears the window's default background, so only what the inflated layout draws is
        // visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.fragment_product_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.recyclerView.setController(controller)
        binding.btnGoToShop.setOnClickListener {
            viewModel.sendEventForShop()
            // The intent is built from the state at click time. startActivity runs before dismiss,
            // while requireContext still has a context.
            withState(viewModel) { goToShop(it) }
            dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // Done in onResume, once the dialog window is shown. It makes the dialog full width, with
        // a height that fits its content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun invalidate() {
        // Mavericks calls this on every state change. requestModelBuild re-runs the controller
        // block with the latest state.
        controller.requestModelBuild()
    }

    private fun goToShop(state: ProductCartState) {
        val context = requireContext()
        // Rows with a count of 0 or less are left out. Each remaining row becomes one product,
        // carrying its variant ids, count and expansion flag.
        val products = ArrayList(state.cartItems.filter { it.count > 0 }.map {
            LayoutAssistantProduct(ShopHelper.getVariantIds(context, state.productType, it.panelType, it.expansion), it.count, it.expansion)
        })
        // NO_STORE_SELECTED is also the default passed in, so a store counts as chosen only when a
        // different value has been saved.
        val storeChosen = SharedPreferenceHelpers.getSelectedStore(context, SharedPreferenceHelpers.NO_STORE_SELECTED) != SharedPreferenceHelpers.NO_STORE_SELECTED
        // Without a store, the user goes to SelectStore first. Both targets get the same two
        // extras.
        intentTo(if (storeChosen) ShopifyActivity else SelectStore).also {
            it.putParcelableArrayListExtra(ShopHelper.SHOP_FROM_LAYOUT_CREATOR, products)
            it.putExtra(ShopHelper.PRODUCT_COLLECTION_TYPE, ShopHelper.getShopIndexFromProductType(state.productType))
            startActivity(it)
        }
    }

    companion object {
        fun newInstance(details: ProductCartDetails) = ProductCartDialogFragment().apply {
            // The details are placed in the arguments so the fragment and its view model state can
            // be rebuilt after recreation.
            arguments = bundleOf(Mavericks.KEY_ARG to details)
        }
    }
}
