/*
 * Forwards a footer-cell click to the adapter's delegate as moreButtonPressed(0); with no delegate
 * set, the click does nothing.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import android.view.View

class FooterCellBindClickListener(private val cell: PluginsRecyclerViewAdapter.FooterCell) : View.OnClickListener {

    override fun onClick(view: View) {
        cell.adapter.delegate?.moreButtonPressed(0)
    }
}
