/*
 * Cancel button of the screenshot permission prompt: shows a short toast of arFeatureUnavailable,
 * using the screenshot listener's fragment for its context.
 */
package me.jalnerel.jalnerel.layoutassistant.fragments

import android.content.DialogInterface
import android.widget.Toast

import me.jalnerel.jalnerel.R

internal class PermissionCancelListener(private val listener: ScreenshotClickListener): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        Toast.makeText(listener.fragment.requireContext(), R.string.arFeatureUnavailable, Toast.LENGTH_SHORT).show()
    }
}
