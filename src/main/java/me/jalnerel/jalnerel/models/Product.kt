/*
 * Carries one product's name, id, link, quantity and cost, plus a stock count, and moves them
 * between Android components as a Parcelable. writeToParcel writes the Parcel, and CREATOR reads
 * it back through the private Parcel constructor, so the two must keep the same field order.
 * Quantity changes only through the increase and decrease methods.
 */
package me.jalnerel.jalnerel.models

import android.os.Parcel
import android.os.Parcelable

class Product : Parcelable {

    
    /**
     * Starts at HAS_NOT_CHECKED_OUT. Neither public constructor sets it, so only a direct
     * assignment or a Parcel changes it.
     */
    var amountInStock = HAS_NOT_CHECKED_OUT

    
    var productName: String?=null
        private set

    
    var id: String?=null
        private set

    
    var downloadLink: String?=null
        private set

    
    var quantity: Int = 0
        private set

    
    var cost: Double = 0.0
        private set

    /**
     * Reads in the exact order that writeToParcel writes: a three-string array, then quantity,
     * cost and stock count.
     */
    private constructor(`in`: Parcel) {
        val strings = arrayOfNulls<String>(3)
        `in`.readStringArray(strings)

        this.productName = strings[0]
        this.id = strings[1]
        this.downloadLink = strings[2]
        this.quantity = `in`.readInt()
        this.cost = `in`.readDouble()
        this.amountInStock = `in`.readInt()
    }

    
    constructor(name: String, id: String, imageLink: String, price: Double, quantity: Int) {
        this.productName = name
        this.id = id
        this.downloadLink = imageLink
        this.quantity = quantity
        this.cost = price
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // All three strings must be non-null here, or the !! throws NullPointerException and
        // nothing is written.
        out.writeStringArray(arrayOf(productName!!, id!!, downloadLink!!) as Array<String?>)
        out.writeInt(this.quantity)
        out.writeDouble(this.cost)
        out.writeInt(amountInStock)
    }

    fun increaseQuantity() {
        quantity++
    }

    fun increaseQuantity(amount: Int) {
        quantity += amount
    }

    fun decreaseQuantity() {
        quantity--
    }

    override fun toString(): String {
        return "Product name : " + productName + "\n" +
                "Quantity : " + quantity + "\n"
    }

    companion object {
        const val DEFAULT_TITLE = "Default Title"
        
        const val HAS_NOT_CHECKED_OUT = -255

        @JvmField
        val CREATOR: Parcelable.Creator<Product> = object : Parcelable.Creator<Product> {
            override fun createFromParcel(`in`: Parcel): Product {
                return Product(`in`)
            }

            override fun newArray(size: Int): Array<Product?> {
                return arrayOfNulls(size)
            }
        }
    }

}
