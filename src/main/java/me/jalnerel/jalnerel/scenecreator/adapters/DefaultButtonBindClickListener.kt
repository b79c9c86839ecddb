/*
 * Resets the stepper, radio-button, switch and slider cells the owning adapter holds when the
 * default button is clicked.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import android.view.View

class DefaultButtonBindClickListener internal constructor(private val button: PluginsRecyclerViewAdapter.DefaultButton) : View.OnClickListener {

    override fun onClick(view: View) {
        // Walks the adapter's allCells and calls reset on each cell of those four types; cells of
        // any other type are skipped.
        for (obj in button.adapter.allCells) {
            if (obj is PluginsRecyclerViewAdapter.StepperCell) {
                obj.reset()
            } else if (obj is PluginsRecyclerViewAdapter.RadioButtonsCell) {
                obj.reset()
            } else if (obj is PluginsRecyclerViewAdapter.SwitchCell) {
                obj.reset()
            } else if (obj is PluginsRecyclerViewAdapter.SliderCell) {
                obj.reset()
            }
        }
    }
}
