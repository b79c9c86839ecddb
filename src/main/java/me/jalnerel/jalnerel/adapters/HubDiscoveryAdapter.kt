/*
 * Lists discoverable accessories in a RecyclerView, followed by one footer row, and shows
 * discovery progress for each hub. Each row's state comes from two inputs that are set together:
 * the accessory list and a map from pairing id to a DiscoveryFragment.HubsHolder that holds the
 * discovery start time and accessory counts. Tapping a row's discover button stamps the start time
 * into that shared holder, calls the registered listener, and posts a delayed DiscoverRunnable.
 * That runnable restores the button after one minute, unless the holder has been rebound to
 * another hub. A rebind within that minute compares the stamped time to the clock, so the spinner
 * stays up.
 */
package me.jalnerel.jalnerel.adapters

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference
import java.util.Date

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.fragments.DiscoveryFragment
import me.jalnerel.jalnerel.models.Accessory

/**
 * Used to list all discoverable hubs
 *
 * <p>
 * It stores
 * list of discoverable hubs and their discovery state.
 * <p>
 */
class HubDiscoveryAdapter
/**
 * Constructor for the hub discovery adapter. Requires the list of discoverable hubs.
 *
 * @param data The list of discoverable hubs
 */
(private val context: Context, private var data: List<Accessory>, private var pairCounts: Map<String, DiscoveryFragment.HubsHolder>) : RecyclerView.Adapter<HubDiscoveryViewHolder>() {


    // Receives discover-button taps. While it is null, a tap still updates the row, but nobody is
    // notified and no reset is scheduled.
    private var listener: HubDiscoveryClickListener? = null
    // The no-argument Handler is tied to the looper of the thread that builds the adapter, and it
    // carries the one-minute reset posts.
    private val mHandler = Handler()

    /**
     * Sets the data list for the cells.
     *
     * @param data The list of discoverable hubs
     */
    fun setData(data: List<Accessory>, pairCounts: Map<String, DiscoveryFragment.HubsHolder>) {
        // The list and the map are both swapped before the redraw, because binding looks up each
        // valid hub's pairing id in pairCounts.
        this.data = data
        this.pairCounts = pairCounts
        notifyDataSetChanged()
    }

    // The position must be below data.size, because the footer position has no accessory.
    fun getItem(position: Int): Accessory {
        return data[position]
    }

    // Footer rows get a holder whose lateinit view fields stay unset. This works because
    // onBindViewHolder skips every position at or past data.size.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HubDiscoveryViewHolder {
        val holder: HubDiscoveryViewHolder
        if (viewType == FOOTER_VIEW) {
            val layoutView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.component_lights_discovery_footer, parent, false)
            holder = HubDiscoveryViewHolder(layoutView)
        } else {
            val layoutView = LayoutInflater.from(parent.context).inflate(R.layout.cell_hub_discovery, parent, false)
            holder = HubDiscoveryViewHolder(layoutView)
            holder.discoverButton = holder.itemView.findViewById(R.id.hubDiscoveryDiscoverButton)
            holder.hubNameLabel = holder.itemView.findViewById(R.id.hubDiscoveryNameLabel)
            holder.hubDiscoveryBulbsLabel = holder.itemView.findViewById(R.id.hubDiscoveryBulbsLabel)
            holder.progressBar = holder.itemView.findViewById(R.id.hubDiscoveryProgressBar)
        }
        return holder
    }

    override fun getItemCount(): Int {
        // Adds one extra row for the footer: an empty list gives just the footer, and three hubs
        // give four rows.
        return when (data.isEmpty()) {
            true -> 1
            false -> data.size + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The footer sits at index data.size, the first index past the hubs. Every other position
        // gets the default type 0, which inflates a hub cell.
        if (position == data.size) {
            return FOOTER_VIEW
        }
        return super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: HubDiscoveryViewHolder, position: Int) {
        if (position < data.size) {
            val hub = data[position]
            // Tagging the item view with the pairing id lets DiscoverRunnable check later that
            // this holder still shows the same hub.
            holder.itemView.setTag(R.id.hubDiscoveryDiscoverButton, hub.accessoryPairingId)

            if (hub.isValid()) {
                val hubsHolder = pairCounts[hub.accessoryPairingId]

                holder.hubNameLabel.text = hub.name

                // Non-hub accessories and light panels get only a spinner, with no button and no
                // count label.
                if (!hub.isHub || hub.isLightPanel) {
                    holder.progressBar.visibility = View.VISIBLE
                    holder.hubDiscoveryBulbsLabel.visibility = View.INVISIBLE
                    holder.discoverButton.visibility = View.INVISIBLE
                } else {
                    holder.progressBar.visibility = View.INVISIBLE
                    // A start time of 0 means discovery was never started for this hub, so the
                    // button is offered.
                    if (hubsHolder != null && hubsHolder.discoveryStartTime == 0L) {
                        holder.discoverButton.visibility = View.VISIBLE
                    } else {
                        // The spinner stays up for one minute after the stamped start. A start
                        // 30,000 ms ago gives start + 60,000 >= now, so the spinner shows; a start
                        // 90,000 ms ago shows the button again.
                        if (hubsHolder!!.discoveryStartTime + ONE_MINUTE >= Date().time) {
                            holder.discoverButton.visibility = View.INVISIBLE
                            holder.progressBar.visibility = View.VISIBLE
                        } else {
                            holder.discoverButton.visibility = View.VISIBLE
                        }
                    }
                    holder.hubDiscoveryBulbsLabel.visibility = View.VISIBLE
                }

                if (Helpers.TEST_MODE) {
                    holder.discoverButton.text = "ADD LIGHT"
                }

                // The click handler captures the position and hubsHolder as they were at bind
                // time.
                holder.discoverButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (hubsHolder != null) {
                            // Stamping the shared holder means a rebind within a minute shows the
                            // spinner instead of the button.
                            hubsHolder.discoveryStartTime = Date().time
                        }
                        holder.discoverButton.visibility = View.INVISIBLE
                        holder.progressBar.visibility = View.VISIBLE
                        holder.hubDiscoveryBulbsLabel.visibility = View.VISIBLE
                        if (listener != null) {
                            listener!!.onClick(getItem(position))
                            // The reset is scheduled only when a listener exists. It restores the
                            // button after ONE_MINUTE if the row still shows this hub.
                            mHandler.postDelayed(DiscoverRunnable(holder), ONE_MINUTE)
                        }
                    }
                })

                // Counts the lights found since discovery began: with 3 originally and 5 now, the
                // label reads 2 followed by the lightsFound string.
                val i = hubsHolder!!.currentAccessoriesCount - hubsHolder.originalAccessoriesCount

                updateLabelWithCount(holder.hubDiscoveryBulbsLabel, i)
            }
        }
    }

    private fun updateLabelWithCount(label: TextView, count: Int) {
        // A count of zero clears the label instead of showing a zero.
        if (count == 0) {
            label.text = ""
        } else {
            // The count is placed before the localized lightsFound string, for example "2 "
            // followed by that text.
            val text = String.format("%d " + context.resources.getString(R.string.lightsFound), count)
            label.text = text
        }
    }

    /**
     * Sets the listener for the cell of the adapter when discover button is clicked.
     *
     * @param listener The click listener
     */
    fun setOnHubDiscoveryClickListener(listener: HubDiscoveryClickListener) {
        this.listener = listener
    }

    /**
     * Interface specifies the method to be required for listener of the adapter.
     */
    interface HubDiscoveryClickListener {

        /**
         * Called when discover button of cell is clicked.
         *
         * @param hub The hub which is clicked.
         */
        fun onClick(hub: Accessory)
    }

    /**
     * Return the stable ID for the item at <code>position</code>.
     *
     * @param position Adapter position to query
     * @return the stable ID of the item at position
     */
    override fun getItemId(position: Int): Long {
        // The id is just the position, so it follows the row index and not the accessory.
        return position.toLong()
    }

    // Holds the view holder weakly so a pending post does not keep a discarded view alive. It also
    // snapshots the pairing id that was tagged on the view when the button was clicked.
    private class DiscoverRunnable(holder: HubDiscoveryViewHolder) : Runnable {
        private val holderWeakReference = WeakReference<HubDiscoveryViewHolder>(holder)
        private val boundPairingId: Any? = holder.itemView.getTag(R.id.hubDiscoveryDiscoverButton)

        override fun run() {
            val boundHolder = holderWeakReference.get() ?: return
            // RecyclerView may have reused this holder for another hub during the minute. In that
            // case the tag differs, and that row's state is left alone.
            if (boundHolder.itemView.getTag(R.id.hubDiscoveryDiscoverButton) != boundPairingId) {
                return
            }
            boundHolder.progressBar.visibility = View.INVISIBLE
            boundHolder.discoverButton.visibility = View.VISIBLE
        }

    }

    companion object {
        const val FOOTER_VIEW = 1
        /**
         * Equals 60,000 ms. It serves both as the spinner window during binding and as the reset
         * delay.
         */
        private const val ONE_MINUTE = 1 * 60 * 1000L
    }
}
