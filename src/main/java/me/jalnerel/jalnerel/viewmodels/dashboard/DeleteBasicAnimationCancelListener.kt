/*
 * Cancels the delete-animation dialog on any click, ignoring the button index.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import android.content.DialogInterface

object DeleteBasicAnimationCancelListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}
