/*
 * Realm transaction that appends the radio-buttons cell's pluginSetting to the pluginSettings of
 * the adapter's animation; it adds nothing when either of those is null.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import io.realm.Realm

class RadioButtonsCellBindTransaction(private val cell: PluginsRecyclerViewAdapter.RadioButtonsCell) : Realm.Transaction {

    override fun execute(realm: Realm) {
        val newAnimation = cell.adapter.animation
        newAnimation?.pluginSettings?.add(cell.pluginSetting)
    }
}
