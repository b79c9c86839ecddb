/*
 * Shows one room's name above a horizontal list of its accessories on a Thread network, using a
 * ThreadSettingDeviceAdapter that the holder creates once and keeps. bindSelf passes the network
 * and room to that adapter, then asks it how many accessories qualify, and hides the name when
 * there are none.
 */
package me.jalnerel.jalnerel.customui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.adapters.ThreadSettingDeviceAdapter
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.ThreadNetwork

class ThreadSettingRoomCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val roomNameTextView: TextView = itemView.findViewById(R.id.roomNameTextView)
    private val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerView)
    private val threadSettingDeviceAdapter: ThreadSettingDeviceAdapter =
        ThreadSettingDeviceAdapter()

    companion object {
        // With a minimum of 1, a count of 0 hides the name and a count of 2 shows it.
        private const val MINIMUM_COUNT_OF_ACCESSORIES_TO_SHOW_ROOM_CELL = 1
    }

    init {
        recyclerView.adapter = threadSettingDeviceAdapter
        recyclerView.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
    }

    fun bindSelf(room: Room, threadNetwork: ThreadNetwork) {
        roomNameTextView.text = room.name
        // This must run before the count check, since the count is read from the adapter after it
        // receives this room and network.
        threadSettingDeviceAdapter.setThreadNetworkAndRoom(threadNetwork, room)
        
        // Hide the room name when the room has no accessories on this Thread network
        roomNameTextView.visibility =
            if (threadSettingDeviceAdapter.getValidThreadNetworkAccessoriesCount() < MINIMUM_COUNT_OF_ACCESSORIES_TO_SHOW_ROOM_CELL) {
                View.GONE
            } else {
                View.VISIBLE
            }
    }
}
