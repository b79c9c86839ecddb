/*
 * Lets the user drag room rows into a new order while the fragment is in edit mode, excluding the
 * position just past the last room. Each move swaps the in-memory list, updates the adapter and
 * view tags, then saves the whole order in a coroutine.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.dao.RoomsDAO
import java.util.Collections

class RoomsItemTouchCallback(private val fragment: NewDashboardFragment, dragDirs: Int, swipeDirs: Int) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {
	override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
		val fromPosition = viewHolder.adapterPosition
		val toPosition = target.adapterPosition
		// The position right after the last room is not a room and cannot be moved
		if (fromPosition == fragment.roomsAdapter.roomsList.size || toPosition == fragment.roomsAdapter.roomsList.size) {
			return false
		}
		Collections.swap(fragment.roomsAdapter.roomsList, fromPosition, toPosition)
		fragment.view!!.findViewById<RecyclerView>(R.id.roomsRecyclerView).adapter?.notifyItemMoved(fromPosition, toPosition)
		// The tags are swapped so each view's tag matches its new position.
		viewHolder.itemView.tag = toPosition
		target.itemView.tag = fromPosition

		// Every room's index is rewritten, not only the two swapped ones; e.g. swapping 0 and 2 in
		// [A, B, C] stores C=0, B=1, A=2.
		fragment.launch {
			fragment.roomsAdapter.roomsList.forEachIndexed { index, roomsModel ->
				RoomsDAO.newRoomOrder(index, roomsModel.uuid!!)
			}
		}

		fragment.roomsAdapter.updateDeviceItemPosition(fromPosition, toPosition)
		return true
	}

	override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
		// Returning 0 turns off both drag and swipe for this row.
		return if ((fragment.editEnabled) && viewHolder.adapterPosition != fragment.roomsAdapter.roomsList.size) {
			super.getMovementFlags(recyclerView, viewHolder)
		} else {
			0
		}
	}

	override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
	}
}
