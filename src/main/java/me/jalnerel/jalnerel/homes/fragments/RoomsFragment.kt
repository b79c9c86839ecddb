/*
 * Shows the current home's rooms in a scrolling list and turns the adapter's row callbacks into
 * room changes: add, rename, delete, edit, brightness and on/off writes. Room data always comes
 * from HomeDAO.sortedRoomsCopy() and is pushed into RoomsListAdapter. Changes go through the
 * activity-scoped RoomViewModel, whose completion callbacks call refreshRooms. refreshRooms sets a
 * flag that makes onPause start an auto sync. A broadcast receiver registered in onResume and
 * removed in onPause, plus the view model's refresh flag, reload the list when accessories change
 * elsewhere.
 */
package me.jalnerel.jalnerel.homes.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.homes.R as moduleR
import me.jalnerel.jalnerel.activities.HubsAndLightsActivity
import me.jalnerel.jalnerel.customui.ViewState
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.homes.adapters.RoomsListAdapter
import me.jalnerel.jalnerel.homes.utils.DragTouchHelperCallback
import me.jalnerel.jalnerel.homes.viewmodels.RoomViewModel
import me.jalnerel.jalnerel.listeners.MainActivityDelegate
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.RoomsDAO
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2

class RoomsFragment : ServiceBoundFragment(), MainActivityDelegate, RoomsListAdapter.RoomChangeListener {

    /**
     * Pixel distance the list has scrolled from its top, kept by the scroll listener in setUpView
     * and compared in setScroll to tell the scroll direction.
     */
    private var currentScroll: Int = 0
    lateinit var recyclerView: RecyclerView
    lateinit var roomsListAdapter: RoomsListAdapter
    private var currentState = ViewState.NORMAL
    private var rootView: ViewGroup? = null
    private var canDrag: Boolean = false
    /**
     * Set by refreshRooms after any add, rename or delete; onPause reads it to decide on a sync,
     * then clears it.
     */
    private var hasMadeChangesToRooms: Boolean = false
    private var linearLayoutManager: LinearLayoutManager? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    private var dragTouchHelperCallback: DragTouchHelperCallback? = null
    lateinit var vm: RoomViewModel

    /**
     * Only the two listed actions cause a reload; any other action reaching this receiver is
     * ignored.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED" ||
                    intent.action == "me.jalnerel.jalnerel.ACCESSORIES_CHANGED") {
                JalnerelLog.d(TAG, "Accessory updated")
                roomsChanged()
                // if an adapter exists, tell it to update
                if (this@RoomsFragment::roomsListAdapter.isInitialized) {
                    roomsListAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * The receiver is registered on every resume and removed in the matching onPause, and rooms
     * are re-read because they may have changed while the fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter().apply {
            addAction("me.jalnerel.jalnerel.ACCESSORIES_CHANGED")
            addAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")
        }
        activity?.registerReceiver(updateReceiver, intentFilter)
        roomsChanged()
    }

    override fun onPause() {
        super.onPause()

        // A sync runs only if rooms changed since the last pause; clearing the flag stops the next
        // pause from syncing again with nothing new.
        if (hasMadeChangesToRooms) {
            HomeSyncV2.getInstance(context).tryToAutoSync(true)
            hasMadeChangesToRooms = false
        }

        activity?.unregisterReceiver(this.updateReceiver)
    }

    /**
     * Order matters: setupVM must run before setUpView, because the adapter is built with vm, and
     * the drag callback needs the adapter that setUpView creates.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setupVM()
        setUpView(inflater, container)
        // Page 1 is the same value getPosition returns for this fragment.
        vm.currentRoomPage.value = 1
        currentState = ViewState.NORMAL
        // The adapter must also implement OnItemTouchHelper, or this cast throws a
        // ClassCastException.
        dragTouchHelperCallback = DragTouchHelperCallback(roomsListAdapter as DragTouchHelperCallback.OnItemTouchHelper)
        itemTouchHelper = ItemTouchHelper(dragTouchHelperCallback!!)
        itemTouchHelper?.attachToRecyclerView(recyclerView)
        roomsChanged()
        return rootView
    }

    private fun setupVM() {
        // Scoping to the activity shares this view model with other fragments of the same
        // activity, such as RoomEditFragment, which is opened with vm.currentEditingRoom set.
        // activity!! throws if the fragment is detached.
        vm = ViewModelProvider(activity!!).get(RoomViewModel::class.java)
        vm.refresh.observe(viewLifecycleOwner, refreshObserver)
    }

    /**
     * refresh works as a one-shot signal: true reloads the rooms and resets it. The reset to false
     * triggers this observer again, but false does nothing.
     */
    private val refreshObserver = Observer<Boolean> {
        JalnerelLog.d(TAG, "refresh $it")
        if (it) {
            roomsChanged()
            vm.refresh.value = false
        }
    }

