/*
 * Binds one product type into a recycler row. It looks up the row's image, name and sub-name
 * resources through AccessoryDAO, shows the sub-name only for SECRETLABS_LIGHT_STRIPS, and hands
 * both button taps, with the product, to an optional ProductCardFragment.ProductCardListener. The
 * views are found once in init and reused on every rebind.
 */
package me.jalnerel.jalnerel.fragments

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.dialogfragments.ProductCardFragment
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AccessoryDAO

class ProductRecyclerCell(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val productIcon : ImageView
    val productName : TextView
    val productSubName : TextView
    val pairButton : Button
    val setupGuideButton : Button

    init {
        productIcon = itemView.findViewById(R.id.productImage)
        productName = itemView.findViewById(R.id.productName)
        productSubName = itemView.findViewById(R.id.productSubName)
        pairButton = itemView.findViewById(R.id.pairButton)
        setupGuideButton = itemView.findViewById(R.id.setupGuideButton)
    }

    fun bindSelf(product: Accessory.TYPE, listener: ProductCardFragment.ProductCardListener?) {

        // Each lookup may return null, and then the view is left untouched, so a recycled row
        // keeps the image or text from its previous binding.
        AccessoryDAO.imageResFromType(product)?.let { productIcon.setImageResource(it) }
        AccessoryDAO.productNameFromType(product)?.let { productName.text = itemView.context.getString(it) }
        AccessoryDAO.productSubNameFromType(product)?.let { productSubName.text = itemView.context.getString(it) }

        // Visibility is written on every bind, in both directions, so a recycled row never carries
        // over the previous product's setting.
        var visibility = View.GONE
        if (product == Accessory.TYPE.SECRETLABS_LIGHT_STRIPS){
            visibility = View.VISIBLE
        }
        productSubName.visibility = visibility

        pairButton.setOnClickListener(null) // resets the click listener
        setupGuideButton.setOnClickListener(null)

        // The listener may be null, and then taps do nothing; each bind captures the current
        // product in the lambda.
        pairButton.setOnClickListener{
            listener?.primaryButtonPressed(product)
        }

        setupGuideButton.setOnClickListener{
            listener?.secondaryButtonPressed(product)
        }
    }
}
