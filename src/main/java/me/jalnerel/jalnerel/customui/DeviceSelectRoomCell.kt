/*
 * Binds one room row of a device-selection list: the room name, a checkbox that mirrors the view
 * model's selection, and a nested horizontal grid of that room's accessories. The nested adapter
 * reads the room stored by bind, so bind must run before the inner list lays out. Both the
 * checkbox and a tap on the name send selection changes through DeviceSelectViewModel.selectRoom.
 */
package me.jalnerel.jalnerel.customui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.viewmodels.DeviceSelectViewModel

class DeviceSelectRoomCell(itemView: View,
                           private val vm : DeviceSelectViewModel) : RecyclerView.ViewHolder(itemView) {

    private val roomNameTextView: TextView = itemView.findViewById(R.id.roomNameTextView)
    private val roomCheckBox: CheckBox = itemView.findViewById(R.id.roomCheckBox)
    private val accessoriesRecyclerView: RecyclerView = itemView.findViewById(R.id.accessoriesRecyclerView)
    /**
     * Set by bind and read by the inner adapter; while it is null the adapter reports zero items.
     */
    private var room : Room? = null

    fun bind(room: Room) {
        this.room = room
        this.roomNameTextView.text = room.name

        // The adapter and layout manager are created once per holder and kept when the holder is
        // recycled and bound again.
        if (accessoriesRecyclerView.adapter == null) {
            accessoriesRecyclerView.adapter = AccessoryAdapter()
        }

        if (this.accessoriesRecyclerView.layoutManager == null){
            this.accessoriesRecyclerView.layoutManager = GridLayoutManager(itemView.context,1,RecyclerView.HORIZONTAL,false)

        }

        (accessoriesRecyclerView.layoutManager as GridLayoutManager).spanCount = vm.getAccessoriesForRoom(room).size / 5 + 1
        accessoriesRecyclerView.adapter!!.notifyDataSetChanged()

        // The listener is removed before isChecked is set, so restoring state on a recycled holder
        // does not call selectRoom.
        this.roomCheckBox.setOnCheckedChangeListener(null)
        this.roomCheckBox.isChecked = vm.isRoomSelected(room)
        this.roomCheckBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked : Boolean) {
                vm.selectRoom(room, isChecked)
            }
        })
        this.roomNameTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(button: View?) {
                vm.selectRoom(room, !roomCheckBox.isChecked)
            }
        })
    }

    private inner class AccessoryAdapter : RecyclerView.Adapter<DeviceSelectAccessoryCell>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceSelectAccessoryCell {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.cell_device_select_accessory, parent, false)
            return DeviceSelectAccessoryCell(view, vm)
        }

        override fun onBindViewHolder(holder: DeviceSelectAccessoryCell, position: Int) {
            holder.bind(vm.getAccessoriesForRoom(room!!)[position])
        }

        override fun getItemCount(): Int {
            return if (room != null) vm.getAccessoriesForRoom(room!!).size  else 0
        }
    }
}
