/*
 * Global-layout listener for a footer cell that unregisters itself from the cell view's tree
 * observer on its first callback and does nothing else.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import android.view.ViewTreeObserver

class FooterCellLayoutListener(private val cell: PluginsRecyclerViewAdapter.FooterCell) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        cell.itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
