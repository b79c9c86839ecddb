/*
 * Realm transaction that appends the stepper cell's existing plugin setting to the animation's
 * settings list. It does nothing if the animation or its list is null.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import io.realm.Realm

internal class StepperCellBindTransaction(private val cell: PluginsRecyclerViewAdapter.StepperCell) : Realm.Transaction {
    override fun execute(realm: Realm) {
        cell.adapter.animation?.pluginSettings?.add(cell.pluginSetting)
    }
}
