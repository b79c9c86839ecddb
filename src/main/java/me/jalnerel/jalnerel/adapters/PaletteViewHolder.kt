/*
 * Caches the views of one palette row, found once at inflation, so the adapter can rebind them
 * each time the row is reused.
 */
package me.jalnerel.jalnerel.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.SwipeLayout

class PaletteViewHolder (itemView: View) : RecyclerView.ViewHolder (itemView) {
    /**
     * Each lookup goes into a non-null type, so a layout lacking one of these ids fails when the
     * holder is built.
     */
    var swipeLayout: SwipeLayout = itemView.findViewById (R.id.swipeLayout)
    var cellLayout: View = itemView.findViewById (R.id.cellLayout)
    var colorsImageView: ImageView = itemView.findViewById (R.id.colorsImageView)
    var arrowImageView: ImageView = itemView.findViewById (R.id.arrowImageView)
    var nameTextView: TextView = itemView.findViewById (R.id.nameTextView)
    var renameButton: ImageView = itemView.findViewById (R.id.renameButton)
    var editButton: ImageView = itemView.findViewById (R.id.editButton)
    var deleteButton: ImageView = itemView.findViewById (R.id.deleteButton)
}
