package me.jalnerel.jalnerel.fragments.dashboard

/**
 * Delays the capture so it sees the recentred view.
 */
internal class ScheduleSaveRunnable(val outer: RecenterRunnable) : Runnable {

    override fun run() {

        //save the layout cache after a 500 ms delay
        outer.outer.outer.outer.outer.auroraView?.postDelayed(SaveLayoutCacheRunnable(this), 500)

    }
}
