package me.jalnerel.jalnerel.layoutassistant.ui.productcart

import android.os.Parcel
import android.os.Parcelable
import me.jalnerel.jalnerel.Constants.PRODUCT_TYPE

/**
 * Contains all of the details for a given product cart page.
 *
 * @property productType The current product Type.
 * @property panelCount The number of panels to shop for.
 * @property cartItems The items the user has selected for purchase.
 */
data class ProductCartDetails(
    val productType: PRODUCT_TYPE,
    val panelCount: Int,
    val cartItems: List<ProductCartDialogFragment.CartItem>
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match createFromParcel exactly: type name, panel count, item count,
     * then each item back to back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(productType.name)
        parcel.writeInt(panelCount)
        parcel.writeInt(cartItems.size)
        for (item in cartItems)
            item.writeToParcel(parcel, 0)
    }

    companion object CREATOR : Parcelable.Creator<ProductCartDetails> {
        override fun createFromParcel(parcel: Parcel): ProductCartDetails {
            // The type travels by enum name, and valueOf throws if no PRODUCT_TYPE constant has
            // that name.
            val productType = PRODUCT_TYPE.valueOf(parcel.readString()!!)
            val panelCount = parcel.readInt()
            // This count sizes the list and bounds the read loop, because items carry no
            // separators in the parcel.
            val itemCount = parcel.readInt()
            val cartItems = ArrayList<ProductCartDialogFragment.CartItem>(itemCount).apply {
                for (i in 0 until itemCount)
                    add(ProductCartDialogFragment.CartItem.CREATOR.createFromParcel(parcel))
            }
            return ProductCartDetails(productType, panelCount, cartItems)
        }

        override fun newArray(size: Int): Array<ProductCartDetails?> {
            return arrayOfNulls(size)
        }
    }
}
