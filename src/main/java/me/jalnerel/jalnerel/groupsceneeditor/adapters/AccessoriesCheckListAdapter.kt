package me.jalnerel.jalnerel.groupsceneeditor.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.groupsceneeditor.viewmodels.ActionSetEditViewModel
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room

/**
 * Shows one section per room: a room row followed by its accessory rows, so accessories[i] must
 * belong to rooms[i]. checkedAccessories is keyed by accessory uuid and also receives room uuids.
 */
class AccessoriesCheckListAdapter(val context: ServiceBoundActivity, val rooms: List<Room>,
                                  val vm: ActionSetEditViewModel,
                                  val accessories: List<List<Accessory>>,
                                  private val checkedAccessories: MutableMap<String, Boolean>): RecyclerView.Adapter<AccessoriesCheckListViewHolder>(){

    companion object {
        const val ROOM_TYPE     = 0
        const val ACCESSORY_TYPE = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccessoriesCheckListViewHolder {
        val holder = when (viewType) {
            ROOM_TYPE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_scene_creator_room, parent, false)
                AccessoriesCheckListViewHolder(view)
            }
            ACCESSORY_TYPE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_scene_creator_devices_accessory, parent, false)
                AccessoriesCheckListViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_scene_creator_room, parent, false)
                AccessoriesCheckListViewHolder(view)
            }
        }

        return holder
    }

    override fun getItemCount(): Int {
        // For example, rooms with 3 and 1 accessories give 2 + 4 = 6 rows.
        return this.rooms.size + this.getAccessoryCount()
    }

    override fun onBindViewHolder(holder: AccessoriesCheckListViewHolder, position: Int) {
        when (getItemViewType(position))  {
            // room type
            ROOM_TYPE -> {
                // getItem returns null past the last row, so the room!! below throws there.
                val room = getItem(position) as Room?

                holder.roomName?.background = null
                holder.roomName?.setText(room!!.name)
                holder.roomName?.isEnabled = false

                holder.checkBox?.visibility = View.VISIBLE
                holder.checkBox?.isEnabled  = true
                // room is checked only if all of its accessories are checked
                holder.checkBox?.isChecked   = checkIfAllAccessoriesChecked(room)

                holder.checkBox?.let {
                    it.setOnClickListener {
                        // apply the room's checked state to all of its accessories
                        for(accessory in room?.accessoryCopies ?: listOf<Accessory>()) {
                            // This walks the room's accessoryCopies rather than accessories[i], so
                            // each copy needs a non-null uuid.
                            checkedAccessories[accessory.uuid!!] = (it as CheckBox).isChecked
                            updateActionSet(it.isChecked, accessory.uuid!!)
                        }
                        // store the room's own checked state
                        checkedAccessories[room?.uuid ?: ""] = (it as CheckBox).isChecked
                    }
                }
            }
            // accessory type
            ACCESSORY_TYPE ->  {
                val accessory = getItem(position) as Accessory

                holder.accessoryNameLabel?.text = accessory.name

                // use image resource functionality for correct color
                holder.accessoryImage?.setImageResource(accessory.getImageRes(2))
                holder.accessoryImage?.setColorFilter(context.resources.getColor(R.color.iconColor))

                // set text and color
                holder.accessoryNameLabel?.text = accessory.name
                holder.accessoryNameLabel?.setTextColor(context.resources.getColor(R.color.textColorDarkGrey))

                // hide and show corresponding views
                holder.accessoryVersionLabel?.visibility = View.GONE
                holder.accessorySettingsImageView?.visibility = View.INVISIBLE
                holder.checkBox?.visibility = View.VISIBLE

                holder.checkBox?.isEnabled = true
                // Throws unless every listed accessory's uuid was put into checkedAccessories
                // beforehand.
                holder.checkBox?.isChecked = checkedAccessories[accessory.uuid]!!

                // Listeners are set on every bind because holders are recycled and must capture
                // this row's accessory.
                holder.checkBox?.setOnClickListener {
                    checkedAccessories[accessory.uuid!!] = (it as CheckBox).isChecked
                    updateActionSet(it.isChecked, accessory.uuid!!)
                }
            }
        }
    }

    private fun updateActionSet(isChecked: Boolean, accessoryUUID: String) {
        if (isChecked) {
            vm.addAccessory(accessoryUUID)
        }
        else {
            // Unchecking drops every action whose characteristic belongs to this accessory.
            vm.actionSet?.actions?.removeAll { it.characteristic?.accessoryUuid == accessoryUUID }
        }
        // All rows are rebound, so room checkboxes recompute from their accessories' states.
        notifyDataSetChanged()
    }

    private fun getAccessoryCount(): Int {
        // accessories count is the sum of every room's accessories
        var count = 0

        for(list in accessories) {
            count += list.size
        }

        return count
    }

    /**
     * Example: room A has 2 accessories and room B has 1. Position 4 skips A's 3 rows, leaving 1,
     * so it returns B's first accessory. Position 3 returns room B.
     */
    private fun getItem(position: Int): Any? {
        var position = position
        // go through list of rooms
        for (i in 0 until this.rooms.size) {
            // the room row plus its accessory rows
            val itemCount = 1 + this.accessories[i].size

            // the first row of a section is the room
            if (position == 0)
            {
                return this.rooms[i]
            }

            // if it is within the room's accessories
            if (position < itemCount) {
                return this.accessories[i][position - 1] // remove one from position to account for room name
            }

            // skip this section and move on to the next room
            else {
                 position -= itemCount
            }

        }

        return null
    }

    private fun checkIfAllAccessoriesChecked(room: Room?): Boolean {

        var allChecked = true

        for (accessory in room?.accessoryCopies ?: listOf<Accessory>()) {
            if(checkedAccessories[accessory.uuid] != true) allChecked = false
        }

        // A non-null room with no accessories counts as fully checked, and a null room never does.
        return allChecked && (room != null)
    }

    override fun getItemViewType(position: Int): Int {
        var position = position
        for (i in 0 until this.rooms.size) {

            // size + 1 to include room name row
            if (accessories.size <= i) continue
            val itemCount = 1 + accessories[i].size

            if (position == 0) {
                // the first row of a section is always the room
                return ROOM_TYPE
            }

            if (position < itemCount) {
                // remaining rows of the section are accessories
                return ACCESSORY_TYPE
            }

            // next position is always decremented by last item count
            position -= itemCount
        }

        // Positions past the last row give -1; onCreateViewHolder inflates the room layout for it,
        // and onBindViewHolder binds nothing.
        return -1
    }


    /**
     * False only for room rows; accessory rows and out-of-range positions return true.
     */
    fun isEnabled(position: Int): Boolean {
        return getItemViewType(position) != ROOM_TYPE
    }

    /**
     * The id is just the row position, so it changes whenever rows shift.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
