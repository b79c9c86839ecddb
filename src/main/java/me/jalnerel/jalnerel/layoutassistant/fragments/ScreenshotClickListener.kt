/*
 * On click, checks write-storage permission. Without it, a prompt opens: grant launches the
 * fragment's permission request, and cancel shows a toast; this click takes no screenshot in
 * either case. With the permission, the fragment saves a screenshot.
 */
package me.jalnerel.jalnerel.layoutassistant.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import me.jalnerel.jalnerel.R

internal class ScreenshotClickListener(val fragment: LayoutCreatorFragment): View.OnClickListener {
    override fun onClick(view: View) {
        val permission = ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.arPermissionPromptTitle)
                .setMessage(R.string.arScreenshotPermissionMessage)
                .setPositiveButton(R.string.grant, StoragePermissionGrantListener(this))
                .setNegativeButton(R.string.cancel, PermissionCancelListener(this))
                .show()
        } else {
            // rootView is the top of the hierarchy holding the fragment's view, so the capture
            // spans more than the fragment. With no view, nothing is saved.
            val view = fragment.view?.rootView
            if (view != null) {
                fragment.saveScreenshot(view)
            }
        }
    }
}
