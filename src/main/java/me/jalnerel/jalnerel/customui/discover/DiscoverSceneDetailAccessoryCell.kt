/*
 * Shows one accessory row for an animation, where a null accessory is the "all" row. Checks run in
 * a fixed order: rhythm requirement, touch requirement, already downloaded, otherwise
 * downloadable. The first match picks the icon, its tint and what a tap does.
 */
package me.jalnerel.jalnerel.customui.discover

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation

class DiscoverSceneDetailAccessoryCell internal constructor(
    itemView: View,
    private val listener: DiscoverSceneDetailAccessoryCellListener?
) : RecyclerView.ViewHolder(itemView) {

    private val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
    private val downloadImageView: ImageView = itemView.findViewById(R.id.downloadImageView)

    fun bind(accessory: Accessory?, animation: Animation?, isDownloaded: Boolean) {
        if (accessory == null) {
            // A null accessory can never reach the first two branches, since both require one; it
            // ends in the downloaded or download branch, and downloadPressed then receives null.
            nameTextView.text = itemView.context.getText(R.string.all)
        } else {
            nameTextView.text = accessory.name
        }

        // The rhythm check comes first, so an interactive rhythm animation on an accessory with
        // neither rhythm nor touch shows only the no-music icon and message.
        if (accessory != null && !accessory.isRhythmConnected() && animation != null && animation.isRhythmAnimation) {
            downloadImageView.setImageResource(R.drawable.no_music)
            // The tint is set in every branch because a reused row may still carry the green tint
            // of the checkmark.
            downloadImageView.setColorFilter(itemView.context.resources.getColor(R.color.iconColor))

            itemView.setOnClickListener {
                Helpers.showRhythmRequiredMessage(itemView.context)
            }
        } else if (accessory != null && !accessory.supportsTouchFeature() && animation != null && animation.getIsInteractive()) {
            downloadImageView.setImageResource(R.drawable.no_touch)
            downloadImageView.setColorFilter(itemView.context.resources.getColor(R.color.iconColor))

            itemView.setOnClickListener {
                Helpers.showNoTouchSupportMessage(itemView.context)
            }
        } else if (isDownloaded) {
            downloadImageView.setImageResource(R.drawable.ic_checkmark)
            downloadImageView.setColorFilter(itemView.context.resources.getColor(R.color.jalnerelGreen))

            // A downloaded row does nothing on tap, and clearing the listener drops the handler
            // from an earlier bind.
            itemView.setOnClickListener(null)
        } else {
            downloadImageView.setImageResource(R.drawable.download)
            downloadImageView.setColorFilter(itemView.context.resources.getColor(R.color.iconColor))

            // If listener is null, the tap does nothing.
            itemView.setOnClickListener {
                listener?.downloadPressed(accessory)
            }
        }
    }

    interface DiscoverSceneDetailAccessoryCellListener {
        fun downloadPressed(accessory: Accessory?)
    }
}
