/*
 * View holder for a compact playlist row. bind shows a skeleton for a null playlist, or shows the
 * name, author and a featured marker and routes taps on the row and its download icon to the
 * callback. Unlike the featured cell, it sets no width and loads no image.
 */
package me.jalnerel.jalnerel.customui.discover

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.faltenreich.skeletonlayout.SkeletonLayout

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Playlist

class DiscoverPlaylistCell(itemView: View, private val callback: DiscoverPlaylistCellCallback?) : RecyclerView.ViewHolder(itemView) {

    private val skeletonLayout = itemView.findViewById<SkeletonLayout>(R.id.skeletonLayout)
    private val featuredIconImageView = itemView.findViewById<ImageView>(R.id.featuredIconImageView)
    private val playlistNameTextView = itemView.findViewById<TextView>(R.id.playlistNameTextView)
    private val playlistAuthorTextView = itemView.findViewById<TextView>(R.id.playlistAuthorTextView)
    private val downloadIconImageView = itemView.findViewById<ImageView>(R.id.downloadIconImageView)

    fun bind(playlist: Playlist?) {
        if (playlist == null) {
            // The featured marker is hidden while loading, so a recycled holder does not show the
            // previous playlist's marker.
            featuredIconImageView.visibility = View.GONE
            skeletonLayout.showSkeleton()
            itemView.setOnClickListener(null)
            downloadIconImageView.setOnClickListener(null)
        } else {
            skeletonLayout.showOriginal()

            // set labels
            playlistNameTextView.text = playlist.name
            // Display name wins over username. If neither is set, the author label is cleared.
            when {
                playlist.creator != null && playlist.creator?.getDisplayName() != null -> playlistAuthorTextView.text = itemView.context?.getString(R.string.byUser, playlist.creator!!.getDisplayName())
                playlist.creator != null && playlist.creator?.getUsername() != null -> playlistAuthorTextView.text = itemView.context?.getString(R.string.byUser, playlist.creator!!.getUsername())
                else -> playlistAuthorTextView.text = null
            }

            // set icon
            if (playlist.isFeatured) featuredIconImageView.visibility = View.VISIBLE
            else featuredIconImageView.visibility = View.GONE

            // interactions
            itemView.setOnClickListener { callback?.playlistPressed(playlist) }
            // Both listeners capture this playlist and replace any listeners left from an earlier
            // bind.
            downloadIconImageView.setOnClickListener { callback?.playlistDetailPressed(playlist) }
        }
    }
}
