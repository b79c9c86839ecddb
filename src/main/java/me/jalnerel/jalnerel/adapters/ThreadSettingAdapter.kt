/*
 * Shows a list of ThreadNetwork items in a RecyclerView. Submitted lists are diffed with
 * DIFF_CALLBACK, and a tap on a row reports its network through the callback given to the
 * constructor.
 */
package me.jalnerel.jalnerel.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ThreadSettingActivity
import me.jalnerel.jalnerel.customui.ThreadSettingCell
import me.jalnerel.jalnerel.models.ThreadNetwork

class ThreadSettingAdapter(private val threadNetworkClickedCallback: ThreadSettingActivity.OnSelectedCallback)
    : ListAdapter<ThreadNetwork, ThreadSettingCell>(DIFF_CALLBACK) {
        companion object{
            /**
             * Items count as the same only when they are equal, and their contents count as
             * unchanged when their hash codes match. An item whose equality changes is therefore
             * treated as a removal plus an insertion.
             */
            private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ThreadNetwork>(){
                override fun areItemsTheSame(oldItem: ThreadNetwork, newItem: ThreadNetwork): Boolean = oldItem == newItem
                override fun areContentsTheSame(oldItem: ThreadNetwork, newItem: ThreadNetwork): Boolean = oldItem.hashCode() == newItem.hashCode()
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThreadSettingCell {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.cell_thread_setting, parent,false)
        return ThreadSettingCell(view)
    }

    override fun onBindViewHolder(holder: ThreadSettingCell, position: Int) {
        val threadNetwork = getItem(position)
        // The listener captures the network at this position when the cell is bound, so a recycled
        // cell is pointed at its new item on each bind.
        holder.itemView.setOnClickListener{ threadNetworkClickedCallback.onThreadNetworkSelected(threadNetwork)  }
        holder.bindSelf(threadNetwork)
    }

}
