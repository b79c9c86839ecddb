/*
 * A RecyclerView holder shows one room row that holds its own horizontal grid of accessory cells.
 * bind stores the room, and the inner adapter reads it to count and fetch that room's accessories
 * from the view model. The adapter and layout manager are created once per holder and reused when
 * the holder is rebound to another room. The device listener is passed through unchanged to every
 * accessory cell.
 */
package me.jalnerel.jalnerel.schedule.cells

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.schedule.R
import me.jalnerel.jalnerel.schedule.viewmodels.NewScheduleViewModel

internal class ScheduleEditRoomCell(itemView: View,
                                    private val listener: ScheduleEditDeviceCell.ScheduleEditDeviceCellListener?,
                                    private val scheduleViewModel: NewScheduleViewModel
) : RecyclerView.ViewHolder(itemView) {
    /**
     * Stays null until the first bind, so the inner adapter reports zero items before then.
     */
    private var room: Room? = null

    private val roomNameTextView: TextView = itemView.findViewById(R.id.roomNameTextView)
    private val accessoriesRecyclerView: RecyclerView = itemView.findViewById(R.id.accessoriesRecyclerView)

    fun bind(room: Room) {
        this.room = room

        roomNameTextView.text = room.name

        // Creating these only when missing keeps the same adapter and layout manager across
        // recycled binds.
        if (accessoriesRecyclerView.adapter == null) {
            accessoriesRecyclerView.adapter = DeviceRecyclerViewAdapter()
        }

        if (accessoriesRecyclerView.layoutManager == null) {
            accessoriesRecyclerView.layoutManager = GridLayoutManager(itemView.context, 1, RecyclerView.HORIZONTAL, false)
        }

        (accessoriesRecyclerView.layoutManager as GridLayoutManager).spanCount = scheduleViewModel.accessoriesForRoom(room).count()/5 + 1

        // The span count set just above is the number of rows in the horizontal grid: count / 5 +
        // 1. For example, 4 accessories give 1 row and 12 give 3 rows. The full refresh then
        // redraws the cells for the newly bound room.
        accessoriesRecyclerView.adapter!!.notifyDataSetChanged()
    }

    private inner class DeviceRecyclerViewAdapter: RecyclerView.Adapter<ScheduleEditDeviceCell>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleEditDeviceCell {
            return ScheduleEditDeviceCell(
                LayoutInflater.from(parent.context).inflate(R.layout.cell_schedule_edit_device, parent, false),
                listener
            )
        }

        override fun getItemCount(): Int {
            val room = room ?: return 0

            return scheduleViewModel.accessoriesForRoom(room).count()
        }

        override fun onBindViewHolder(holder: ScheduleEditDeviceCell, position: Int) {
            room?.let {
                // The room's accessory list is fetched again from the view model on every bind,
                // and position indexes into it directly.
                val accessory = scheduleViewModel.accessoriesForRoom(it)[position]

                // Actions are keyed by accessory uuid. A missing key passes null, which draws the
                // cell grey.
                holder.bind(accessory, scheduleViewModel.actions[accessory.uuid])
            }
        }
    }
}
