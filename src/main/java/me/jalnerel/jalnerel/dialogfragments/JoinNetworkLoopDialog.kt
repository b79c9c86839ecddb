/*
 * Shows an alert with the join-network-loop message and a single OK button that just closes it. It
 * needs an attached activity, and without one onCreateDialog throws IllegalStateException.
 */
package me.jalnerel.jalnerel.dialogfragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import me.jalnerel.jalnerel.R

class JoinNetworkLoopDialog: DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A null activity falls through the elvis operator to the exception.
        return activity?.let {
            // Use the Builder class for convenient dialog construction
            val builder = AlertDialog.Builder(it)
            builder.setMessage(R.string.dialog_join_network_loop_message)
                .setPositiveButton(R.string.ok
                ) { dialog, _ ->
                    dialog.dismiss()
                }
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
