/*
 * Realm transaction that stores the chosen option's string as the value of the cell's setting.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import io.realm.Realm
import me.jalnerel.jalnerel.customui.PillButton

class RadioButtonsCellOptionTransaction(
    private val cell: PluginsRecyclerViewAdapter.RadioButtonsCell,
    private val selectedButton: PillButton
) : Realm.Transaction {

    override fun execute(realm: Realm) {
        // The button's tag must be an Int index into stringsList, so tag 2 stores the third
        // string; a null option or list writes null, and a null setting skips the write.
        cell.pluginSetting?.stringValue = cell.pluginOption?.stringsList?.get(selectedButton.tag as Int)
    }
}
