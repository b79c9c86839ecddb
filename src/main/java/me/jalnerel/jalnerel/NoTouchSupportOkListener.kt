package me.jalnerel.jalnerel

import android.content.DialogInterface

/**
 * Stateless singleton; the dialog closes by itself when OK is pressed.
 */
internal object NoTouchSupportOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // ok doesn't need to do anything
    }
}
