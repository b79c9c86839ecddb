/*
 * Holds the row views of a scene detail list item for a RecyclerView adapter. Nothing here looks
 * them up, so code that creates the holder supplies every reference.
 */
package me.jalnerel.jalnerel.groupsceneeditor.adapters

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.customui.SwipeLayout

class SceneDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Every field is lateinit and none is assigned in the constructor, so reading one before it
     * has been set throws UninitializedPropertyAccessException.
     */
    lateinit var swipeLayout: SwipeLayout
    lateinit var accessoryIcon: ImageView
    lateinit var accessoryName: TextView
    lateinit var accessorySwitch: SwitchCompat
    lateinit var animationNameLabel: TextView
    lateinit var paletteButton: ImageView
    lateinit var effectImageView: ImageView
    lateinit var seekBar: SeekBar
    lateinit var deleteButton: ImageView
    lateinit var fillButton: ImageView
}
