/*
 * Handles a dialog button by cancelling the dialog, which also fires its cancel listener.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import android.content.DialogInterface

internal object DeleteAnimationCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
