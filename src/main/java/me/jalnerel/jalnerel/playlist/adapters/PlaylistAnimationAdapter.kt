/*
 * Shows the view model's playlist scenes as swipeable cells and lets an ItemTouchHelper reorder
 * them while dragEnabled is set. The row count comes from playlistSceneList, but each row binds
 * from getSortedSceneList(), so both lists must have the same size. Moves go through onViewMoved,
 * which updates the view model and then animates the change.
 */
package me.jalnerel.jalnerel.playlist.adapters

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.playlist.viewmodels.PlaylistCreateViewModel

class PlaylistAnimationAdapter(private val vm: PlaylistCreateViewModel, private val touchHelper: ItemTouchHelper) : RecyclerView.Adapter<PlaylistAnimationViewHolder>() {
    companion object {
        const val TAG = "PlaylistAnimationAdapter"
    }

    /**
     * Read when a row binds to pick its touch listener and swipe lock, and read again on each
     * click, so a change only reaches already bound rows after they rebind.
     */
    var dragEnabled = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistAnimationViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.cell_dashboard_scene, parent, false)
        return PlaylistAnimationViewHolder(view)
    }

    override fun getItemCount(): Int {
        return vm.playlistSceneList.size
    }

    override fun onBindViewHolder(holder: PlaylistAnimationViewHolder, position: Int) {
        holder.moreButton.visibility = View.GONE
        holder.favButton.visibility = View.GONE
        holder.editButton.visibility = View.GONE
        if (vm.playlistType == 5) {
            holder.deleteButton.visibility = View.GONE
        }
        val playlistScene = vm.getSortedSceneList()[position]
        // With no animation, the cell shows the scene's conflicted name instead.
        if (playlistScene.animation != null) {
            holder.sceneView.setAnimation(playlistScene.animation, vm.accessoryCopy)
        } else {
            holder.sceneView.setConflictedName(playlistScene.getName(), vm.accessoryCopy)
        }

        if (dragEnabled) {
            holder.swipeLayout.setLockDrag(true)
            // Starts a drag as soon as a finger goes down. Returning false leaves the event
            // unconsumed, so the view's normal touch and click handling still runs.
            holder.sceneView.setOnTouchListener { _, motion ->
                when (motion.actionMasked) {
                    MotionEvent.ACTION_DOWN -> touchHelper.startDrag(holder)
                }

                false
            }
        } else {
            holder.sceneView.setOnTouchListener { _, _ ->
                false
            }
            holder.swipeLayout.setLockDrag(false)
        }

        holder.sceneView.setOnClickListener {
            JalnerelLog.d(TAG, "Touched")
            // The conflicted name is published only outside drag mode, so a drag that starts with
            // a tap does not open it.
            if (playlistScene.conflictedName != null && !dragEnabled) {
                vm.showConflictedName.value = playlistScene.conflictedName
            }
        }

        holder.deleteButton.setOnClickListener {
            // Delete acts only while the swipe layout is open, and removes the scene by name
            // rather than by position.
            if (holder.swipeLayout.isOpened) {
                vm.deleteAnimation(playlistScene.getName())
            }
        }

        // Closes the swipe layout on every bind so a reused cell does not appear opened from its
        // previous row.
        holder.swipeLayout.close(true)
    }

    /**
     * The view model reorders first so the data already matches when notifyItemMoved runs. For
     * example, moving 0 to 2 shifts the items that were at 1 and 2 up by one.
     */
    fun onViewMoved(oldPosition: Int, newPosition: Int) {
        JalnerelLog.d(TAG, "View Moved: $oldPosition, $newPosition")
        vm.itemMoved(oldPosition, newPosition)
        notifyItemMoved(oldPosition, newPosition)
    }
}
