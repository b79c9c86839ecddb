/*
 * Shows discovered Bluetooth devices as a RecyclerView list, one row per map entry, reading each
 * device's name followed by its map key. setDiscoveredBLEDevices swaps in a whole new map and
 * forces a full rebind. onBindViewHolder then looks up the row's entry by position through the
 * map's values and keys, which line up because both walk the same unmodified map in one order.
 */
package me.jalnerel.jalnerel.essentials.adapters

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.HashMap

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.essentials.R

class EssentialsListAdapter: RecyclerView.Adapter<EssentialsListAdapter.EssentialsListViewHolder>() {

    /**
     * Holds the caller's map itself rather than a copy, and its size sets the row count.
     */
    private var discoveredBLEDevices = HashMap<String, BluetoothDevice>()

    inner class EssentialsListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EssentialsListViewHolder {
        return EssentialsListViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_essentials_devices_list,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return discoveredBLEDevices.size
    }

    /**
     * Position must be below the map size; elementAt walks the iteration, so lookup cost grows
     * with position.
     */
    override fun onBindViewHolder(holder: EssentialsListViewHolder, position: Int) {
        holder.itemView.apply {
            this.findViewById<TextView>(R.id.tvDeviceName).text =
                "${discoveredBLEDevices.values.elementAt(position).name}" +
                        "  ${discoveredBLEDevices.keys.elementAt(position)}"
        }
    }

    fun setDiscoveredBLEDevices(discoveredDevicesMap: HashMap<String, BluetoothDevice>) {
        JalnerelLog.d("MYDEBUG2", "setDiscoveredBLEDevices size ${discoveredDevicesMap.size}")
        discoveredBLEDevices = discoveredDevicesMap
        // Whole-set refresh, since a swapped map gives no per-row change information.
        notifyDataSetChanged()
    }
}
