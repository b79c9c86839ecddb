/*
 * Dialog button handler with an empty body, so the click has no side effects.
 */
package me.jalnerel.jalnerel

import android.content.DialogInterface

internal object RhythmRequiredOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // do nothing here.
    }
}
