/*
 * Shows one room of the group scene editor: its name and a horizontal grid of device tiles. The
 * room and its action sets are read from the view model by the position given to bind. A nested
 * adapter reads the same stored position, so bind must run before the inner list is drawn.
 */
package me.jalnerel.jalnerel.groupsceneeditor.customui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.groupsceneeditor.R
import me.jalnerel.jalnerel.groupsceneeditor.viewmodels.NewGroupSceneEditorViewModel
import me.jalnerel.jalnerel.models.Room

class GroupSceneRoomCell(view: View, private val vm: NewGroupSceneEditorViewModel, private val listener: GroupSceneDeviceCell.GroupSceneDeviceListener)
    : RecyclerView.ViewHolder(view){

    private val roomNameTextView: TextView = view.findViewById(R.id.roomNameTextView)
    private val accessoriesRecyclerView: RecyclerView = view.findViewById(R.id.accessoriesRecyclerView)
    /**
     * Stays null until the first bind, which makes the inner adapter report zero items.
     */
    private var room: Room? = null
    private var roomPosition = 0

    fun bind(position: Int){
        val tempRoom = vm.rooms[position]
        room = tempRoom
        roomPosition = position
        roomNameTextView.text = room?.name
        // The adapter and layout manager are created once per cell and reused when the cell is
        // recycled for another room.
        if (accessoriesRecyclerView.adapter == null){
            accessoriesRecyclerView.adapter = TempActionSetAdapter()
        }
        if (accessoriesRecyclerView.layoutManager == null){
            accessoriesRecyclerView.layoutManager = GridLayoutManager(itemView.context, 1,
                RecyclerView.HORIZONTAL, false)
        }
        val layoutM = accessoriesRecyclerView.layoutManager as GridLayoutManager
        // In a horizontal grid the span count is the number of rows: 0 to 4 sets give 1 row, and 7
        // sets give 7/5 + 1 = 2 rows.
        layoutM.spanCount = vm.tempActionSets[roomPosition].size / 5 + 1
        // A full refresh is needed because the adapter's contents depend on roomPosition, which
        // bind may have just changed.
        accessoriesRecyclerView.adapter!!.notifyDataSetChanged()
    }



    /**
     * As an inner class it reads the outer cell's room and roomPosition at call time rather than
     * holding its own copy.
     */
    private  inner class TempActionSetAdapter : RecyclerView.Adapter<GroupSceneDeviceCell>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupSceneDeviceCell {
            val inflater = LayoutInflater.from(parent.context)
            return GroupSceneDeviceCell(inflater.inflate(R.layout.cell_group_scene_device, parent, false), vm, listener)
        }

        override fun onBindViewHolder(holder: GroupSceneDeviceCell, position: Int) {
            holder.bind( vm.tempActionSets[roomPosition][position] )
        }

        override fun getItemCount(): Int {
            return if (room != null){
                vm.tempActionSets[roomPosition].size
            }else{
                0
            }
        }

    }



}
