/*
 * Caches the icon, name and drag handle of one device row. The adapter fills the icon and name,
 * and starts a drag when the handle is touched.
 */
package me.jalnerel.jalnerel.homes.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import me.jalnerel.jalnerel.homes.R

class SectionedDeviceViewHolder(view: View) : SectionRoomedListViewHolder(view) {
    val deviceIcon: ImageView = view.findViewById(R.id.cellDeviceIconHolder)
    val deviceName: TextView = view.findViewById(R.id.cellDeviceNameHolder)
    val dragIcon: ImageView = view.findViewById(R.id.cellDragIconHolder)
}
