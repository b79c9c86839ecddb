/*
 * A singleton dialog button listener that ignores every click it receives.
 */
package me.jalnerel.jalnerel.firmwareupdate.activities

import android.content.DialogInterface

internal object EssentialsWarningClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
