/*
 * Shows a dialog telling the user that a newer version exists, with one button that records the
 * latest version as skipped and one that opens the update URL. newInstance packs the URL and both
 * version strings into the arguments bundle, and onCreateView copies them into the fields.
 * onViewCreated then reads those fields, so it relies on onCreateView having run first. Touches
 * outside the dialog do not close it.
 */
package me.jalnerel.jalnerel.dialogfragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

class VersionUpdateFragment : DialogFragment() {
    private var url: String = ""
    private var currentVersion: String = ""
    private var latestVersion: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Only newInstance fills these keys. If an argument is missing, the safe call yields null,
        // and the cast to the non-null String type throws.
        url = arguments?.getSerializable(VERSION_UPDATE_URL_TAG) as String
        currentVersion = arguments?.getSerializable(CURRENT_VERSION_TAG) as String
        latestVersion = arguments?.getSerializable(LATEST_VERSION_TAG) as String

        return inflater.inflate(R.layout.dialog_version_update, container) as ViewGroup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://$url"
        // The format string gets the latest version as its first argument and the current version
        // as its second.
        requireView().findViewById<TextView>(R.id.versionUpdateDescription).text =
            String.format(
                getString(R.string.versionUpdateDescription),
                latestVersion,
                currentVersion
            )
        requireView().findViewById<Button>(R.id.skipThisVersion).setOnClickListener {
            // The skip is only stored while a context is attached, but the dialog is dismissed
            // either way.
            context?.let { context -> SharedPreferenceHelpers.putSkipVersion(context, latestVersion) }
            dismiss()
        }
        requireView().findViewById<Button>(R.id.updateNow).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)

            dismiss()
        }
        // This only stops outside touches from closing the dialog; the two buttons still call
        // dismiss().
        dialog?.setCanceledOnTouchOutside(false)
    }

    companion object {
        const val TAG = "VersionUpdateFragment"
        private const val VERSION_UPDATE_URL_TAG = "VERSION_UPDATE_URL_TAG"
        private const val CURRENT_VERSION_TAG = "CURRENT_VERSION_TAG"
        private const val LATEST_VERSION_TAG = "LATEST_VERSION_TAG"

        fun newInstance(
            url: String,
            currentVersion: String,
            latestVersion: String
        ): VersionUpdateFragment {
            val fragment = VersionUpdateFragment()
            val bundle = Bundle()
            bundle.putSerializable(VERSION_UPDATE_URL_TAG, url)
            bundle.putSerializable(CURRENT_VERSION_TAG, currentVersion)
            bundle.putSerializable(LATEST_VERSION_TAG, latestVersion)

            fragment.arguments = bundle
            return fragment
        }
    }
}
