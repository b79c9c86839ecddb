/*
 * Cancels the delete-scene dialog on any click, ignoring the button index.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import android.content.DialogInterface

object DeleteSceneCancelListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}
