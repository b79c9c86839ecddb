/*
 * On a dialog button click, opens a fixed web address with an ACTION_VIEW intent from the stored
 * context. startActivity throws if no app can handle it.
 */
package me.jalnerel.jalnerel

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

internal class RhythmUpgradeNeededLinkListener(
    private val context: Context
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/rhythm"))
        context.startActivity(intent)
    }
}
