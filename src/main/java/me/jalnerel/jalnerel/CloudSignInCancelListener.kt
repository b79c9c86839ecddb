package me.jalnerel.jalnerel

import android.content.DialogInterface

/**
 * A singleton, since cancelling holds no state and needs no context.
 */
internal object CloudSignInCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // no action needed to cancel this dialog
    }
}
