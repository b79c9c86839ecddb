/*
 * Sets the stepper option's range from the palette's colour count. The minimum is 2, or the count
 * when it is under 2, and the maximum is the count. For example, 5 colours give 2 to 5 and none
 * give 0 to 0.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import io.realm.Realm

internal class StepperCellBindLimitsTransaction(private val cell: PluginsRecyclerViewAdapter.StepperCell) : Realm.Transaction {
    override fun execute(realm: Realm) {
        if ((cell.adapter.animation!!.palette?.colours?.size ?: 0) < 2) {
            cell.pluginOption?.intMinValue = cell.adapter.animation?.palette?.colours?.size ?: 0
        } else {
            cell.pluginOption?.intMinValue = 2
        }
        cell.pluginOption?.intMaxValue = cell.adapter.animation?.palette?.colours?.size ?: 0
    }
}
