package me.jalnerel.jalnerel

import android.content.DialogInterface

/**
 * Shared stateless instance; pressing OK only closes the dialog.
 */
internal object NoBluetoothOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // ok doesn't need to do anything
    }
}
