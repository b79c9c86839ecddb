/*
 * Dialog button handler whose click does no work of its own.
 */
package me.jalnerel.jalnerel

import android.content.DialogInterface

internal object EssentialsNotSupportedOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Do nothing for now
    }
}
