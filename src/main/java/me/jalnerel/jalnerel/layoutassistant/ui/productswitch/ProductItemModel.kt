/*
 * Describes one product card in an Epoxy list. The generated ProductItemModel_ subclass holds the
 * image, title and description resource ids and a click listener. On bind, it copies each of these
 * into the layout's data-binding variable of the same name.
 */
package me.jalnerel.jalnerel.layoutassistant.ui.productswitch

import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.databinding.ViewDataBinding
import com.airbnb.epoxy.DataBindingEpoxyModel
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyAttribute.Option.DoNotHash
import com.airbnb.epoxy.EpoxyModelClass
import me.jalnerel.jalnerel.layoutassistant.BR

@EpoxyModelClass
abstract class ProductItemModel : DataBindingEpoxyModel() {
    @get:DrawableRes
    @EpoxyAttribute
    var imageResId: Int = 0

    @get:StringRes
    @EpoxyAttribute
    var titleResId: Int = 0

    @get:StringRes
    @EpoxyAttribute
    var descriptionResId: Int = 0

    /**
     * Left out of the model hash, so a new listener instance alone does not make Epoxy rebind. It
     * is lateinit, so it must be set before binding.
     */
    @EpoxyAttribute(DoNotHash)
    lateinit var clickListener: View.OnClickListener

    override fun setDataBindingVariables(binding: ViewDataBinding) {
        binding.setVariable(BR.imageResId, imageResId)
        binding.setVariable(BR.titleResId, titleResId)
        binding.setVariable(BR.descriptionResId, descriptionResId)
        binding.setVariable(BR.clickListener, clickListener)
    }
}
