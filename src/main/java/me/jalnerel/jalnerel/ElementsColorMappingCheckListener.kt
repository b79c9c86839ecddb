/*
 * Saves the checkbox state as the preference for showing the elements colour mapping warning,
 * using the toggled view's own context.
 */
package me.jalnerel.jalnerel

import android.widget.CompoundButton
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

internal object ElementsColorMappingCheckListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        SharedPreferenceHelpers.setShouldShowElementsColorMappingWarning(buttonView.context, isChecked)
    }
}
