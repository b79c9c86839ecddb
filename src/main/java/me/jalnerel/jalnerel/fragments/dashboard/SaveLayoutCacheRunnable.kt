/*
 * Captures the live panel view as a thumbnail and saves it with the layout string as the layout
 * cache, then applies the cached rotation to the frame. This work runs in a coroutine launched on
 * the fragment, 500 ms after the recentering.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.panel.ZoomableLayout
import me.jalnerel.jalnerel.trimBorders

internal class SaveLayoutCacheRunnable(val outer: ScheduleSaveRunnable) : Runnable {

    override fun run() {
        outer.outer.outer.outer.outer.outer.launch {
            // If a null pointer, illegal state or out of memory error is thrown below, it is
            // caught and dropped, so the save or the rotation is skipped.
            try {
                // The capture is scaled to a 100 by 100 dp square whatever the view's aspect
                // ratio, and it is null when there is no panel view.
                val captureBitmap = outer.outer.outer.outer.outer.outer.auroraView?.drawToBitmap(Bitmap.Config.ARGB_8888)?.let {
                    Bitmap.createScaledBitmap(it, Helpers.dpToPx(100), Helpers.dpToPx(100), true)?.trimBorders()
                }
                outer.outer.outer.outer.outer.outer.deviceVM.saveLayoutCache(outer.outer.outer.outer.outer.outer.context, outer.outer.outer.outer.layoutString, captureBitmap)
                JalnerelLog.d(
                    "DashboardDeviceFragment",
                    "Apply Rotation " + outer.outer.outer.outer.layoutString
                )
                (outer.outer.outer.outer.outer.outer.deviceVM.currentAurora.value)?.cachedLayoutRotation?.let {
                    outer.outer.outer.outer.outer.outer.requireView().findViewById<ZoomableLayout>(R.id.dashboardLayoutFrame).rotation = it.toFloat()
                }
            } catch (ex: NullPointerException){
            } catch (ex: IllegalStateException){//captureBitmap may fail
            } catch (ex: OutOfMemoryError){//captureBitmap may fail

            }
        }
    }
}
