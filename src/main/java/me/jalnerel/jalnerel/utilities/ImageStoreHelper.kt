/*
 * Saves, loads, locates and deletes bitmap files by name in the app's private files directory.
 */
package me.jalnerel.jalnerel.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.io.FileInputStream

import me.jalnerel.jalnerel.JalnerelLog

class ImageStoreHelper {

    companion object {

        const val TAG = "ImageStoreHelper"

        fun saveToInternalStorage(context: Context?, bitmapImage: Bitmap?, imageFileName: String?) {
            if (bitmapImage != null) {
                context?.openFileOutput(imageFileName, Context.MODE_PRIVATE).use {
                    // The file is opened in private mode, replacing earlier contents; PNG is
                    // lossless, so the quality value 95 is ignored.
                    bitmapImage.compress(Bitmap.CompressFormat.PNG, 95, it)
                    JalnerelLog.d(TAG, "Saved Bitmap to $imageFileName")
                }
            }
        }

        fun getImageFromInternalStorage(context: Context?, imageFileName: String?): Bitmap? {
            var b: Bitmap? = null
            val directory: File? = context?.filesDir
            JalnerelLog.d(TAG, "Opening Bitmap from $imageFileName")
            if (!imageFileName.isNullOrBlank()) {
                // With a null context the parent is null, so the name resolves as a path on its
                // own.
                val mypath = File(directory, imageFileName)
                try {
                    // Read and decode errors are swallowed and give null; decodeStream also
                    // returns null for undecodable data.
                    b = FileInputStream(mypath).use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                }

            }
            return b
        }

        fun getCachedImageFile(context: Context?, imageFileName: String?): File? {
            val directory: File? = context?.filesDir
            if (!imageFileName.isNullOrBlank()) {
                // The file is returned without checking that it exists.
                return File(directory, imageFileName)
            }
            return null
        }

        fun deleteImageFromInternalStorage(context: Context, imageFileName: String) : Boolean {
            val directory: File? = context.filesDir
            return if (directory != null) {
                val mypath = File(directory, imageFileName)
                // Returns false when nothing was deleted, including when the file was absent.
                mypath.delete()
            } else {
                false
            }
        }
    }
}
