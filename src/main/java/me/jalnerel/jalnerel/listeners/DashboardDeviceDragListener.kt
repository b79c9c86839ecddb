/*
 * Handles dragging dashboard device cells between positions and rooms. A drop on a device cell in
 * the same room swaps the two accessories' order values in Realm. A drop on a device cell of
 * another room, or on a room cell, reassigns the accessory's room. Positions come from view tags
 * that hold adapter indices, and the dragged cell comes from event.localState. While dragging, a
 * collapsed room expands and an empty room collapses again on exit; when the drag ends, the
 * dragged cell is shown again and shaken.
 */
package me.jalnerel.jalnerel.listeners

import android.util.Log
import android.view.DragEvent
import android.view.View
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.adapters.dashboard.DashboardDeviceAdapter
import me.jalnerel.jalnerel.adapters.dashboard.DashboardRoomsAdapter
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room

class DashboardDeviceDragListener : View.OnDragListener {
    /**
     * Set true when a room's device list is expanded here and false when it is collapsed.
     */
    private var hasExpanded: Boolean = false

    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        when (event?.action) {
            DragEvent.ACTION_DROP -> {
                Log.d("onDrag", "dropped")
                // roomChange passes a cross-room device drop on to the room-reassignment block
                // below, with layout holding the target room cell.
                var roomChange = false

                var layout: ConstraintLayout? = null

                if (v?.id == R.id.dashboardDeviceCell) {
                    // The device cell sits inside the device RecyclerView, which sits inside the
                    // room cell, so parent.parent is the room cell whose tag is its room index.
                    val originalCellView = v.parent.parent as ConstraintLayout

                    val originalCellIndex: Int = originalCellView.tag as Int

                    val newMovingCellView = (event.localState as ConstraintLayout)
                    val sourceRoomCell = newMovingCellView.parent.parent as ConstraintLayout
                    val sourceRoomIndex: Int = sourceRoomCell.tag as Int

                    // Dropped onto a device of another room: move the device into that room
                    if (originalCellIndex != sourceRoomIndex) {
                        layout = originalCellView
                        roomChange = true
                    } else {
                        with(newMovingCellView.parent as RecyclerView) {
                            val dashboardDeviceAdapter: DashboardDeviceAdapter = adapter as DashboardDeviceAdapter

                            // Both tags are positions in accessoryListCopy; dragging item 2 onto
                            // item 5 gives startIndex 2 and endingIndex 5.
                            val startIndex: Int = newMovingCellView.tag as Int
                            val endingIndex: Int = v.tag as Int

                            val sourceAccessory = dashboardDeviceAdapter.accessoryListCopy[startIndex]

                            val targetAccessory = dashboardDeviceAdapter.accessoryListCopy[endingIndex]

                            val instance = Realm.getDefaultInstance()
                            // Records are re-queried by uuid inside the transaction's own Realm;
                            // with the example above, the source gets order 5 and the target gets
                            // order 2.
                            instance.executeTransactionAsync({ realm ->

                                val source = realm.where(Accessory::class.java).equalTo("uuid", sourceAccessory.uuid).findFirst()
                                source?.order = endingIndex
                                val target = realm.where(Accessory::class.java).equalTo("uuid", targetAccessory.uuid).findFirst()
                                target?.order = startIndex
                            }, Realm.Transaction.OnSuccess {
                                // The Realm opened above is closed in both callbacks, so it is
                                // released whatever the outcome.
                                instance.close()
                                val rv = sourceRoomCell.parent as RecyclerView
                                val adapter = rv.adapter as DashboardRoomsAdapter
                                // The rooms adapter is refreshed as a whole, so every room's
                                // device list rebinds with the new order.
                                adapter.notifyDataSetChanged()
                            }, Realm.Transaction.OnError {
                                instance.close()
                            })
                        }
                    }
                }

                // Runs for drops on room cells and for device-cell drops flagged as a room change.
                if (v?.id == R.id.dashboardRoomCell || roomChange) {
                    val newMovingCellView = (event.localState as ConstraintLayout)
                    val newMovingCellIndex = newMovingCellView.tag as Int

                    with(newMovingCellView.parent as RecyclerView) {
                        val dashboardDeviceAdapter = adapter as DashboardDeviceAdapter
                        val accessory = dashboardDeviceAdapter.accessoryListCopy[newMovingCellIndex]

                        // When roomChange is set, layout was assigned above; otherwise v is a room
                        // cell whose parent is the rooms RecyclerView.
                        val view = if (roomChange) layout!!.parent else v!!.parent
                        val adapter = (view as RecyclerView).adapter as DashboardRoomsAdapter
                        val index = if (roomChange) layout!!.tag as Int else v!!.tag as Int
                        // A room without a uuid aborts the drop, returning false.
                        val uuid: String = adapter.roomsList[index].uuid ?: return false

                        // Dropping onto the room whose device list holds the dragged cell returns
                        // false and leaves the room unchanged.
                        if (this == v?.findViewById<RecyclerView>(R.id.dashboard_device_recview)) {
                            return false
                        }

                        val instance = Realm.getDefaultInstance()
                        instance.executeTransactionAsync({ realm ->
                            val source = realm.where(Accessory::class.java).equalTo("uuid", accessory.uuid).findFirst()
                            if (source != null) {
                                // If no Room matches the uuid, findFirst yields null and the
                                // accessory's room is cleared.
                                source.room = realm.where(Room::class.java).equalTo("uuid", uuid).findFirst()
                            }
                        }, Realm.Transaction.OnSuccess {
                            instance.close()
                            adapter.notifyDataSetChanged()
                        }, Realm.Transaction.OnError {
                            instance.close()
                        })
                    }
                }
            }
            DragEvent.ACTION_DRAG_LOCATION -> {
                // Location events only matter on room cells; other views keep accepting the drag
                // by returning true.
                if (v == null || v.id != R.id.dashboardRoomCell) {
                    return true
                }

                val deviceRecView: RecyclerView? = v.findViewById(R.id.dashboard_device_recview)
                // Only a device list that is GONE is expanded; a VISIBLE or INVISIBLE list is left
                // alone.
                if (deviceRecView == null || deviceRecView.visibility != View.GONE) {
                    return true
                }

                deviceRecView.visibility = View.VISIBLE
                val roomNameBorder = v.findViewById<View>(R.id.roomNameBorder)
                roomNameBorder.visibility = View.VISIBLE
                hasExpanded = true
            }
            DragEvent.ACTION_DRAG_EXITED -> {
                if (v == null || v.id != R.id.dashboardRoomCell) {
                    return true
                }

                val deviceRecView: RecyclerView = v.findViewById(R.id.dashboard_device_recview) ?: return true
                val adapter = deviceRecView.adapter as DashboardDeviceAdapter?
                if (adapter != null && !adapter.accessoryList.isEmpty()) {
                    return true
                }
                deviceRecView.visibility = View.GONE
                val roomNameBorder = v.findViewById<View>(R.id.roomNameBorder)
                // The border becomes INVISIBLE, so it keeps its space, whereas the list becomes
                // GONE.
                roomNameBorder.visibility = View.INVISIBLE
                hasExpanded = false
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                val newMovingCellView = (event.localState as ConstraintLayout)
                // post queues the visibility change to run after the current event handling
                // returns.
                newMovingCellView.post {
                    newMovingCellView.visibility = View.VISIBLE
                }
                // The shake plays each time this listener receives ACTION_DRAG_ENDED.
                val shakeAnimation = AnimationUtils.loadAnimation(newMovingCellView.context, R.anim.device_shake)
                newMovingCellView.startAnimation(shakeAnimation)
            }
        }
        // Returning true keeps this view accepting the drag and reports each drop as handled,
        // unless an earlier branch returned false.
        return true
    }
}
