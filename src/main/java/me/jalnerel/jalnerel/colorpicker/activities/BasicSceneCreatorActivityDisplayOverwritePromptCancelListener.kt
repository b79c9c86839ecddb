/*
 * An empty dialog click listener, so that button does nothing beyond closing the dialog.
 */
package me.jalnerel.jalnerel.colorpicker.activities

import android.content.DialogInterface

internal object BasicSceneCreatorActivityDisplayOverwritePromptCancelListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
    }
}
