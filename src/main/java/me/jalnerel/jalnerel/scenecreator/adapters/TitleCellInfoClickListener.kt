/*
 * Forwards a tap on a title cell's info button to the adapter's delegate, if one is set, with the
 * cell's info text and option.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import android.view.View

internal class TitleCellInfoClickListener(
    private val cell: PluginsRecyclerViewAdapter.TitleCell
) : View.OnClickListener {

    override fun onClick(view: View?) {

        //use infoButtonPressed callback from the adapter delegate
        cell.adapter.delegate?.infoButtonPressed(cell.infoText, cell.pluginOption, null, 0)
    }

}
