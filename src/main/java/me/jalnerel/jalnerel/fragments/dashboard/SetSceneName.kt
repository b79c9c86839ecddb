/*
 * Applies the playlist animation whose name matches the scene name. It copies that animation's
 * palette into the current animation, then cross-fades the effect image to the palette's drawable
 * and tints the card with its first colour.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.widget.ImageView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.getDrawable
import me.jalnerel.jalnerel.models.Playlist

internal fun DashboardDeviceFragment.applySceneAnimation(
  playlist: Playlist?,
  sceneName: String
) {
  // Only the first name match is applied. A null playlist, null animations or no match changes
  // nothing.
  playlist?.animations?.forEach { animation ->
    if (animation.name == sceneName) {
      // Update VM
      deviceVM.currentAnimation.value?.also {
        // This changes the object held in currentAnimation rather than assigning a new value to
        // it.
        it.palette = animation.palette
      }

      // Layer 0 is the image now shown and layer 1 is the new palette, so the transition fades
      // from the old effect to the new one.
      val drawableLayers = arrayOfNulls<Drawable>(2)
      drawableLayers[0] = requireView().findViewById<ImageView>(R.id.effectImageView).drawable
      // The matching animation must have a non-null palette here.
      drawableLayers[1] = animation.palette!!.coloursArray.getDrawable()

      val drawable = TransitionDrawable(drawableLayers)
      requireView().findViewById<ImageView>(R.id.effectImageView).setImageDrawable(drawable)
      drawable.startTransition(400)

      // The palette needs at least one colour, since index 0 sets the card background.
      setCardBackground(animation.palette!!.coloursArray[0])
      // Returning here skips any later animations with the same name.
      return
    }
  }
}
