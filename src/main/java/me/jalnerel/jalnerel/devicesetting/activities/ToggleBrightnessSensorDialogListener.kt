/*
 * Dialog button listener whose onClick ignores both the dialog and the pressed button.
 */
package me.jalnerel.jalnerel.devicesetting.activities

import android.content.DialogInterface

internal object ToggleBrightnessSensorDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
