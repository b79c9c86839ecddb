/*
 * Sends an info request for a radio-buttons cell to the delegate, using the option supplied at
 * construction rather than the cell's own.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import android.view.View
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.PluginOption

class RadioButtonsCellInfoClickListener(
    private val cell: PluginsRecyclerViewAdapter.RadioButtonsCell,
    private val pluginOption: PluginOption
) : View.OnClickListener {

    override fun onClick(view: View) {
        cell.adapter.delegate?.infoButtonPressed(
            cell.infoText,
            pluginOption,
            Runnable {
                // Runs later as the info action labelled by R.string.setupOrientation; the
                // delegate is read again at that point and must be non-null, or the call throws.
                cell.adapter.delegate!!.setupOrientation()
            },
            R.string.setupOrientation
        )
    }
}
