/*
 * Holds the views of one firmware update list cell so a RecyclerView adapter can bind hub name,
 * firmware version, progress and an optional update button without looking them up again.
 */
package me.jalnerel.jalnerel.firmwareupdate.utils

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.R

class FirmwareUpdateCellHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Nullable because a cell layout may lack this button, while the three views below are
     * force-unwrapped and throw when the holder is built if missing.
     */
    val hubUpdateButton: Button? = itemView.findViewById<Button>(R.id.hubUpdateButton)
    val hubNameLabel: TextView = itemView.findViewById<TextView>(R.id.hubNameLabel)!!
    val firmwareVersionLabel: TextView = itemView.findViewById<TextView>(R.id.firmwareVersionLabel)!!
    val progressBar: ProgressBar = itemView.findViewById<ProgressBar>(R.id.firmwareProgressBar)!!
}
