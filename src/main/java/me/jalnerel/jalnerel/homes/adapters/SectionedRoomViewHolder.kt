/*
 * Caches the icon and title of one room header row. When binding, the adapter sets only the title
 * text.
 */
package me.jalnerel.jalnerel.homes.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import me.jalnerel.jalnerel.homes.R

class SectionedRoomViewHolder(view: View) : SectionRoomedListViewHolder(view) {
    val roomIcon: ImageView = view.findViewById(R.id.cellRoomIconHolder)
    val roomTitleText: TextView = view.findViewById(R.id.cellRoomNameHolder)

}
