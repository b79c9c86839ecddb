/*
 * Holds the views of one scene detail row. They are looked up once, when the holder is created, so
 * binding code can reach them directly. The accessory controls use the app module's IDs. The swipe
 * layout and its delete, fill and palette buttons use the homes module's IDs.
 */
package me.jalnerel.jalnerel.homes.adapters

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.customui.SwipeLayout
import me.jalnerel.jalnerel.homes.R

class SceneDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The properties are non-null, so a layout that lacks any of these IDs fails as soon as the
     * holder is built.
     */
    var accessorySwitch: SwitchCompat = itemView.findViewById(AppR.id.accessorySwitch)
    var accessoryName: TextView = itemView.findViewById(AppR.id.accessoryNameLabel)
    var accessoryIcon: ImageView = itemView.findViewById(AppR.id.accessoryIcon)
    var seekBar: SeekBar = itemView.findViewById(AppR.id.seekBar)
    var animationNameLabel: TextView = itemView.findViewById(AppR.id.animationNameLabel)
    var effectImageView: ImageView = itemView.findViewById(AppR.id.effectImageView)

    var swipeLayout: SwipeLayout = itemView.findViewById(R.id.accessorySwipeLayout)
    var deleteButton: ImageView = itemView.findViewById(R.id.deleteButton)
    var fillButton: ImageView = itemView.findViewById(R.id.fillButton)
    var paletteButton: ImageView = itemView.findViewById(R.id.paletteButton)
}
