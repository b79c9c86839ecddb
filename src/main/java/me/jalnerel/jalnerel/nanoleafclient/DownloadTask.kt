/*
 * Downloads a URL into a local file on an AsyncTask background thread. Failures are reported
 * through the optional Retrofit callback. When the background work ends, the RemoteRequest held by
 * weak reference is notified on the main thread.
 */
package me.jalnerel.jalnerel.nanoleafclient

import android.os.AsyncTask
import android.util.Log

import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URL

import retrofit.Callback

internal class DownloadTask(
    val callback: Callback<Map<String, String>>?,
    val weakReference: WeakReference<RemoteRequest>
) : AsyncTask<String, Void, String>() {

    /**
     * Streams the response in 1024-byte chunks. Both streams are closed by use even when the copy
     * throws, and FileOutputStream truncates any existing file at that path.
     */
    private fun saveUrl(filename: String, urlString: String) {
        URL(urlString).openStream().buffered().use { input ->
            FileOutputStream(filename).use { output ->
                input.copyTo(output, 1024);
            }
        }
    }

    // Expects the target file name followed by the URL to download
    override fun doInBackground(vararg params: String): String? {
        // Any other argument count is logged and reported as failure without attempting a
        // download.
        if(params.size == 2){
            try {
                saveUrl(params[0], params[1])
            } catch (exception : IOException){
                exception.printStackTrace()
                // The failure callback receives null rather than the exception.
                callback?.failure(null)
            }
        }
        else{
            Log.e("RemoteRequest", "Didn't receive two parameters for download task!")
            callback?.failure(null)
        }
        return null
    }

    override fun onPostExecute(message: String?) {
        // This runs after failures too. If the RemoteRequest has already been collected, get()
        // returns null and nothing is notified.
        weakReference.get()?.postDownloadExecute()
    }
}
