/*
 * Shows a pairing failure on the UI thread. It writes a message derived from the exception and
 * reveals the error text. It hides the progress bar, focuses the code field and relabels the exit
 * button so the user can go back to search. The activity's hasSetErrorMessage flag keeps this from
 * running more than once.
 */
package me.jalnerel.jalnerel.activities.pairing

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.PillButton
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService

class DisconnectedRunnable(private val callback: PairHubCallback, private val exception: Exception?) : Runnable {

    override fun run() {
        val addAccessoryActivity = callback.activity

        // The flag is set even when the error view is missing, so a later disconnect will not fill
        // in the UI either.
        if (!addAccessoryActivity.hasSetErrorMessage) {
            // The error view is looked up first, so the non-null assertions below run only when
            // the pairing layout is on screen.
            if (addAccessoryActivity.findViewById<TextView>(R.id.connectionErrorText) != null) {
                // With a null exception the view keeps its earlier text but is still shown.
                if (exception != null) {
                    val errorMessage = HubConnectionService.getMessageForPairingException(addAccessoryActivity, exception)
                    addAccessoryActivity.findViewById<TextView>(R.id.connectionErrorText)!!.text = errorMessage
                }
                val progressBar = addAccessoryActivity.findViewById<ProgressBar>(R.id.hubConnectionProgressBar)
                progressBar!!.visibility = View.INVISIBLE

                val errorTextView = addAccessoryActivity.findViewById<TextView>(R.id.connectionErrorText)
                errorTextView!!.visibility = View.VISIBLE

                val hubCodeField = addAccessoryActivity.findViewById<EditText>(R.id.hubCodeField)
                hubCodeField!!.requestFocus()

                val exitButton = addAccessoryActivity.findViewById<PillButton>(R.id.exitButton)
                exitButton!!.setText(R.string.backToSearch)

                val addAccessoryButton = addAccessoryActivity.findViewById<PillButton>(R.id.exitButton)
                addAccessoryButton!!.visibility = View.VISIBLE

            }
            addAccessoryActivity.hasSetErrorMessage = true
        }
    }
}
