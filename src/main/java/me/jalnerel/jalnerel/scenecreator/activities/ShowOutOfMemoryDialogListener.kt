/*
 * Singleton listener holding no state that dismisses its dialog on any button press, ignoring
 * which.
 */
package me.jalnerel.jalnerel.scenecreator.activities

import android.content.DialogInterface

internal object ShowOutOfMemoryDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
    }
}
