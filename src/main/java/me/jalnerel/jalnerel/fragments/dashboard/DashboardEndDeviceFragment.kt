/*
 * Offers the same three actions as the empty-device list, but as three fixed image buttons in one
 * layout. onViewCreated loads each button's background through Glide and attaches a click handler
 * to each image. Every handler first sends a "Dashboard" Firebase event and then opens the layout
 * assistant, the shop or the add-device screen.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.HubsAndLightsActivity
import me.jalnerel.jalnerel.utilities.dashboard.CanvasLayoutCreator
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper
import me.jalnerel.jalnerel.utilities.intentTo

class DashboardEndDeviceFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.component_dashboard_aurora_end_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Glide is bound to the host activity, and the image is not loaded at all while activity
        // is null.
        activity?.let {
            Glide.with(it)
                .load(R.drawable.background_layout_assistant)
                .centerCrop()
                .into(view.findViewById<ImageView>(R.id.ivBackgroundLayoutAssistantEndDevice))
        }
        activity?.let {
            Glide.with(it)
                .load(R.drawable.background_shop)
                .centerCrop()
                .into(view.findViewById<ImageView>(R.id.ivBackgroundShopEndDevice))
        }
        activity?.let {
            Glide.with(it)
                .load(R.drawable.background_add_device)
                .centerCrop()
                .into(view.findViewById<ImageView>(R.id.ivBackgroundAddDeviceEndDevice))
        }

        view.findViewById<ImageView>(R.id.ivBackgroundLayoutAssistantEndDevice).setOnClickListener {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "live_preview")
            livePreviewButtonPressed()
        }

        view.findViewById<ImageView>(R.id.ivBackgroundShopEndDevice).setOnClickListener {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "shop")
            // The shop opens only while the fragment still has a context, and null is passed as
            // the product.
            context?.let { context -> ShopHelper.goToShopForProduct(context, null) }
        }

        view.findViewById<ImageView>(R.id.ivBackgroundAddDeviceEndDevice).setOnClickListener {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "add_device")
            addAuroraButtonPressed()
        }
    }

    private fun addAuroraButtonPressed() {
        // The application context is enough to resolve the target class; the extra matches the one
        // DashboardEmptyDeviceFragment sends.
        val addDeviceIntent = Intent(context?.applicationContext, HubsAndLightsActivity::class.java)
        addDeviceIntent.putExtra("ADD_DEVICE_TAG", true)
        // Because the activity starts this, the result for request code 9001 goes to the
        // activity's onActivityResult, not to this fragment's. Nothing starts if activity is null.
        activity?.startActivityForResult(addDeviceIntent, 9001)
    }

    private fun livePreviewButtonPressed() {
        // Sends no event itself, since its only caller, the click handler, already logs
        // "live_preview".
        startActivity(intentTo(CanvasLayoutCreator))
    }
}
