/*
 * View holder for a featured playlist card in a RecyclerView. bind sizes the card to the given
 * width, then either shows a loading skeleton for a null playlist or fills in the image, name,
 * author and description and sends taps to the callback. bind runs again each time the holder is
 * reused, so both branches reset the click listeners.
 */
package me.jalnerel.jalnerel.customui.discover

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.faltenreich.skeletonlayout.SkeletonLayout

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Playlist

class DiscoverFeaturedPlaylistCell(itemView: View, private val callback: DiscoverPlaylistCellCallback?) : RecyclerView.ViewHolder(itemView) {

    private val skeletonLayout = itemView.findViewById<SkeletonLayout>(R.id.skeletonLayout)
    private val playlistImageView = itemView.findViewById<ImageView>(R.id.playlistImageView)
    private val playlistNameTextView = itemView.findViewById<TextView>(R.id.playlistNameTextView)
    private val playlistAuthorTextView = itemView.findViewById<TextView>(R.id.playlistAuthorTextView)
    private val playlistDescriptionTextView = itemView.findViewById<TextView>(R.id.playlistDescriptionTextView)
    private val downloadIconImageView = itemView.findViewById<ImageView>(R.id.downloadIconImageView)
    private val featuredCardView = itemView.findViewById<ConstraintLayout>(R.id.featuredCardView)

    fun bind(playlist: Playlist?, cellWidth: Int) {
        // set cell size
        skeletonLayout.layoutParams = (skeletonLayout.layoutParams as RecyclerView.LayoutParams).apply {
            width = cellWidth
        }
        // Clips the card's children, such as the image, to the outline of the card's background.
        featuredCardView.clipToOutline = true

        if (playlist == null) {
            skeletonLayout.showSkeleton()
            // Removing the listeners stops a placeholder cell from firing for the playlist that
            // the recycled holder showed before.
            itemView.setOnClickListener(null)
            downloadIconImageView.setOnClickListener(null)
        } else {
            skeletonLayout.showOriginal()

            // set image
            Glide.with(playlistImageView.context).load(playlist.imageUrl).into(playlistImageView)

            // set labels
            playlistNameTextView.text = playlist.name
            // Display name wins over username. If neither is set, the author label is cleared.
            when {
                // getString formats the chosen name into the byUser string resource.
                playlist.creator != null && playlist.creator?.getDisplayName() != null -> playlistAuthorTextView.text = itemView.context?.getString(R.string.byUser, playlist.creator!!.getDisplayName())
                playlist.creator != null && playlist.creator?.getUsername() != null -> playlistAuthorTextView.text = itemView.context?.getString(R.string.byUser, playlist.creator!!.getUsername())
                else -> playlistAuthorTextView.text = null
            }
            playlistDescriptionTextView.text = playlist.description

            // interactions
            itemView.setOnClickListener { callback?.playlistPressed(playlist) }
            downloadIconImageView.setOnClickListener { callback?.playlistDetailPressed(playlist) }
        }
    }
}
