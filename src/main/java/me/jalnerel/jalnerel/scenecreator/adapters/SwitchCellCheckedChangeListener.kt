/*
 * Saves a switch toggle into the cell's plugin setting inside a Realm transaction, then notifies
 * the adapter's delegate with the setting and the plugin.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import android.widget.CompoundButton

internal class SwitchCellCheckedChangeListener(private val cell: PluginsRecyclerViewAdapter.SwitchCell) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // The isPressed check limits handling to user presses, so a programmatic change of the
        // checked state leaves the setting untouched.
        if (button.isPressed) {
            cell.adapter.realm?.executeTransaction {
                cell.pluginSetting?.boolValue = isChecked
            }

            if (cell.pluginOption != null && cell.adapter.delegate != null) {
                cell.adapter.delegate!!.pluginSettingChanged(cell.pluginSetting, cell.plugin!!)
            }
        }
    }
}
