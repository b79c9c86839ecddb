/*
 * Opens the firmware updates screen when the dialog button this listener is attached to is
 * pressed.
 */
package me.jalnerel.jalnerel

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import me.jalnerel.jalnerel.utilities.DynamicActivity
import me.jalnerel.jalnerel.utilities.dashboard.FirmwareUpdatesActivity
import me.jalnerel.jalnerel.utilities.intentTo

internal class AuroraNotRhythmCompatibleListener(
    private val context: Context
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The cast to DynamicActivity is what gives access to the intentTo extension that builds
        // the launch intent.
        val intent = (FirmwareUpdatesActivity as DynamicActivity).intentTo()
        context.startActivity(intent)
    }
}
