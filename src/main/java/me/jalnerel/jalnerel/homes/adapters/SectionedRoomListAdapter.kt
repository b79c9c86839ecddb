/*
 * Shows the view model's grouped device lists as one flat list, with a room header before each
 * group, and lets devices be dragged. Item count, view type and room lookup all walk the same
 * group sizes, so they agree on where headers sit. Device lookup hands the flat position straight
 * to the view model, and a move updates the view model before the list.
 */
package me.jalnerel.jalnerel.homes.adapters

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.homes.R
import me.jalnerel.jalnerel.homes.viewmodels.RearrangeDevicesViewModel
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room

class SectionedRoomListAdapter(
    private val vm: RearrangeDevicesViewModel,
    val touchHelper: ItemTouchHelper) : RecyclerView.Adapter<SectionRoomedListViewHolder>() {

    /**
     * These type codes are returned by getItemViewType and matched in onCreateViewHolder, so both
     * must keep the same values.
     */
    companion object {
        const val TAG = "SectionedRoomListAdapter"
        const val VIEW_TYPE_DEVICE = 2
        const val VIEW_TYPE_ROOM = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionRoomedListViewHolder {

        return when (viewType) {
            VIEW_TYPE_ROOM -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.cell_room_title, parent, false)
                SectionedRoomViewHolder(view)
            }

            VIEW_TYPE_DEVICE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.cell_accessory_card, parent, false)
                SectionedDeviceViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.cell_room_title, parent, false)
                SectionedRoomViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: SectionRoomedListViewHolder, position: Int) {
        // The casts below rely on this type matching the one that built the holder.
        when (getItemViewType(position)) {
            VIEW_TYPE_ROOM -> {
                val room = this.getRoom(position)
                if (room != null) {
                    (holder as SectionedRoomViewHolder).roomTitleText.text = room.name
                }
            }

            VIEW_TYPE_DEVICE -> {
                val device = getDevice(position)
                if (device != null ) {
                    (holder as SectionedDeviceViewHolder).deviceName.text = device.name

                    holder.deviceIcon.setImageResource(device.getImageRes(2))
                    // Falls back to 0 when the application context is no longer available.
                    holder.deviceIcon.setColorFilter(JalnerelApplication.context.get()?.resources?.getColor(AppR.color.iconColor)?:0)
                    // A touch on the handle starts the drag at once, and returning false leaves
                    // the event unconsumed. Each bind replaces the listener left by the holder's
                    // previous item.
                    holder.dragIcon.setOnTouchListener { _, event ->
                        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                            touchHelper.startDrag(holder)
                        }
                        false
                    }

                }
            }
        }
    }

    override fun getItemCount(): Int {
        // Each group adds one header plus its devices, so groups of 2 and 1 give 3 + 2 = 5 rows.
        // When there is no value yet, the count is 0.
        val count = vm.deviceLiveData.value?.fold(0) { acc, list ->
            acc + list.size + 1
        }
        return count ?: 0
    }

    /**
     * Headers sit at running totals of group size plus one. With groups of 2 and 1, position 0
     * maps to room 0 and position 3 to room 1. Any other position returns null.
     */
    private fun getRoom(position: Int) : Room? {
        if (position == 0) {
            return vm.getRoom(0)
        } else {
            var acc = 0
            vm.deviceLiveData.value?.forEachIndexed { index, list ->
                acc += list.size + 1
                if (acc == position) {
                    return vm.getRoom(index + 1)
                }
            }
        }

        return null
    }

    private fun getDevice(position: Int) : Accessory? {
        return vm.getDevice(position)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            VIEW_TYPE_ROOM
        } else {
            var acc = 0
            // With groups of 2 and 1, positions 1–2 are devices, 3 is a header and 4 is a device.
            // Positions past the end fall through to ROOM.
            vm.deviceLiveData.value?.forEach { list ->
                acc += list.size
                if (position <= acc) {
                    return VIEW_TYPE_DEVICE
                } else {
                    acc += 1
                    if (acc == position) {
                        return VIEW_TYPE_ROOM
                    }
                }
            }

            return VIEW_TYPE_ROOM
        }
    }

    fun onViewMoved(oldPosition: Int, newPosition: Int) {

        /*
         * View is moved before the room index.
         * No need to update the UI.
         */
        if (newPosition == 0) {
            return
        }

        JalnerelLog.d(TAG, "View Moved: $oldPosition, $newPosition")
        // The view model changes first, so any rebind reads the new order.
        this.vm.itemMoved(oldPosition, newPosition)
        notifyItemMoved(oldPosition, newPosition)
    }
}
