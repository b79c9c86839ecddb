/*
 * On confirmation, clears the fragment's current AR panel view, and does nothing when there is
 * none.
 */
package me.jalnerel.jalnerel.layoutassistant.fragments

import android.content.DialogInterface

internal class RemoveAllPanelsConfirmListener(private val listener: RemoveAllPanelsClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        listener.fragment.currentArPanelView?.clear()
    }
}
