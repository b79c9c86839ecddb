/*
 * Binds one Accessory into a RecyclerView row that shows its name, icon, a selection checkbox and
 * badges for missing features. Which accessories are selected is kept in DeviceSelectViewModel,
 * not in the row. Both a tap on the row and a checkbox change call vm.selectAccessory. Rows are
 * reused across accessories, so bind sets the visibility and listener of each view in both
 * branches, leaving nothing from the previous accessory.
 */
package me.jalnerel.jalnerel.customui

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.viewmodels.DeviceSelectViewModel

class DeviceSelectAccessoryCell(itemView: View, private val vm: DeviceSelectViewModel) : RecyclerView.ViewHolder(itemView)
{
    private val accessoryNameTextView = itemView.findViewById<TextView>(R.id.accessoryNameTextView)
    private val accessoryIconImageView = itemView.findViewById<ImageView>(R.id.accessoryIconImageView)
    /**
     * Captured at construction, before any bind can null it, so non-Elements rows can get the
     * layout's tint back after this holder showed an Elements accessory.
     */
    private val defaultIconTintList = accessoryIconImageView.imageTintList
    private val accessoryCheckBox = itemView.findViewById<CheckBox>(R.id.accessoryCheckBox)
    private val noRhythmImageView = itemView.findViewById<ImageView>(R.id.noRhythmImageView)
    private val noTouchImageView = itemView.findViewById<ImageView>(R.id.noTouchImageView)

    private val translucentOverlayView = itemView.findViewById<View>(R.id.translucentOverlayView)

    fun bind(accessory: Accessory) {
        // Name
        accessoryNameTextView.text = accessory.name

        // Icon
        accessoryIconImageView.setImageResource(accessory.getImageRes())
        if (accessory.isElements) {
            accessoryIconImageView.imageTintList = null     // display the Elements accessory image in full color
        }
        else {
            accessoryIconImageView.imageTintList = defaultIconTintList
        }

        // Check box
        if (accessory.isEssentials && !vm.includeEssentials) {
            // Hide the check box for Essentials devices when they are not included. Instead, overlay our custom message.
            accessoryCheckBox.visibility = View.GONE
            translucentOverlayView.visibility = View.VISIBLE
            translucentOverlayView.setOnClickListener {
                Helpers.showEssentialsNotSupportedMessage(itemView.context)
            }
            // Only the overlay reacts to taps here; the row's own listener from an earlier bind is
            // removed.
            itemView.setOnClickListener(null)
        }
        else {
            accessoryCheckBox.visibility = View.VISIBLE
            translucentOverlayView.visibility = View.GONE
            translucentOverlayView.setOnClickListener(null)
            itemView.setOnClickListener {
                // The row asks for the opposite of what the checkbox currently shows, so a checked
                // row is deselected.
                vm.selectAccessory(accessory, !accessoryCheckBox.isChecked)
            }
        }
        // The old listener, which may belong to the previous accessory, is removed before setting
        // isChecked; otherwise that programmatic change would call selectAccessory for the wrong
        // accessory or repeat the current selection.
        accessoryCheckBox.setOnCheckedChangeListener(null)
        accessoryCheckBox.isChecked = vm.isAccessorySelected(accessory)
        accessoryCheckBox.setOnCheckedChangeListener { _, isChecked -> vm.selectAccessory(accessory, isChecked) }

        // Rhythm icon
        if (accessory.hasRhythm()) {
            noRhythmImageView.visibility = View.GONE
        }
        else {
            noRhythmImageView.visibility = View.VISIBLE
        }

        // Touch icon
        if (accessory.supportsTouchFeature()) {
            noTouchImageView.visibility = View.GONE
        }
        else {
            noTouchImageView.visibility = View.VISIBLE
        }
    }
}
