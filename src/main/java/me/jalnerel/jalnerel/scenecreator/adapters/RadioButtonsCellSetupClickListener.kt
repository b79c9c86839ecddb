/*
 * Forwards a click to the delegate's setupOrientation for a radio-buttons cell; with no delegate
 * set, nothing happens.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import android.view.View

class RadioButtonsCellSetupClickListener(private val cell: PluginsRecyclerViewAdapter.RadioButtonsCell) : View.OnClickListener {

    override fun onClick(view: View) {
        cell.adapter.delegate?.setupOrientation()
    }
}
