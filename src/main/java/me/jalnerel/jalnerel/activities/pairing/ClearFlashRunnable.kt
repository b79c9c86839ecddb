/*
 * Stops any animation on the given layout and removes its background, clearing a flash effect.
 */
package me.jalnerel.jalnerel.activities.pairing

import android.widget.RelativeLayout

class ClearFlashRunnable(private val layout: RelativeLayout) : Runnable {

    override fun run() {
        layout.clearAnimation()
        layout.background = null
    }
}
