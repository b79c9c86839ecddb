package me.jalnerel.jalnerel.homes.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.customui.SwipeLayout
import me.jalnerel.jalnerel.homes.R
import me.jalnerel.jalnerel.homes.utils.DragTouchHelperCallback
import me.jalnerel.jalnerel.homes.viewmodels.RoomViewModel
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.dao.HomeDAO

/**
 * Row 0 is "All rooms", then one row per room. A room row toggles its lights, sets their
 * brightness, and swipes open to rename, delete or edit the room.
 */
class RoomsListAdapter(
    private val recyclerView: RecyclerView,
    private val canDrag: Boolean,
    private val vm: RoomViewModel
) : RecyclerView.Adapter<RoomsListAdapter.RoomViewHolder>(), DragTouchHelperCallback.OnItemTouchHelper {

    interface RoomChangeListener {
        fun roomToggled(room: Room, isOn: Boolean)
        fun allRoomsToggled(isOn: Boolean)
        fun roomEditButtonPressed(accessories: List<Accessory>, room: Room?)
        fun roomDeleteButtonPressed(room: Room?)
        fun roomRenameButtonPressed(room: Room)
        fun roomOrderChanged(room: Room, newOrder: Int)
        fun accessorySliderChanged(accessory: Accessory?, value: Int, position: Int)
    }

    class RoomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val swipeLayout: SwipeLayout = itemView.findViewById(R.id.swipeLayout)
        val roomName: TextView = itemView.findViewById(AppR.id.accessoryNameLabel)
        val roomIcon: ImageView = itemView.findViewById(AppR.id.accessoryIcon)
        val roomSwitch: SwitchCompat = itemView.findViewById(AppR.id.accessorySwitch)
        val seekBar: SeekBar = itemView.findViewById(AppR.id.seekBar)
        val dragIcon: ImageView = itemView.findViewById(R.id.cellDragIconHolder)
        val editButton: ImageView = itemView.findViewById(R.id.editButton)
        val renameButton: ImageView = itemView.findViewById(R.id.renameButton)
        val deleteButton: ImageView = itemView.findViewById(R.id.deleteButton)
    }

    private var rooms: MutableList<Room> = mutableListOf()
    private var listener: RoomChangeListener? = null

    fun setRoomChangeListener(listener: RoomChangeListener) {
        this.listener = listener
    }

    fun setData(rooms: List<Room>) {
        this.rooms = rooms.toMutableList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rooms.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
        return RoomViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.room_action, parent, false))
    }

    override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
        // Position 0 stands for every device of the current home (room null).
        val room = if (position == 0) null else rooms[position - 1]
        val accessories = room?.nonHubAccessories() ?: HomeDAO.accessoriesForCurrentHome()
        val lights = accessories.filter { it.isLight }

        holder.roomName.text = room?.name ?: holder.itemView.context.getString(AppR.string.allRooms)
        holder.roomIcon.setImageResource(AppR.drawable.homes)
        holder.dragIcon.visibility = if (canDrag && room != null) View.VISIBLE else View.GONE
        // Only the room rows can be renamed or deleted; the unpaired room can't be renamed.
        holder.swipeLayout.setLockDrag(room == null)
        holder.renameButton.visibility = if (room?.unpairedRoom == true) View.GONE else View.VISIBLE

        holder.roomSwitch.setOnCheckedChangeListener(null)
        holder.roomSwitch.isChecked = lights.any { it.getCharacteristic("43", "25")?.booleanValue == true }
        holder.roomSwitch.setOnCheckedChangeListener { _, isChecked ->
            vm.roomWriting.value = true
            if (room == null) listener?.allRoomsToggled(isChecked) else listener?.roomToggled(room, isChecked)
        }

        holder.seekBar.max = 100
        holder.seekBar.progress = lights.mapNotNull { (it.getCharacteristic("43", "8")?.value as? Number)?.toInt() }.maxOrNull() ?: 0
        holder.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                holder.swipeLayout.setLockDrag(true)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                holder.swipeLayout.setLockDrag(room == null)
                lights.forEachIndexed { index, accessory ->
                    listener?.accessorySliderChanged(accessory, seekBar.progress, index)
                }
            }
        })

        val editListener = View.OnClickListener { listener?.roomEditButtonPressed(accessories, room) }
        holder.itemView.setOnClickListener(editListener)
        holder.editButton.setOnClickListener(editListener)
        holder.renameButton.setOnClickListener { room?.let { listener?.roomRenameButtonPressed(it) } }
        holder.deleteButton.setOnClickListener { listener?.roomDeleteButtonPressed(room) }
    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int): Boolean {
        // "All rooms" stays on top.
        if (fromPosition < 1 || toPosition < 1) return false
        val room = rooms.removeAt(fromPosition - 1)
        rooms.add(toPosition - 1, room)
        notifyItemMoved(fromPosition, toPosition)
        listener?.roomOrderChanged(room, toPosition - 1)
        return true
    }

    /**
     * Closes all swipe views currently shown in the given recycler view.
     */
    fun closeAllViews(recyclerView: RecyclerView) {
        for (i in 0 until recyclerView.childCount) {
            (recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) as? RoomViewHolder)?.swipeLayout?.close(true)
        }
    }
}
