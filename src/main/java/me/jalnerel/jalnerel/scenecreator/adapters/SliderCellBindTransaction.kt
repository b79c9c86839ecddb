/*
 * Realm transaction that builds a new plugin setting for a slider cell from the animation's uuid
 * and the option, writes it to Realm, and appends it to the animation's settings list.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import io.realm.Realm
import me.jalnerel.jalnerel.models.PluginOption
import me.jalnerel.jalnerel.models.PluginSetting

internal class SliderCellBindTransaction(private val cell: PluginsRecyclerViewAdapter.SliderCell, private val pluginOption: PluginOption?) : Realm.Transaction {
    override fun execute(realm: Realm) {
        cell.pluginSetting = PluginSetting(cell.adapter.animation!!.uuid, pluginOption!!)
        realm.copyToRealmOrUpdate(cell.pluginSetting!!)
        cell.adapter.animation?.pluginSettings?.add(cell.pluginSetting)
    }
}
