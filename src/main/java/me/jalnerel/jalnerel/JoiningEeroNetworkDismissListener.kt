/*
 * Passes a dialog dismissal on to an optional callback; when the callback is null nothing happens.
 */
package me.jalnerel.jalnerel

import android.content.DialogInterface

internal class JoiningEeroNetworkDismissListener(
    private val dismissCallback: (() -> Unit)?
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        dismissCallback?.invoke()
    }
}
