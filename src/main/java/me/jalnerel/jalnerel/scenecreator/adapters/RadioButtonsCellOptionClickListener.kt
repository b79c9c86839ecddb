/*
 * Passes a clicked option pill to its radio-buttons cell as the new selection.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import android.view.View
import me.jalnerel.jalnerel.customui.PillButton

class RadioButtonsCellOptionClickListener(private val cell: PluginsRecyclerViewAdapter.RadioButtonsCell) : View.OnClickListener {

    override fun onClick(view: View) {
        // The clicked view must be a PillButton, or the cast throws.
        cell.optionSelected(view as PillButton, false)
    }
}