    /**
     * Used as the completion callback for add, rename and delete. It rebinds the rows, closes any
     * open row views, and marks the rooms as changed for onPause. The final roomsChanged call then
     * sets the data again, unless an EditText has focus.
     */
    internal fun refreshRooms() {
        roomsListAdapter.setData(sortedRooms())
        roomsListAdapter.notifyDataSetChanged()
        roomsListAdapter.closeAllViews(recyclerView)
        hasMadeChangesToRooms = true
        roomsChanged()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // This hint can arrive before onCreateView, so the adapter may not exist yet; without the
        // check, roomsChanged would throw.
        if (isVisibleToUser && this::roomsListAdapter.isInitialized) {
            roomsChanged()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only request code 9002 reloads rooms; other codes fall through without effect.
            9002 -> {
                JalnerelLog.d(TAG, "Came from add lights")
                roomsChanged()
            }
        }
    }

    override fun setScroll(scrollValue: Int) {
        // Example with a header height of 200px: a scrollValue of 150 clamps to 150 and is always
        // applied. A scrollValue of 350 clamps to 200 and is applied only if 350 is greater than
        // currentScroll. A scrollValue of 250 with currentScroll at 300 changes nothing.
        val clampedValue = Helpers.clamp(scrollValue, 0, this.resources.getDimensionPixelSize(R.dimen.headerHeight))
        if (clampedValue < this.resources.getDimensionPixelSize(R.dimen.headerHeight) ||
                clampedValue == this.resources.getDimensionPixelSize(R.dimen.headerHeight) && scrollValue > currentScroll) {
            currentScroll = 0
            recyclerView.layoutManager?.scrollToPosition(0)
            // The list first jumps to the top, and the scrollBy is posted so it runs after that
            // jump. Its scroll callbacks then rebuild currentScroll from the 0 set above.
            Handler().post {
                recyclerView.scrollBy(0, clampedValue)
            }
        }
    }

    fun roomsChanged() {
        JalnerelLog.d(TAG, "Rooms changed")
        // While an EditText has focus, the list data is left as it is.
        if (this.activity?.currentFocus is EditText) {
            JalnerelLog.d(TAG, "Did not update view! Is focused.")
        } else {
            roomsListAdapter.setData(sortedRooms())
        }
    }

    fun addRoom() {
        JalnerelLog.d(TAG, "ADD room")
        val roomConfirmOnCompletionListener = object : TextInputDialog.OnCompletionListener {
            // The name is trimmed before the uniqueness check and before saving, so "Den " and
            // "Den" count as the same name.
            override fun onComplete(text: String): Boolean {
                val trimmedText = text.trim()
                return if (RoomsDAO.isNameUnique(trimmedText)) {
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIREBASE_EVENT_LABEL, "add room")
                    // The room is created through the view model, and the list reloads only when
                    // its callback runs.
                    vm.addRoom(trimmedText) {
                        refreshRooms()
                    }
                    true
                } else {
                    Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
                    // returns false which doesn't close the dialog
                    false
                }
            }

            override fun onCancel() {

            }
        }

