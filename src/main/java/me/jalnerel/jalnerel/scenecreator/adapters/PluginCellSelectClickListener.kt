/*
 * Handles the select control on a plugin cell, taking one of two paths depending on whether
 * isSelectedImageView is checked when the click arrives.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import android.graphics.Typeface
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import me.jalnerel.jalnerel.R

class PluginCellSelectClickListener(private val cell: PluginsRecyclerViewAdapter.PluginCell) : View.OnClickListener {

    override fun onClick(view: View) {
        if (!cell.isSelectedImageView.isChecked) {
            // In the unchecked path, the name goes back to normal weight and the edit icon is
            // tinted with the not-selected colour.
            cell.pluginNameTextView.setTypeface(null, Typeface.NORMAL)
            val wrappedDrawable = DrawableCompat.wrap(cell.motionEditIcon.drawable)
            DrawableCompat.setTint(
                wrappedDrawable,
                ContextCompat.getColor(cell.adapter.context, R.color.dashboardNavigationNotSelected)
            )

            // Reports a null plugin to the delegate instead of this cell's plugin, along with the
            // three fixed flags.
            cell.adapter.delegate?.pluginChosen(null, true, false, true)
        } else if (!cell.adapter.isInTutorial) {
            cell.adapter.pluginIndexSelected(cell.cellIndex)
        }
    }
}
