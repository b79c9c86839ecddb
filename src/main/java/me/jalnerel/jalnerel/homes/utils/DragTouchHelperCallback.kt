/*
 * Lets the user reorder RecyclerView rows by dragging them up or down. ItemTouchHelper calls
 * onMove at each step of a drag, and the listener decides whether the move happened.
 */
package me.jalnerel.jalnerel.homes.utils

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical drag-to-reorder; each move is handed to the adapter. Swiping is left to the rows.
 */
class DragTouchHelperCallback(private val listener: OnItemTouchHelper) : ItemTouchHelper.Callback() {

    interface OnItemTouchHelper {
        fun onItemMoved(fromPosition: Int, toPosition: Int): Boolean
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // The swipe flags are 0, so ItemTouchHelper never starts a swipe and onSwiped is never
        // reached.
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // The listener's result is returned unchanged. True tells ItemTouchHelper the rows
        // swapped, and the drag goes on from the target's position.
        return listener.onItemMoved(viewHolder.adapterPosition, target.adapterPosition)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
