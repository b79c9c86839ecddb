/*
 * Opens the detail of the plugin shown in a cell by looking up the adapter's pluginList at the
 * cell's cellIndex and handing a found plugin to the delegate's motionDetailPressed.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import android.view.View
import me.jalnerel.jalnerel.models.Plugin

class PluginCellDetailClickListener(private val cell: PluginsRecyclerViewAdapter.PluginCell) : View.OnClickListener {

    override fun onClick(view: View) {
        var plugin: Plugin? = null
        val pluginList = cell.adapter.pluginList
        // With a null list, plugin stays null and the click has no effect.
        if (pluginList != null) {
            plugin = pluginList[cell.cellIndex]
        }

        if (plugin != null) {
            cell.adapter.delegate?.motionDetailPressed(plugin)
        }
    }
}
