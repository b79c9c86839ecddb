/*
 * A click opens a confirmation dialog. Its delete button hands off to
 * RemoveAllPanelsConfirmListener, which reaches the fragment through this listener, while cancel
 * only closes the dialog.
 */
package me.jalnerel.jalnerel.layoutassistant.fragments

import android.view.View

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import me.jalnerel.jalnerel.R

internal class RemoveAllPanelsClickListener(val fragment: LayoutCreatorFragment): View.OnClickListener {
    override fun onClick(view: View) {
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setMessage(R.string.removeAllPanelsTitleText)
            .setPositiveButton(R.string.delete, RemoveAllPanelsConfirmListener(this))
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
