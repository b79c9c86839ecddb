/*
 * Passes the value from each stepper event (plus, minus or typed number) unchanged to the cell's
 * setPluginValue, so all three paths store it the same way.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import me.jalnerel.jalnerel.customui.IntegerStepperLarge

class StepperCellBindListener(private val cell: PluginsRecyclerViewAdapter.StepperCell) : IntegerStepperLarge.IntegerStepperListener {
    override fun onPlusButtonPressed(clampedValue: Int) {
        cell.setPluginValue(clampedValue)
    }

    override fun onSubtractButtonPressed(clampedValue: Int) {
        cell.setPluginValue(clampedValue)
    }

    override fun onNumberTextInput(clampedValue: Int) {
        cell.setPluginValue(clampedValue)
    }
}
