/*
 * Selects the clicked plugin cell by its cellIndex through the adapter.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import android.view.View

class PluginCellClickListener(private val cell: PluginsRecyclerViewAdapter.PluginCell) : View.OnClickListener {

    override fun onClick(view: View) {
        // Clicks are ignored while the adapter reports that it is in the tutorial.
        if (!cell.adapter.isInTutorial) {
            cell.adapter.pluginIndexSelected(cell.cellIndex)
        }
    }
}
