/*
 * Lists the view model's groupScenes as ActionCell rows, each bound with its position and item.
 * When the list is empty the adapter reports a single placeholder row drawn from the empty-action
 * layout. closeAllViewsExcept walks the RecyclerView's attached children and closes every
 * ActionCell other than the one at the given adapter position.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.groupsceneeditor.R
import me.jalnerel.jalnerel.customui.EmptyViewHolder
import me.jalnerel.jalnerel.groupsceneeditor.customui.ActionCell
import me.jalnerel.jalnerel.groupsceneeditor.viewmodels.GroupSceneListViewModel

class GroupSceneAdapter(
        private val context: Context,
        private val vm: GroupSceneListViewModel,
        private val actionDelegate: ActionCell.ActionCellDelegate
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TAG = "GroupSceneAdapter"
    }

    var isRefreshing: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Type 2 is returned for real rows; any other type, here the placeholder's 6, gets the
            // empty layout.
            2 -> ActionCell(
                    LayoutInflater.from(parent.context).inflate(R.layout.cell_action, parent, false),
                    actionDelegate,
                    context
            )
            else -> EmptyViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.cell_action_empty, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The placeholder holder is left unbound.
        if (holder is ActionCell)
            holder.bindSelf(position, vm.groupScenes[position])
    }

    override fun getItemViewType(position: Int): Int {
        // Only an empty list gives 6: with no scenes the count is 1, so position 0 is the
        // placeholder.
        return if (position == 0 && vm.groupScenes.isEmpty()) 6 else 2
    }

    override fun getItemCount(): Int {
        // Reserves one row for the placeholder: 0 scenes give 1 row, 5 scenes give 5.
        return Math.max(1, vm.groupScenes.size)
    }

    /**
     * Closes all open cells except the one at the given position
     */
    fun closeAllViewsExcept(recyclerView: RecyclerView, position: Int) {
        // The index i runs over child views of the RecyclerView, not adapter positions; getChildAt
        // returns null beyond the attached children, and those indices are skipped.
        for (i in 0..itemCount - 1) {
            try {
                if (recyclerView.getChildAt(i) != null && recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) != null && recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) is ActionCell) {
                    val vh = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))
                    // Cells are matched by adapterPosition, so the one kept open is the one
                    // currently bound to that item.
                    if ((vh as ActionCell).adapterPosition != position)
                        (vh).close()
                }
            } catch (e: ClassCastException) {}

        }
    }
}
