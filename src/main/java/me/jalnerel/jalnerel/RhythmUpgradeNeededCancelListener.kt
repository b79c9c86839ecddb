/*
 * Dialog button handler whose click runs no code of its own.
 */
package me.jalnerel.jalnerel

import android.content.DialogInterface

internal object RhythmUpgradeNeededCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Do nothing here
    }
}
