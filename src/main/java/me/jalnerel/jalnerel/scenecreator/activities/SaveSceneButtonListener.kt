/*
 * Stateless singleton dialog click listener that closes the dialog whichever button was pressed.
 */
package me.jalnerel.jalnerel.scenecreator.activities

import android.content.DialogInterface

internal object SaveSceneButtonListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface,  which:Int) {
        dialog.dismiss()
    }
}
