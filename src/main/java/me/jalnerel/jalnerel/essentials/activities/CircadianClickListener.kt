/*
 * Dismisses the dialog on any button press, then reports false to the optional callback; the
 * button index is ignored.
 */
package me.jalnerel.jalnerel.essentials.activities

import android.content.DialogInterface

internal class CircadianClickListener(
    private val callback: ((Boolean) -> Unit)?
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
        callback?.invoke(false)
    }
}
