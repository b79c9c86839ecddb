/*
 * Reacts to each new layout characteristic by choosing between the cached layout image and the
 * live layout. The new string is compared with the current device's cached layout data. A match
 * shows the cached image with its stored rotation. A difference hides the image and, on API 26 and
 * above, posts a LayoutStringRunnable that builds or updates the live view.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.os.Build
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Characteristic

internal class CachedLayoutObserver<T>(val outer: DashboardDeviceFragment) : Observer<Characteristic?> {
    override fun onChanged(c: Characteristic?) {
        JalnerelLog.d(
            "DashboardDeviceFragment",
            "deviceVM.currentAuroraLayout.observe new layout string value: ${c?.value}   stringValue: ${c?.stringValue}  "
        )
        // A null characteristic or string value leaves the dashboard unchanged.
        c?.stringValue?.let { stringValue ->
            //the cached layout image is hidden if the layout has changed
            //otherwise the cached image is shown with its rotation
            JalnerelLog.d("DashboardDeviceFragment", "c?.stringValue?.let ${stringValue}    deviceVM.currentAurora.value?.cachedLayoutData ${outer.deviceVM.currentAurora.value?.cachedLayoutData} ")
            // With no current device, cachedLayoutData is null, so any string counts as changed.
            if (stringValue != outer.deviceVM.currentAurora.value?.cachedLayoutData) {
                JalnerelLog.d(
                    "DashboardDeviceFragment",
                    "it != deviceVM.currentAurora.value?.cachedLayoutData"
                )
                stringValue?.let {
                    outer.requireView().findViewById<ImageView>(R.id.cachedLayoutImage).visibility =
                        View.GONE
                    //below Android 8 (API 26) the layout is not redrawn
                    if (Build.VERSION.SDK_INT < 26) {
                        JalnerelLog.d(
                            "DashboardDeviceFragment",
                            "Hiding the layout image as Android device is old"
                        )
                    } else {
                        // Posting queues the work on the UI thread, so it runs after onChanged
                        // returns and the image is already hidden.
                        outer.requireView().findViewById<ImageView>(R.id.cachedLayoutImage).post(
                            LayoutStringRunnable(stringValue, this)
                        )
                    }
                }
            }
            else {
                //layout unchanged: show the cached image with its rotation
                outer.displayCachedImage(outer.deviceVM.currentAurora.value?.cachedLayoutRotation ?: 0)
            }
        }
    }
}
