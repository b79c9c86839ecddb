/*
 * Binds one Thread network into a list row: its name, a "Main" label only for the primary network,
 * and a nested vertical list run by a ThreadSettingRoomAdapter. The views and adapter are set up
 * once per holder. Each bindSelf overwrites them and hands the network to that adapter.
 */
package me.jalnerel.jalnerel.customui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.adapters.ThreadSettingRoomAdapter
import me.jalnerel.jalnerel.models.ThreadNetwork

class ThreadSettingCell(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var threadNetwork: ThreadNetwork? = null
    private var threadNameTextView: TextView? = null
    private var mainThreadTextView: TextView? = null

    private var recycler: RecyclerView? = null

    init {
        this.threadNameTextView = itemView.findViewById(R.id.threadNameTextView)
        // Placeholder text that stays only until bindSelf sets the network name.
        this.threadNameTextView?.text =
            "OpenThread" + " - " + (1).toString()

        this.mainThreadTextView = itemView.findViewById(R.id.mainThreadTextView)
        this.mainThreadTextView?.text = "Main"

        this.recycler = itemView.findViewById(R.id.recyclerView)
        this.recycler?.adapter = ThreadSettingRoomAdapter()
        this.recycler?.layoutManager = LinearLayoutManager(itemView.context)
    }

    fun bindSelf(threadNetwork: ThreadNetwork) {
        this.threadNetwork = threadNetwork
        this.threadNameTextView?.text =
            threadNetwork.networkName

        // Both branches set the text because holders are recycled; without the else, a non-primary
        // network could keep "Main" from an earlier row.
        if (threadNetwork.isPrimary) {
            this.mainThreadTextView?.text = "Main"
        } else {
            this.mainThreadTextView?.text = ""
        }

        (this.recycler?.adapter as? ThreadSettingRoomAdapter)?.threadNetwork = threadNetwork
    }
}
