package me.jalnerel.jalnerel.essentials.activities

import android.content.DialogInterface

/**
 * Dismisses first, then reports false; a null callback only dismisses.
 */
internal class CircadianClickListener(private val callback: ((Boolean) -> Unit)?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        callback?.invoke(false)
    }
}
