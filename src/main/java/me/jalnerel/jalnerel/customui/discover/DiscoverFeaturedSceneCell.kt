/*
 * View holder for a featured effect card, built like the featured playlist card. bind sets the
 * width, then does one of two things. For a null effect it shows a skeleton with no click
 * listeners. Otherwise it loads the image, fills in the name, author and description, attaches the
 * callback and picks a type icon. Both branches replace the listeners because the list rebinds the
 * holder as it recycles it.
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
import me.jalnerel.jalnerel.models.Effect

class DiscoverFeaturedSceneCell(itemView: View, private val callback: DiscoverSceneCellCallback?) : RecyclerView.ViewHolder(itemView) {

    private val skeletonLayout = itemView.findViewById<SkeletonLayout>(R.id.skeletonLayout)
    private val sceneImageView = itemView.findViewById<ImageView>(R.id.sceneImageView)
    private val sceneNameTextView = itemView.findViewById<TextView>(R.id.sceneNameTextView)
    private val sceneAuthorTextView = itemView.findViewById<TextView>(R.id.sceneAuthorTextView)
    private val sceneDescriptionTextView = itemView.findViewById<TextView>(R.id.sceneDescriptionTextView)
    private val downloadIconImageView = itemView.findViewById<ImageView>(R.id.downloadIconImageView)
    private val sceneIconImageView = itemView.findViewById<ImageView>(R.id.sceneIconImageView)
    private val featuredCardView = itemView.findViewById<ConstraintLayout>(R.id.featuredCardView)

    fun bind(effect: Effect?, cellWidth: Int) {
        // set cell size
        skeletonLayout.layoutParams = (skeletonLayout.layoutParams as RecyclerView.LayoutParams).apply {
            width = cellWidth
        }
        featuredCardView.clipToOutline = true

        if (effect == null) {
            skeletonLayout.showSkeleton()
            itemView.setOnClickListener(null)
            downloadIconImageView.setOnClickListener(null)
        } else {
            // Reveals the real content that the skeleton hides while the effect is null.
            skeletonLayout.showOriginal()

            // set image
            Glide.with(sceneImageView.context).load(effect.imageUrl).into(sceneImageView)

            // set labels
            sceneNameTextView.text = effect.effectName
            // Display name wins over username. If neither is set, the author label is cleared.
            when {
                effect.creator != null && effect.creator?.getDisplayName() != null -> sceneAuthorTextView.text = itemView.context?.getString(R.string.byUser, effect.creator!!.getDisplayName())
                effect.creator != null && effect.creator?.getUsername() != null -> sceneAuthorTextView.text = itemView.context?.getString(R.string.byUser, effect.creator!!.getUsername())
                else -> sceneAuthorTextView.text = ""
            }
            sceneDescriptionTextView.text = effect.effectDescription

            // interactions
            itemView.setOnClickListener { callback?.effectPressed(effect) }
            downloadIconImageView.setOnClickListener { callback?.effectDetailPressed(effect) }

            // set icon
            if (Effect.EffectType.MUSIC.equalsName(effect.effectType ?: "")) sceneIconImageView.setImageResource(R.drawable.ic_music)
            else if (effect.isInteractive()) sceneIconImageView.setImageResource(R.drawable.ic_puzzle)
            else sceneIconImageView.setImageResource(R.drawable.ic_colour)
        }
    }
}
