/*
 * Realm transaction that writes the stepper's integer into the cell's plugin setting and mirrors
 * it as a double, so both fields agree. It does nothing when the setting is null.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import io.realm.Realm

internal class StepperCellSetPluginValueTransaction(private val cell: PluginsRecyclerViewAdapter.StepperCell, private val pluginValue: Int) : Realm.Transaction {
    override fun execute(realm: Realm) {
        cell.pluginSetting?.intValue = pluginValue
        cell.pluginSetting?.doubleValue = pluginValue.toDouble()
    }
}
