/*
 * Grant button of the screenshot permission prompt: asks for write-storage permission through the
 * fragment's launcher, whose callback handles the result.
 */
package me.jalnerel.jalnerel.layoutassistant.fragments

import android.Manifest
import android.content.DialogInterface

internal class StoragePermissionGrantListener(private val listener: ScreenshotClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        listener.fragment.requestStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
