/*
 * Forwards a dialog dismissal to an optional callback; a null callback makes dismissal a no-op.
 */
package me.jalnerel.jalnerel

import android.content.DialogInterface

internal class ElementsColorMappingDismissListener(
    private val dismissCallback: (() -> Unit)?
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        dismissCallback?.invoke()
    }
}
