/*
 * Handles taps on the seizure-warning checkbox in a dialog: a checked box turns the warning off,
 * the choice is saved to shared preferences, and the dialog's negative button is enabled only
 * while the warning stays on.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

internal class SeizureWarningCheckListener(
    private val box: CheckBox,
    private val fragment: AnimationSelectorFragment,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.viewModel.showSeizureWarning = !(view as CheckBox).isChecked
        SharedPreferenceHelpers.putShowSeizureWarning(
            box.context,
            fragment.viewModel.showSeizureWarning
        )
        val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        val shouldEnable = fragment.viewModel.showSeizureWarning
        negativeButton.isEnabled = shouldEnable
    }
}
