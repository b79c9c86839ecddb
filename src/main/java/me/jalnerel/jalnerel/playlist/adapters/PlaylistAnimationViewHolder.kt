/*
 * Looks up the cell's six views once, when the holder is created, so each bind reuses them. The
 * inflated layout must contain every id, because assigning a missing view to these non-null fields
 * throws at construction.
 */
package me.jalnerel.jalnerel.playlist.adapters

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.SceneView
import me.jalnerel.jalnerel.customui.SwipeLayout

class PlaylistAnimationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val moreButton: ImageView = view.findViewById(R.id.moreButton)
    val favButton: ImageView = view.findViewById(R.id.favButton)
    val editButton: ImageView = view.findViewById(R.id.editButton)
    val deleteButton: ImageView = view.findViewById(R.id.deleteButton)
    val sceneView: SceneView = view.findViewById<SceneView>(R.id.sceneView)
    val swipeLayout: SwipeLayout = view.findViewById(R.id.swipeLayout)
}
