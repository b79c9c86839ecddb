/*
 * Runnable that calls requestLayout on the held view when run.
 */
package me.jalnerel.jalnerel

import android.view.View

internal class LayoutRequestRunnable(private val view: View) : Runnable {
    override fun run() {
        view.requestLayout()
    }
}
