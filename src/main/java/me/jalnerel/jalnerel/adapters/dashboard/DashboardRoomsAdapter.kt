/*
 * Drives a dashboard list in which each room is a row holding a horizontal list of its devices,
 * and a final row adds a new room. Room rows carry a power switch, a brightness slider mode, and,
 * in edit mode, rename, delete and grip controls. Their changes pass to a per-row
 * DashboardDeviceAdapter and to the service of the hosting ServiceBoundActivity. The shared flag
 * switchFromUserTouch tells the switch listener whether a check change came from a user touch or
 * from code. Room edits run in coroutines on the main scope, reload the sorted room list from
 * HomeDAO and rebind every row.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.slider.Slider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.CustomSlider
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.listeners.DashboardDeviceDragListener
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.RoomsDAO
import me.jalnerel.jalnerel.utilities.IsLoadingCounter

/**
 * The context must be a ServiceBoundActivity and a FragmentActivity, since the cells cast it to
 * both. Positions 0 until roomsList.size are rooms, and the single extra position at the end is
 * the add-room button.
 */
class DashboardRoomsAdapter(var roomsList: List<Room>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DashboardDeviceAdapter.RoomSwitchListener, CoroutineScope by MainScope(),
    IsLoadingCounter.IsLoadingChangedListener {
    companion object {
        const val CELL_TYPE_ROOM = 0
        const val CELL_TYPE_ADD_ROOM_BUTTON = 1
        const val TAG = "DashboardRoomsAdapter"
    }
    /**
     * Held once for the whole adapter, not per row, so one row's settings button toggles a flag
     * that every row reads.
     */
    var brightnessMode: Boolean = false
    /**
     * Read by the cells but never assigned in this class; while it is null, brightness mode shows
     * the slider without the overlay that captures touches.
     */
    var touchCaptureView: TextView? = null
    /**
     * Set only in onAttachedToRecyclerView; calling setRoomSwitch, brightnessChanged,
     * updateDeviceItemPosition or isLoadingChanged before the adapter is attached throws
     * UninitializedPropertyAccessException.
     */
    lateinit var roomsRecyclerView: RecyclerView
    /**
     * The same counter is handed to each DashboardDeviceAdapter this class creates, so rooms and
     * devices share one loading state.
     */
    var isLoadingCounter: IsLoadingCounter = IsLoadingCounter()

    /**
     * Set true just before a check change the user causes and false before one set by code; the
     * switch's checked listener acts only while it is true.
     */
    var switchFromUserTouch: Boolean = false

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        roomsRecyclerView = recyclerView

        // Registering here means loading changes reach isLoadingChanged only once
        // roomsRecyclerView exists.
        isLoadingCounter.setIsLoadingChangedListener(this)
    }

    /**
     * Called back by the device adapter. The flag is cleared first so the programmatic isChecked
     * change does not loop back into switchActionOn. A row that is off screen has no holder and is
     * skipped.
     */
    override fun setRoomSwitch(on: Boolean, roomPosition: Int) {
        switchFromUserTouch = false
        roomsRecyclerView.findViewHolderForLayoutPosition(roomPosition)?.let {roomHolder: RecyclerView.ViewHolder ->
            roomHolder.itemView.findViewById<SwitchCompat>(R.id.roomSwitch).isChecked = on
        }
    }

    /**
     * After two room rows swap, each visible row's device adapter takes the other position, so
     * later callbacks such as setRoomSwitch reach the right row; rows without a holder keep their
     * old value until the next bind.
     */
    fun updateDeviceItemPosition(fromPosition: Int, toPosition: Int) {
        val fromRoomHolder = roomsRecyclerView.findViewHolderForLayoutPosition(fromPosition) as DashboardRoomCell?
        val toRoomHolder = roomsRecyclerView.findViewHolderForLayoutPosition(toPosition) as DashboardRoomCell?
        fromRoomHolder?.deviceAdapter?.roomPosition = toPosition
        toRoomHolder?.deviceAdapter?.roomPosition = fromPosition


    }
    /**
     * Sends the brightness to every accessory in the row and turns its switch on. It requires the
     * row's device adapter, because accessoryList is force-unwrapped.
     */
    fun brightnessChanged(brightness: Int, position: Int) {
        val activity = context as ServiceBoundActivity
        roomsRecyclerView.findViewHolderForLayoutPosition(position)?.let {roomHolder: RecyclerView.ViewHolder ->
            var roomCell = (roomHolder as DashboardRoomCell)
            activity.service.writeController.writeBatchBrightness(roomCell.deviceAdapter?.accessoryList!!, brightness)
            // Setting the flag before isChecked means that, if the switch was off, the checked
            // listener runs as a user action and sets switchActionOn to true; if it was already
            // on, no change event fires.
            switchFromUserTouch = true
            roomCell.itemView.findViewById<SwitchCompat>(R.id.roomSwitch).isChecked = true

        }

    }
    /**
     * Compares screen coordinates with strict bounds. For a view at (100, 200) sized 300 by 50,
     * the point (150, 220) is inside, while (100, 220) lies on the edge and counts as outside.
     */
    fun isPointInsideView(x: Float, y: Float, view: View): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val viewX = location[0]
        val viewY = location[1]

        // point is inside view bounds
        return ((x > viewX && x < (viewX + view.width)) &&
                (y > viewY && y < (viewY + view.height)))
    }

    /**
     * Asks the service to connect any unconnected devices and resubscribes MQTT topics; if the
     * context holds no service, nothing happens.
     */
    private fun tryToReconnect() {
        val service = (context as ServiceBoundActivity?)?.service
        service?.connectToUnconnectedDevices(null)
        service?.mqttController?.subscribeToTopics()
    }

    var editMode = false

    /**
     * Rebinds every row, so onBindViewHolder shows or hides the edit controls and passes the mode
     * on to each device adapter.
     */
    fun setEditEnabled(enabled: Boolean) {
        editMode = enabled
        notifyDataSetChanged()
    }

    /**
     * Wires every control of a room row once, when the holder is created. The listeners read room,
     * deviceAdapter and adapterPosition at event time, so they follow whatever room the holder is
     * later bound to.
     */
    inner class DashboardRoomCell : RecyclerView.ViewHolder  {
        /**
         * Assigned on each bind; the setter also refreshes the device list already attached to
         * this holder.
         */
        var room: Room? = null
            set (value) {
                field = value
                deviceAdapter?.notifyDataSetChanged()
            }
        /**
         * Stays null until the row is bound to a room that has accessories.
         */
        var deviceAdapter: DashboardDeviceAdapter? = null

        constructor(itemView: View) : super(itemView) {
            // Creating any cell hides the shared overlay, so a brightness mode left open on
            // another row loses its touch capture.
            touchCaptureView?.visibility = View.INVISIBLE
            // Consumes every touch so the switch never toggles by itself; it is toggled only
            // through performClick on release.
            itemView.findViewById<SwitchCompat>(R.id.roomSwitch).setOnTouchListener { view: View, motionEvent: MotionEvent ->
                if (motionEvent.actionMasked == MotionEvent.ACTION_UP) {
                    // With devices present, the release marks the change as the user's and clicks
                    // the switch, which leads to the checked listener below.
                    if (deviceAdapter != null && !deviceAdapter?.accessoryListCopy.isNullOrEmpty()){
                        switchFromUserTouch = true
                        view.performClick()
                        return@setOnTouchListener true
                    }
                    else {
                        // With no devices, the flag is cleared before unchecking so the checked
                        // listener does nothing, and the switch is disabled.
                        switchFromUserTouch = false
                        val swtch = view as SwitchCompat
                        swtch.isChecked = false
                        swtch.isEnabled = false
                    }
                }
                return@setOnTouchListener true
            }
            // Only user-driven changes reach the devices: the new state goes to switchActionOn,
            // then every device cell is rebound with the click flag set.
            itemView.findViewById<SwitchCompat>(R.id.roomSwitch).setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
                if (switchFromUserTouch) {
                    deviceAdapter?.let {
                        it.switchActionOn = isChecked
                        checkForUnreachableDevices(true)
                    }

                }
            }

            // Toggles brightness mode for this row; a room without devices instead disables the
            // button.
            itemView.findViewById<ImageView>(R.id.roomSettingsButton).setOnClickListener { view: View ->
                if (deviceAdapter?.accessoryListCopy.isNullOrEmpty()) {
                    view.isEnabled = false
                    return@setOnClickListener
                }


                // Leaving brightness mode restores the switch and name and hides the slider and
                // overlay.
                if (brightnessMode) {
                    itemView.findViewById<CustomSlider>(R.id.brightnessBar).visibility = View.GONE
                    itemView.findViewById<SwitchCompat>(R.id.roomSwitch).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.roomNameTextView).visibility = View.VISIBLE
                    touchCaptureView?.visibility = View.INVISIBLE
                    brightnessMode = false
                }
                else {

                    // While the overlay is shown, a press outside the slider closes brightness
                    // mode by clicking the settings button again, and a press inside is forwarded
                    // to the slider.
                    touchCaptureView?.setOnTouchListener { v, event ->
                        if (event.action == MotionEvent.ACTION_DOWN){
                            val x = event.rawX
                            val y = event.rawY
                            val isInsideSeekBar = isPointInsideView(x, y, itemView.findViewById<CustomSlider>(R.id.brightnessBar))
                            if (!isInsideSeekBar) {
                                touchCaptureView?.visibility = View.INVISIBLE
                                itemView.findViewById<ImageView>(R.id.roomSettingsButton).performClick()
                                return@setOnTouchListener true
                            }
                            // Only the ACTION_DOWN event is forwarded; returning false afterwards
                            // means the overlay does not claim the rest of the gesture.
                            itemView.findViewById<CustomSlider>(R.id.brightnessBar).dispatchTouchEvent(event)
                        }

                        return@setOnTouchListener false
                    }

                    // Entering brightness mode shows the slider in place of the switch and name,
                    // then raises the overlay, the row and the slider, in that order, so the
                    // slider sits on top.
                    itemView.findViewById<CustomSlider>(R.id.brightnessBar).visibility = View.VISIBLE
                    itemView.findViewById<SwitchCompat>(R.id.roomSwitch).visibility = View.INVISIBLE
                    itemView.findViewById<TextView>(R.id.roomNameTextView).visibility = View.INVISIBLE
                    touchCaptureView?.visibility = View.VISIBLE
                    touchCaptureView?.bringToFront()
                    itemView.bringToFront()
                    itemView.findViewById<CustomSlider>(R.id.brightnessBar).bringToFront()
                    brightnessMode = true
                }

            }
            // Every value change, whether from the user or from code, writes the brightness to the
            // row at its current adapter position.
            itemView.findViewById<CustomSlider>(R.id.brightnessBar).slider.addOnChangeListener { slider: Slider, value: Float, fromUser: Boolean ->
                brightnessChanged(value.toInt(), adapterPosition)
            }

            itemView.findViewById<CustomSlider>(R.id.brightnessBar).slider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {
                }

                // Rechecks reachability only when the drag ends, with switchChanged false, so
                // device cells are rebound without a click.
                override fun onStopTrackingTouch(slider: Slider) {
                    checkForUnreachableDevices()
                }
            })

            // Opens a text dialog prefilled with the name of the room at this position, or an
            // empty name if it has none.
            itemView.findViewById<ImageView>(R.id.renameButton).setOnClickListener {
                TextInputDialog(context.getString(R.string.renameRoom), roomsList.get(adapterPosition).name ?: "",
                    object: TextInputDialog.OnCompletionListener {
                        override fun onComplete(name: String): Boolean {
                            // Trimming drops every leading and trailing character at or below a
                            // space, so "  Den\t" becomes "Den".
                            val trimmedName= name.trim { it <= ' ' }
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Room Detail", "edit_selected")
                            // A room that is no longer valid skips both branches and the dialog
                            // result is true.
                            room?.let {room1 ->
                                if (room1.isValid && trimmedName.length > 0 && RoomsDAO.isNameUnique(trimmedName)) {
                                    // Renames in a coroutine and, if the room has no uuid, stops
                                    // before reloading the list.
                                    launch {
                                        RoomsDAO.changeRoomName(room!!.uuid ?: return@launch, trimmedName)
                                        roomsList = HomeDAO.sortedRoomsCopy().toMutableList()
                                        notifyDataSetChanged()
                                    }
                                } else if (room1.isValid && trimmedName.length > 0 && trimmedName != room1.name) {
                                    // Reached when the name is taken by another object but differs
                                    // from this room's own name; the toast is shown and false is
                                    // returned.
                                    Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
                                    return false
                                }
                                // An empty name, or a room's own unchanged name, falls through
                                // here with no change, and the result is true.
                                Unit
                            }


                            return true
                        }


                        override fun onCancel() {

                        }

        }).show((context as FragmentActivity).supportFragmentManager, TAG)
        }

            // Deletes only after confirmation in an alert dialog.
            itemView.findViewById<ImageView>(R.id.deleteButton).setOnClickListener { view ->
                AlertDialog.Builder(view.context)
                    .setTitle(R.string.deleteRoom)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.delete) {dialog, id ->
                        if (room == null) return@setPositiveButton
                        // Logs the deletion, then deletes and reloads in a coroutine; a room
                        // without a uuid stops the coroutine before anything is deleted.
                        launch {
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Room Detail","Room Deleted")
                            RoomsDAO.deleteRoom(room!!.uuid ?: return@launch)

                            // The list is reloaded before the position check, so the check uses
                            // the shortened room count.
                            roomsList = HomeDAO.sortedRoomsCopy()
                            // When another room now occupies this holder's position, the holder's
                            // device list is refilled with that room's accessories. For example,
                            // deleting row 1 of 3 leaves 2 rooms, so position 1 shows the old
                            // third room's devices.
                            if (adapterPosition < roomsList.size) {
                                deviceAdapter?.accessoryList = RoomsDAO.getSortedAccessories(roomsList[adapterPosition].uuid ?: return@launch)
                                deviceAdapter?.notifyDataSetChanged()
                            }
                            notifyDataSetChanged()
                        }
                    }.show()
            }
            // Device cells can be dropped onto the room row.
            itemView.setOnDragListener(DashboardDeviceDragListener())
        }
        /**
         * Shows the progress bar only while the counter reports this room's uuid as loading; a row
         * with no room uses a null id.
         */
        fun updateLoading() {

            if (isLoadingCounter.isLoadingId(room?.uuid)) {
                itemView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.VISIBLE
            }
            else {
                itemView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
            }
        }
        /**
         * Returns early when the row has no device adapter.
         */
        internal fun checkForUnreachableDevices(switchChanged: Boolean = false) {
            // The service is taken from the activity only after a device adapter is confirmed.
            val service = deviceAdapter?.let {deviceAdapter ->
                (context as ServiceBoundActivity).service
            } ?: return

            // Visits each device index in order; every device is rebound, not only the unreachable
            // ones.
            deviceAdapter?.let {deviceAdapter ->
                for (i in deviceAdapter.accessoryList.indices) {
                    // For a switch change, every device is marked to run its click, with the
                    // user-touch flag as it stands now.
                    if (switchChanged) {
                        deviceAdapter.executeClick = true
                        deviceAdapter.switchFromUserTouch[i] = switchFromUserTouch
                    }
                    val accessory: Accessory = deviceAdapter.accessoryList[i]
                    // Each unreachable device triggers a full reconnect attempt, so three
                    // unreachable devices give three calls.
                    if (service.getConnectionState(accessory) == HubConnectionService.ConnectionState.Unreachable) {
                        tryToReconnect()
                    }
                    // Each device cell is rebound to show its new state.
                    deviceAdapter.notifyItemChanged(i)
                }
            }




            // A Handler built without a Looper uses the current thread's looper. After 15,000 ms
            // the whole room list is rebound to show devices that have reconnected meanwhile.
            val handler = Handler()
            handler.postDelayed({
                //checks if any device(s) were unreachable
                notifyDataSetChanged()
            }, 15000)
        }
    }


    /**
     * The add-room row; tapping it asks for a name and creates the room.
     */
    inner class DashboardAddRoomButtonCell : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView) {
            val addRoomButtonLayout: ConstraintLayout = itemView.findViewById(R.id.addRoomButtonLayout)
            addRoomButtonLayout.setOnClickListener {
                TextInputDialog(context.getString(R.string.addRoom), "", object: TextInputDialog.OnCompletionListener {
                    override fun onComplete(name: String): Boolean {
                        val trimmedName = name.trim { it <= ' ' }
                        // A unique trimmed name creates the room; this branch has no check for an
                        // empty name.
                        if (RoomsDAO.isNameUnique(trimmedName)) {
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("dashboard","add room")

                            // Creation runs in a coroutine, while true is returned right away,
                            // before the room exists.
                            launch {
                                RoomsDAO.createRoom(trimmedName)
                                roomsList = HomeDAO.sortedRoomsCopy().toMutableList()
                                notifyDataSetChanged()

                            }

                            // The new room shows only after the coroutine reloads the list and
                            // rebinds.
                            return true
                        } else {
                            Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
                            return false
                        }
                    }

                    override fun onCancel() {

                    }
                }).show((context as FragmentActivity).supportFragmentManager, TAG)
            }
        }
    }


    /**
     * Picks the layout from the type given by getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == CELL_TYPE_ADD_ROOM_BUTTON) {
            var itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_add_room_button_dashboard, parent, false)
            return DashboardAddRoomButtonCell(itemView)
        }
        else {
            var itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_room_dashboard, parent, false)
            return DashboardRoomCell(itemView)
        }
    }
    /**
     * One row per room plus the add-room button; an empty room list still shows the button at
     * position 0.
     */
    override fun getItemCount(): Int {
        return roomsList.size + 1
    }
    /**
     * Only the position equal to the room count is the button. With 3 rooms, positions 0 to 2 are
     * rooms and 3 is the button.
     */
    override fun getItemViewType(position: Int): Int {
         if (position == roomsList.size) {
            return CELL_TYPE_ADD_ROOM_BUTTON
         }
         else {
             return CELL_TYPE_ROOM
         }
    }

    /**
     * Resets a recycled room row to the current edit mode, fills in the room and makes sure the
     * row has a device adapter when the room has accessories.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == CELL_TYPE_ROOM) {
            JalnerelLog.d(TAG, "refreshing the room")
            val roomCell = holder as DashboardRoomCell
            val room = roomsList[position]
            // The setter also refreshes any device adapter this holder already has.
            roomCell.room = room
            // The position is stored as the view's tag for code that works from the view alone.
            holder.itemView.tag = position
            holder.itemView.findViewById<TextView>(R.id.roomNameTextView).let {
                it.text = room.name
                it.visibility = View.VISIBLE
            }
            // Each bind hides the slider, but brightnessMode keeps its value.
            holder.itemView.findViewById<CustomSlider>(R.id.brightnessBar).let {seekbar: CustomSlider ->
                seekbar.visibility = View.GONE
            }
            // Edit mode raises the row and shows the grip, and hides the switch and settings
            // button.
            if (editMode) {
                holder.itemView.elevation = 10f
                holder.itemView.findViewById<ImageView>(R.id.gripIcon).visibility = View.VISIBLE
                // The match is on the displayed text, so the room whose name equals the
                // unassigned-devices string keeps its delete and rename buttons hidden.
                if (holder.itemView.findViewById<TextView>(R.id.roomNameTextView).text != context.getString(R.string.unassignedDevices)) {
                    holder.itemView.findViewById<ImageView>(R.id.deleteButton).visibility = View.VISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.renameButton).visibility = View.VISIBLE
                }
                else {
                    holder.itemView.findViewById<ImageView>(R.id.deleteButton).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.renameButton).visibility = View.GONE
                }
                holder.itemView.findViewById<ImageView>(R.id.roomSettingsButton).visibility = View.GONE
                holder.itemView.findViewById<SwitchCompat>(R.id.roomSwitch).visibility = View.GONE
            }
            else {
                holder.itemView.elevation = 0f
                holder.itemView.findViewById<ImageView>(R.id.gripIcon).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.deleteButton).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.renameButton).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.roomSettingsButton).visibility = View.VISIBLE
                holder.itemView.findViewById<SwitchCompat>(R.id.roomSwitch).visibility = View.VISIBLE

            }
            // Existing device adapters follow the edit mode and the new position; an adapter
            // created below gets the position through its constructor.
            if (roomCell.deviceAdapter != null)
                roomCell.deviceAdapter?.setEditEnabled(editMode)
            roomCell.deviceAdapter?.roomPosition = position
            // A room without accessories hides its device list and disables the switch and
            // settings button, and no adapter is created for it.
            if (room.accessoryCopies.isEmpty()) {
                holder.itemView.findViewById<RecyclerView>(R.id.devicesRecyclerView).visibility = View.GONE
                holder.itemView.findViewById<View>(R.id.roomNameBorder).visibility = View.INVISIBLE
                holder.itemView.findViewById<SwitchCompat>(R.id.roomSwitch).isEnabled = false
                holder.itemView.findViewById<ImageView>(R.id.roomSettingsButton).isEnabled = false
            }
            else {
                // The device adapter is created once per view holder and reused on later binds.
                // The row position given here is kept current on each bind and by updateDeviceItemPosition.
                if (roomCell.deviceAdapter == null) {
                    holder.itemView.findViewById<RecyclerView>(R.id.devicesRecyclerView).layoutManager = LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
                    holder.itemView.findViewById<RecyclerView>(R.id.devicesRecyclerView).adapter = DashboardDeviceAdapter(RoomsDAO.getSortedAccessories(room.uuid ?: ""), holder.itemView.findViewById<RecyclerView>(R.id.devicesRecyclerView).context, this, position, isLoadingCounter)
                    roomCell.deviceAdapter = holder.itemView.findViewById<RecyclerView>(R.id.devicesRecyclerView).adapter as DashboardDeviceAdapter
                }

                holder.itemView.findViewById<RecyclerView>(R.id.devicesRecyclerView).visibility = View.VISIBLE
                holder.itemView.findViewById<View>(R.id.roomNameBorder).visibility = View.VISIBLE
                holder.itemView.findViewById<SwitchCompat>(R.id.roomSwitch).isEnabled = true
                holder.itemView.findViewById<ImageView>(R.id.roomSettingsButton).isEnabled = true

                // Rebinds the device cells on every bind, not only when the adapter is new.
                roomCell.deviceAdapter!!.notifyDataSetChanged()
            }

            if (roomCell.deviceAdapter != null)
                // The device list is reloaded from the DAO for this room. A room with no uuid
                // returns here, before updateLoading.
                roomCell.deviceAdapter?.accessoryList = RoomsDAO.getSortedAccessories(room.uuid ?: return)
            // The progress bar is updated last, after the room is set, so it uses this row's uuid.
            roomCell.updateLoading()
           
        }
    }

    /**
     * Handles partial refreshes whose payloads name one accessory each.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // The base call runs the full bind above, so a partial refresh still rebinds the whole row
        // before the targeted updates.
        super.onBindViewHolder(holder, position, payloads)
        if (getItemViewType(position) == CELL_TYPE_ROOM) {
            JalnerelLog.d(TAG, "refreshing the room")
            var roomCell = holder as DashboardRoomCell
            if (roomCell.deviceAdapter != null) {
                for (payload in payloads) {
                    // Each payload must be a String pairing id; any other type throws
                    // ClassCastException at this cast.
                    val accessoryIdentifier: String = payload as String
                    JalnerelLog.d(TAG, "Refreshing room $position for accessory $payload")
                    val accId = accessoryIdentifier
                    // Only the first device whose pairing id matches is rebound; an id with no
                    // match changes nothing.
                    for (i in roomCell.deviceAdapter!!.accessoryList.indices) {
                        if (roomCell.deviceAdapter!!.accessoryList[i].accessoryPairingId == accId) {
                            roomCell.deviceAdapter!!.notifyItemChanged(i)
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the shared counter; only the room whose uuid equals the id has its progress bar
     * refreshed.
     */
    override fun isLoadingChanged(loadingId: String) {
        if (loadingId != null) {
            // With no matching room, indexOfFirst gives -1, no holder is found, and nothing
            // changes.
            val i = roomsList.indexOfFirst {
                it.uuid == loadingId
            }
            // Rows off screen have no holder and are skipped; they pick up the state from
            // updateLoading on their next bind.
            if (roomsRecyclerView.findViewHolderForAdapterPosition(i) != null) {
                val holder = roomsRecyclerView.findViewHolderForAdapterPosition(i)
                (holder as DashboardRoomCell).updateLoading()
            }
        }
        else {
            notifyDataSetChanged()
        }
    }

}
