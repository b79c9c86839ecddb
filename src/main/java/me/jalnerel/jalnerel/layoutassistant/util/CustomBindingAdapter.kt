/*
 * Lets data-binding layouts set an ImageView's drawable from a resource id and attach a
 * TextWatcher to an EditText through the custom attributes.
 */
package me.jalnerel.jalnerel.layoutassistant.util

import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import androidx.databinding.BindingAdapter

object CustomBindingAdapter {
    @BindingAdapter("imageResId")
    @JvmStatic
    fun setImageResource(view: ImageView, imageResId: Int) {
        // A zero id leaves the image unchanged.
        if (imageResId == 0) return

        view.setImageResource(imageResId)
    }

    @BindingAdapter("textWatcher")
    @JvmStatic
    fun setImageResource(view: EditText, listener: TextWatcher) {
        view.addTextChangedListener(listener)
    }

}
