package me.jalnerel.jalnerel.scenecreator.adapters

import io.realm.Realm

internal class SwitchCellBindTransaction(
    private val cell: PluginsRecyclerViewAdapter.SwitchCell
) : Realm.Transaction {

    /**
     * Nothing is added when the adapter's animation or its settings list is null.
     */
    override fun execute(realm: Realm) {
        //add the option to the list of realm plugin settings
        cell.adapter.animation?.pluginSettings?.add(cell.pluginSetting)
    }

}
