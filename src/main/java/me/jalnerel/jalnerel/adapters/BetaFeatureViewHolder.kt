/*
 * Holds the three views of one beta-feature row, found by id once when the holder is created, so
 * the adapter only sets them on each bind.
 */
package me.jalnerel.jalnerel.adapters

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.R

class BetaFeatureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var motionSensorFeatureSwitch: SwitchCompat = itemView.findViewById(R.id.motionSensorFeatureSwitch)
    var accessoryNameLabel: TextView = itemView.findViewById(R.id.accessoryNameLabel)
    var unavailableLabel: TextView = itemView.findViewById(R.id.unavailable)
}
