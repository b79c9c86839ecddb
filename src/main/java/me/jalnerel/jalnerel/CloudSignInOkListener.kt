/*
 * Starts LoginActivity from the stored context on a dialog button click; neither the dialog nor
 * the pressed button is consulted.
 */
package me.jalnerel.jalnerel

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import me.jalnerel.jalnerel.activities.onboarding.LoginActivity

internal class CloudSignInOkListener(
    private val context: Context
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        context.startActivity(Intent(context, LoginActivity::class.java))
    }
}
