/*
 * Shows the activity's list of other Wi-Fi scan results, one row per network name. Rows are
 * recycled through a ViewHolder kept in each view's tag. The row matching the activity's
 * targetSsid gets a visible checkmark. Rendering it also stores that network's security type back
 * on the activity, so building the row updates state the activity reads.
 */
package me.jalnerel.jalnerel.activities.pairing

import android.net.wifi.ScanResult
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R

/**
 * Reads the activity's list on each call, so callers must notify the adapter after changing that
 * list.
 */
class WifiListAdapter(private val activity: AddAccessoryActivity): BaseAdapter() {

    override fun getCount(): Int {
        return activity.otherWifiScanResultList.size
    }

    override fun getItem(position: Int): ScanResult {
        return activity.otherWifiScanResultList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: ViewHolder
        // New rows are inflated without a parent and the holder is cached in the tag, so recycled
        // rows skip the findViewById lookups.
        if (view == null) {
            view = activity.layoutInflater.inflate(R.layout.cell_network, null)
            holder = ViewHolder()
            holder.networkName = view!!.findViewById(R.id.networkName) as TextView
            holder.checkmark = view.findViewById(R.id.checkmark) as ImageView
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        if (holder.networkName != null) {
            val network = getItem(position).SSID
            holder.networkName!!.text = network
        }

        // targetSsid is compared in quoted form: a network with SSID Home matches only when
        // targetSsid is "\"Home\"".
        if ("\"" + getItem(position).SSID + "\"" == activity.targetSsid) {
            if (holder.checkmark != null) {
                holder.checkmark!!.visibility = View.VISIBLE
            }

            // Runs each time the selected row is drawn, so targetSecurity is set only after that
            // row has been rendered.
            activity.targetSecurity = Helpers.getTargetSecurity(getItem(position))

        } else {
            // Recycled views may carry a checkmark from an earlier row, so non-matching rows hide
            // it explicitly.
            if (holder.checkmark != null) {
                holder.checkmark!!.visibility = View.INVISIBLE
            }
        }

        return view
    }

    inner class ViewHolder {
        var networkName: TextView? = null
        var checkmark: ImageView? = null
    }
}
