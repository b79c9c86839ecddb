/*
 * Shows a fixed list of three action cards: layout assistant, shop and add device. onViewCreated
 * calls setupRecyclerView, which builds the card data and an anonymous listener and hands both to
 * the nested adapter. The adapter binds each card's resources into one cell layout. Its view
 * holder reports a tap on the card background back through the listener as an ITEMTYPE. The
 * fragment then maps that type to one of its private action methods.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.HubsAndLightsActivity
import me.jalnerel.jalnerel.utilities.dashboard.CanvasLayoutCreator
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper
import me.jalnerel.jalnerel.utilities.intentTo

class DashboardEmptyDeviceFragment : Fragment() {

    /**
     * Each value selects one card's action, and each has its own branch in the listener's when, so
     * a new value also needs a branch there.
     */
    enum class ITEMTYPE {
        LAYOUT_ASSISTANT,
        SHOP,
        ADD_DEVICE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dashboard_empty_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run after onCreateView has returned the view, because setupRecyclerView calls
        // requireView(), which throws while the fragment has no view.
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // Array order is display order, top to bottom, and the adapter's item count is the array
        // length, here three.
        val dashboardEmptyDeviceItems: Array<DashboardEmptyDeviceItem> = arrayOf(
            DashboardEmptyDeviceItem(
                ITEMTYPE.LAYOUT_ASSISTANT,
                R.drawable.background_layout_assistant,
                R.drawable.preview_label,
                R.string.layoutAssistant,
                R.string.emptyDashboardLayoutAssistant
            ),
            DashboardEmptyDeviceItem(
                ITEMTYPE.SHOP,
                R.drawable.background_shop,
                R.drawable.shop,
                R.string.shop,
                R.string.emptyDashboardShop
            ),
            DashboardEmptyDeviceItem(
                ITEMTYPE.ADD_DEVICE,
                R.drawable.background_add_device,
                R.drawable.ic_devices,
                R.string.addADevice,
                R.string.emptyDashboardAddDevice
            )
        )

        val recyclerView: RecyclerView = requireView().findViewById(R.id.rvDashboardEmptyDevice)

        // The adapter only knows an item's type, so this object turns that type into the matching
        // private action of the fragment.
        val itemListener = object : DashboardEmptyDeviceAdapter.ItemListener {
            override fun onItemClicked(type: ITEMTYPE) {
                when (type) {
                    ITEMTYPE.LAYOUT_ASSISTANT -> {
                        previewDevice()
                    }
                    ITEMTYPE.SHOP -> {
                        goToShop()
                    }
                    ITEMTYPE.ADD_DEVICE -> {
                        addDevice()
                    }
                }
            }
        }

        recyclerView.adapter = DashboardEmptyDeviceAdapter(dashboardEmptyDeviceItems, itemListener)
        // Uses the host activity as the context, giving one card per row in a vertical list.
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Allowed because the items are a fixed array that never changes after the adapter is set.
        recyclerView.setHasFixedSize(true)
    }

    private fun previewDevice() {
        // The analytics event is sent before the activity starts, so it is logged even if the
        // launch fails.
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "live_preview")
        startActivity(intentTo(CanvasLayoutCreator))
    }

    private fun addDevice() {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "add_device")
        val addDeviceIntent = Intent(context, HubsAndLightsActivity::class.java)
        // The same boolean extra key and value are sent by DashboardEndDeviceFragment when it
        // starts HubsAndLightsActivity.
        addDeviceIntent.putExtra("ADD_DEVICE_TAG", true)
        startActivity(addDeviceIntent)
    }

    private fun goToShop() {
        // Passes null as the product argument. The !! throws if the fragment has no context, but
        // this is only reached from a tap inside its own view.
        ShopHelper.goToShopForProduct(context!!, null)
    }

    /**
     * Holds resource IDs rather than loaded values; they are resolved against the cell's context
     * each time a row is bound.
     */
    data class DashboardEmptyDeviceItem (
        val type: ITEMTYPE,
        val backgroundResID: Int,
        val iconResourceID: Int,
        val titleResourceID: Int,
        val textResourceID: Int
    )

    class DashboardEmptyDeviceAdapter(
        private val items: Array<DashboardEmptyDeviceItem>,
        private val itemListener: ItemListener
    ): RecyclerView.Adapter<DashboardEmptyDeviceAdapter.DashboardEmptyDeviceViewHolder>() {

        interface ItemListener {
            fun onItemClicked(type: ITEMTYPE)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardEmptyDeviceViewHolder {
            // Every position uses the same cell layout because getItemViewType is not overridden.
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.cell_no_jalnerel_devices, parent, false)
            return DashboardEmptyDeviceViewHolder(view)
        }

        override fun onBindViewHolder(holder: DashboardEmptyDeviceViewHolder, position: Int) {
            // The background is loaded through Glide and centre-cropped, while the icon and both
            // texts are set directly from resources.
            val item: View = holder.itemView

            // Setting Background ImageView
            Glide.with(item.context)
                .load(items[position].backgroundResID)
                .centerCrop()
                .into(item.findViewById<ImageView>(R.id.ivBackgroundCellNoJalnerelDevices))

            // Setting Icon ImageView
            item.findViewById<ImageView>(R.id.ivIconCellNoJalnerelDevices).setImageResource(items[position].iconResourceID)

            // Setting Title TextView
            item.findViewById<TextView>(R.id.tvTitleCellNoJalnerelDevices).text = item.context.getString(items[position].titleResourceID)

            // Setting Description TextView
            item.findViewById<TextView>(R.id.tvTextCellNoJalnerelDevices).text = item.context.getString(items[position].textResourceID)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Declared inner so it can read the adapter's items and itemListener. The click handler is
         * attached once per holder, and adapterPosition is read at tap time, so a recycled holder
         * reports the type of the item it currently shows. Only the background image reacts to
         * taps.
         */
        inner class DashboardEmptyDeviceViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val ivBackgroundCellNoJalnerelDevices: ImageView = itemView.findViewById(R.id.ivBackgroundCellNoJalnerelDevices)
            init {
                ivBackgroundCellNoJalnerelDevices.setOnClickListener {
                    itemListener.onItemClicked(items[adapterPosition].type)
                }
            }
        }
    }
}
