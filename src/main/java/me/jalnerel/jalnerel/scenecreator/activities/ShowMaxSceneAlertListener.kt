/*
 * Stateless singleton click listener for a dialog; its handler takes no action.
 */
package me.jalnerel.jalnerel.scenecreator.activities

import android.content.DialogInterface

internal object ShowMaxSceneAlertListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
