/*
 * A dialog click listener that does nothing, for wherever a listener is required.
 */
package me.jalnerel.jalnerel.layoutassistant.fragments

import android.content.DialogInterface

internal object NoOpDialogClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
