/*
 * Sends a header-cell click to the adapter's delegate as an info request carrying the cell's
 * infoText and pluginOption.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import android.view.View

class HeaderCellClickListener(private val cell: PluginsRecyclerViewAdapter.HeaderCell) : View.OnClickListener {

    override fun onClick(view: View) {
        // Passes no follow-up Runnable and 0 where the radio-buttons info click passes a setup
        // callback and its string resource.
        cell.adapter.delegate?.infoButtonPressed(
            cell.infoText,
            cell.pluginOption,
            null,
            0
        )
    }
}