        val textInputDialog = TextInputDialog(getString(R.string.addRoom), "", roomConfirmOnCompletionListener)
        textInputDialog.show(activity!!.supportFragmentManager, TAG)
    }

    fun addLightPanel() {
        JalnerelLog.d(TAG, "ADD Light Panel")
        // Started with startActivity rather than for a result, so its return does not reach
        // onActivityResult.
        val addDeviceIntent = Intent(context, HubsAndLightsActivity::class.java)
        addDeviceIntent.putExtra("ADD_DEVICE_TAG", true)
        startActivity(addDeviceIntent)
    }

    private fun sortedRooms(): List<Room> {
        return HomeDAO.sortedRoomsCopy()
    }

    private fun setUpView(inflater: LayoutInflater, container: ViewGroup?) {
        // Inflated with attachToRoot false, because the fragment returns this view and the system
        // attaches it.
        rootView = inflater.inflate(moduleR.layout.fragment_rooms, container, false) as ViewGroup
        recyclerView = rootView!!.findViewById(moduleR.id.recyclerView)

        roomsListAdapter = RoomsListAdapter(recyclerView, false, vm)
        roomsListAdapter.setRoomChangeListener(this)

        roomsListAdapter.setData(sortedRooms())
        JalnerelLog.d(TAG, "Rooms data changed 11")
        roomsListAdapter.notifyDataSetChanged()
        linearLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = roomsListAdapter

        // tracks the scroll offset so the header can be synced in setScroll
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // While row 0 is on screen, the offset is taken exactly from its top, so a top of
                // -40 gives 40. Once row 0 is gone, each dy is added instead.
                if (linearLayoutManager!!.findFirstVisibleItemPosition() == 0) {
                    currentScroll = -linearLayoutManager!!.findViewByPosition(0)!!.top
                } else {
                    currentScroll += dy
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {

            }
        })
    }

    /**
     * Nothing is written when the context has no write controller or the accessory is null. After
     * the write, an accessory that can't be connected shows a toast and rebinds the rows.
     */
    override fun accessorySliderChanged(accessory: Accessory?, value: Int, position: Int) {
        val writeController = context?.writeController
        if (writeController != null && accessory != null) {
            writeController.writeBrightness(accessory, value) {
                if (!accessory.canBeConnected()) {
                    JalnerelLog.d(TAG, "Rooms data changed 8")
                    Helpers.sendDeviceNotReachableToast()
                    roomsListAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun roomDeleteButtonPressed(room: Room?) {
        // Nothing happens until the positive button is pressed. A null room or uuid skips the
        // deletion, but open row views are still closed.
        context?.let {
            AlertDialog.Builder(it).setTitle(R.string.deleteRoom)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.delete) { _, _ ->
                        JalnerelLog.d(TAG, "start ic_delete")
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Room Detail", "Room Deleted")

                        roomsListAdapter.closeAllViews(recyclerView)
                        room?.let { nonNull ->
                            nonNull.uuid?.let { uuid ->
                                vm.deleteRoom(uuid) {
                                    refreshRooms()
                                }
                            }
                        }
                    }.show()

            // This runs as soon as the dialog is shown, before any deletion, so it logs the count
            // before the room is removed.
            JalnerelLog.d(TAG, "number of rooms: " + (sortedRooms().size))
        }

    }

    override fun allRoomsToggled(isOn: Boolean) {
        // All accessories of the current home are toggled; the light filter is applied in
        // toggleGroup.
        toggleGroup(HomeDAO.accessoriesForCurrentHome(), isOn)
    }

    override fun roomToggled(room: Room, isOn: Boolean) {
        // Only the room's non-hub accessories are passed; toggleGroup further limits the writes to
        // lights.
        toggleGroup(room.nonHubAccessories(), isOn)
    }

    /**
     * One on/off write is sent per light, and both callbacks share one counter. For example, with
     * 3 lights where 2 writes succeed and 1 fails, whichever callback arrives third schedules a
     * single reload 500ms later. With no lights, or no write controller, no reload happens.
     */
    private fun toggleGroup(accessoryList: List<Accessory>, isOn: Boolean) {
        var listPosition = 0
        val startingSize = accessoryList.count { it.isLight }
        for (accessory in accessoryList) {
            if (accessory.isLight) {
                val writeController = context?.writeController
                if (writeController != null) {
                    writeController.writeOnOff(accessory, isOn, {
                        JalnerelLog.d(TAG, "updating Room accessory for " + accessory.name!!)

                        // The cached characteristic is set to the new state, so the reload shows
                        // it without reading the device again.
                        accessory.getCharacteristic("43", "25")?.let { onCharacteristic ->
                            onCharacteristic.booleanValue = isOn
                        }
                        // Cleared on every finished write, not only the last, so the flag drops
                        // after the first callback.
                        vm.roomWriting.value = false

                        // This counts finished writes, successful or failed. The list reload runs
                        // once the count reaches the number of lights in the list given.
                        listPosition += 1
                        if (listPosition == startingSize) {
                            // if this is the last item to be updated and all the other items have been completed
                            // reload the list
                            vm.viewModelScope.launch {
                                delay(500)
                                roomsListAdapter.notifyDataSetChanged()
                            }
                        }
                    }, {
                        // The failure path keeps the counter and reload the same as success, but
                        // leaves the cached characteristic unchanged.
                        Helpers.sendWifiUnavailableToast()
                        JalnerelLog.d(TAG, "FAILED updating Room accessory for " + accessory.name!!)
                        vm.roomWriting.value = false
                        listPosition += 1
                        if (listPosition == startingSize) {
                            vm.viewModelScope.launch {
                                delay(500)
                                roomsListAdapter.notifyDataSetChanged()
                            }
                        }
                    })
                }
            }
        }
    }

    override fun roomRenameButtonPressed(room: Room) {
        val renameRoomOnCompletionListener = object : TextInputDialog.OnCompletionListener {
            override fun onComplete(text: String): Boolean {
                // This always returns true, so the dialog closes even when roomNameChanged rejects
                // the name.
                roomNameChanged(room, text.trim())
                return true
            }

            override fun onCancel() {

            }
        }

        // The dialog is prefilled with the current name, or empty if the room has no name.
        val textInputDialog = TextInputDialog(context!!.getString(R.string.renameRoom), room.name ?: "", renameRoomOnCompletionListener)

        activity?.supportFragmentManager?.run {
            textInputDialog.show(this, TAG)
        }
    }

    /**
     * Returns true once a rename has been requested. If the name is rejected, a toast is shown
     * only when the trimmed name differs from the room's current name, so re-entering the same
     * name fails silently.
     */
    fun roomNameChanged(room: Room?, newName: String): Boolean {
        val newRoomName = newName.trim()
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Room Detail", "edit_selected")
        if (room != null && room.isValid() && newName.isNotEmpty() && RoomsDAO.isNameUnique(newRoomName)) {
            // If the room has no uuid, nothing is sent, but the method still returns true.
            room.uuid?.let { uuid ->
                vm.changeRoomName(uuid, newRoomName) {
                    refreshRooms()
                }
            }
            return true
        } else {
            if (room != null && room.isValid() && newName.isNotEmpty() && newRoomName != room.name) Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
            return false
        }
    }


    override fun roomEditButtonPressed(accessories: List<Accessory>, room: Room?) {
        // The room is stored on the shared view model so the edit fragment can read it. The back
        // stack entry lets Back return to this list.
        vm.currentEditingRoom = room
        roomsListAdapter.closeAllViews(recyclerView)
        activity?.supportFragmentManager?.beginTransaction()?.replace(moduleR.id.fragmentView, RoomEditFragment())?.addToBackStack(null)?.commit()
    }

    override fun roomOrderChanged(room: Room, newOrder: Int) {
        room.unpairedRoom
    }


    override fun getPosition(): Int {
        // Matches the page value written to vm.currentRoomPage in onCreateView.
        return 1
    }

    companion object {
        private const val TAG = "RoomsFragment"
        private const val FIREBASE_EVENT_LABEL = "ROOM_DETAIL"

        fun newInstance(): RoomsFragment {
            return RoomsFragment()
        }
    }
}
