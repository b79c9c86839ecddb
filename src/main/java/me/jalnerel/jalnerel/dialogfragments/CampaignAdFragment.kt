/*
 * Shows a campaign image in a borderless dialog that the caller sizes, with a close button and an
 * optional tap-through link. newInstance stores the image URL, the redirect URL and a width/height
 * pair in the arguments bundle. onCreateView copies the two URLs into fields, onViewCreated uses
 * them to load the image with Glide and wire the click handlers, and onResume applies the stored
 * size to the dialog window on every resume. An empty image URL dismisses the dialog, and an empty
 * redirect URL leaves the image with no click action.
 */
package me.jalnerel.jalnerel.dialogfragments

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R

class CampaignAdFragment : DialogFragment() {

    /**
     * Both fields start empty, and the code treats empty as absent; onCreateView fills them from
     * the arguments before onViewCreated reads them.
     */
    private var imageUrl: String = ""
    private var redirectURL: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        arguments?.let {
            // The literal keys match the IMAGE_URL and REDIRECT_URL constants that newInstance
            // writes, and a missing key yields an empty string.
            imageUrl = it.getString("IMAGE_URL", "")
            redirectURL = it.getString("REDIRECT_URL", "")
        } ?: run {
            dismiss()
        }
        return activity!!.layoutInflater.inflate(
            R.layout.fragment_campaign_ad,
            null
        )
    }

    override fun onResume() {
        super.onResume()

        dialog?.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Destructuring reads the first two ints that newInstance stored, so newInstance(url,
            // link, 600, 400) gives setLayout(600, 400); the !! throws if the arguments hold no
            // such array.
            val (width, height) = arguments?.getIntArray(DIMENSIONS_BUNDLE_TAG)!!
            setLayout(width, height)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.let {
            it.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            it.setCanceledOnTouchOutside(false)
        }
        if (imageUrl != "") {
            context?.let {
                Glide.with(it).load(imageUrl)
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // The close button is revealed only once the image is ready, and
                            // returning false lets Glide still put the drawable into adView.
                            view!!.findViewById<ImageView>(R.id.closeAd).visibility = View.VISIBLE
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false leaves failure handling to Glide, and the close
                            // button is not revealed from here.
                            return false
                        }
                    })
                    .into(view!!.findViewById<ImageView>(R.id.adView))

            }
        } else {
            dismiss()
        }

        if (redirectURL != "") {
            view!!.findViewById<ImageView>(R.id.adView)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Each tap logs the event first, then opens the link in whatever app
                        // handles ACTION_VIEW for that URI.
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                            "CAMPAIGN_AD",
                            "dashboard_redirect"
                        )
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(redirectURL)))
                    }
                })
        }

        view!!.findViewById<ImageView>(R.id.closeAd).alpha = 1f
        view!!.findViewById<ImageView>(R.id.closeAd).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }

        })

    }

    companion object {

        const val IMAGE_URL = "IMAGE_URL"
        const val REDIRECT_URL = "REDIRECT_URL"
        const val DIMENSIONS_BUNDLE_TAG = "DIMENSIONS_BUNDLE_TAG"

        fun newInstance(
            imageUrl: String,
            redirectURL: String,
            width: Int,
            height: Int
        ): CampaignAdFragment {
            val someDialog = CampaignAdFragment()
            val arguments = Bundle()
            arguments.putString(IMAGE_URL, imageUrl)
            arguments.putString(REDIRECT_URL, redirectURL)
            arguments.putIntArray(DIMENSIONS_BUNDLE_TAG, intArrayOf(width, height))
            someDialog.arguments = arguments
            return someDialog
        }
    }

}
