/*
 * Lists the rooms shown for a ThreadNetwork. Assigning threadNetwork reloads the rooms from
 * ThreadNetworkDAO and refreshes the whole list. Assigning null empties the list.
 */
package me.jalnerel.jalnerel.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.ThreadSettingRoomCell
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.dao.ThreadNetworkDAO

class ThreadSettingRoomAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var threadNetwork: ThreadNetwork? = null
        set(value) {
            field = value
            // The DAO call takes no argument, so every non-null network loads the same room list.
            rooms = value?.let {
                ThreadNetworkDAO.getRoomsForThreadNetwork()
            } ?: emptyList()
            notifyDataSetChanged()
        }

    private var rooms: List<Room> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_thread_setting_room, parent, false)
        return ThreadSettingRoomCell(view)
    }

    override fun getItemCount(): Int = rooms.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // An out-of-range position or a null network leaves the cell untouched instead of
        // throwing. The cast holds because onCreateViewHolder only creates ThreadSettingRoomCell.
        if (position in rooms.indices && threadNetwork != null) {
            val room = rooms[position]
            (holder as ThreadSettingRoomCell).bindSelf(room, threadNetwork!!)
        }
    }
}
