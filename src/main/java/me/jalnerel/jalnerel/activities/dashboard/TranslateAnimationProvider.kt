/*
 * Creates a new animation on each call that moves a view down 15 dp, converted to pixels, and
 * back. Each way takes 500 ms with acceleration, and the movement repeats forever in reverse mode.
 */
package me.jalnerel.jalnerel.activities.dashboard

import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import me.jalnerel.jalnerel.Helpers

object TranslateAnimationProvider: () -> TranslateAnimation {
    override fun invoke(): TranslateAnimation {
        return TranslateAnimation(0f, 0f,
            0f, Helpers.dpToPx(15).toFloat()).apply {
            interpolator = AccelerateInterpolator()
            duration = 500
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
        }
    }

}
