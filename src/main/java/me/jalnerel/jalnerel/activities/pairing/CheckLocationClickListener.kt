/*
 * A dialog button listener with an empty body, so a press runs no action here.
 */
package me.jalnerel.jalnerel.activities.pairing

import android.content.DialogInterface

internal object CheckLocationClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
