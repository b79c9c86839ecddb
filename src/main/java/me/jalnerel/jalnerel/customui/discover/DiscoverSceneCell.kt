/*
 * Binds one Effect, or null while data is loading, into a reusable scene row of a RecyclerView
 * list. A null effect shows the skeleton placeholder and removes click handling. An effect hides
 * the placeholder and fills in the palette strip, name, author, type icon and featured badge. It
 * then sends row taps and download-icon taps to the optional callback.
 */
package me.jalnerel.jalnerel.customui.discover

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.faltenreich.skeletonlayout.SkeletonLayout

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Effect

class DiscoverSceneCell internal constructor(itemView: View, private val callback: DiscoverSceneCellCallback?) :
    RecyclerView.ViewHolder(itemView) {

    private val skeletonLayout: SkeletonLayout = itemView.findViewById(R.id.skeletonLayout)
    private val sceneColoursImageView: ImageView = itemView.findViewById(R.id.sceneColoursImageView)
    private val featuredIconImageView: ImageView = itemView.findViewById(R.id.featuredIconImageView)
    private val sceneIconImageView: ImageView = itemView.findViewById(R.id.sceneIconImageView)
    private val sceneNameTextView: TextView = itemView.findViewById(R.id.sceneNameTextView)
    private val sceneAuthorTextView: TextView = itemView.findViewById(R.id.sceneAuthorTextView)
    private val downloadIconImageView: ImageView = itemView.findViewById(R.id.downloadIconImageView)

    fun bind(effect: Effect?) {
        // Hidden on every bind, before the null check, because rows are reused; only the
        // isFeatured branch shows it again, so a badge never carries over from an earlier effect.
        featuredIconImageView.visibility = View.GONE
        if (effect == null) {
            skeletonLayout.showSkeleton()
            // Clears both listeners so a tap on a placeholder does not report the effect that was
            // bound before.
            itemView.setOnClickListener(null)
            downloadIconImageView.setOnClickListener(null)
        } else {
            skeletonLayout.showOriginal()
            if (effect.palette != null) {
                // Helpers builds the strip from the palette's colours array; with no palette the
                // image is cleared so earlier colours don't stay.
                sceneColoursImageView.setImageDrawable(Helpers.createColourPaletteDrawable(effect.palette!!.coloursArray))
            } else {
                sceneColoursImageView.setImageDrawable(null)
            }
            // Clips the palette drawable to the view's outline.
            sceneColoursImageView.clipToOutline = true
            sceneNameTextView.text = effect.effectName

            // Scene Author
            if (effect.creator?.getDisplayName() != null) {
                // Display name wins over username; if the creator is null or both names are null,
                // the author line is left empty.
                sceneAuthorTextView.text = itemView.context?.getString(R.string.byUser, effect.creator!!.getDisplayName())
            } else if (effect.creator?.getUsername() != null) {
                sceneAuthorTextView.text = itemView.context?.getString(R.string.byUser, effect.creator!!.getUsername())
            } else {
                sceneAuthorTextView.text = null
            }

            // Scene icon
            if (Effect.EffectType.MUSIC.equalsName(effect.effectType ?: "")) {
                // Music is checked first, so an effect that is both music and interactive gets the
                // music icon; a null effectType is compared as an empty string and falls through.
                sceneIconImageView.setImageResource(R.drawable.ic_music)
            } else if (effect.isInteractive()) {
                sceneIconImageView.setImageResource(R.drawable.ic_puzzle)
            } else {
                sceneIconImageView.setImageResource(R.drawable.ic_colour)
            }

            // Featured
            if (effect.isFeatured) {
                featuredIconImageView.visibility = View.VISIBLE
            }

            // Both closures capture this effect and are set again on every bind, so taps always
            // report the row's current item; a null callback makes them do nothing.
            itemView.setOnClickListener {
                callback?.effectPressed(effect)
            }

            downloadIconImageView.setOnClickListener {
                callback?.effectDetailPressed(effect)
            }
        }
    }
}
