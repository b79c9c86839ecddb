/*
 * Hosts the rooms screen: a toolbar, a floating action menu and a fragment container whose state
 * follows the page value held in RoomViewModel. The observer on currentRoomPage sets the toolbar
 * header and overflow button, and on the pattern page pushes an animation picker onto the back
 * stack. The up button moves that page value one level back before calling onBackPressed. The
 * overflow item opens a context menu on the root layout whose items act on vm.currentEditingRoom,
 * and renames run as coroutines on the activity's MainScope, cancelled in onDestroy.
 */
package me.jalnerel.jalnerel.homes.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.fragments.dashboard.AnimationSelectorFragment
import me.jalnerel.jalnerel.fragments.dashboard.DashboardFragment
import me.jalnerel.jalnerel.homes.R
import me.jalnerel.jalnerel.homes.fragments.RoomsFragment
import me.jalnerel.jalnerel.homes.viewmodels.RoomViewModel
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.RoomsDAO
import me.jalnerel.jalnerel.utilities.dashboard.DeviceRearrangeActivity
import me.jalnerel.jalnerel.utilities.intentTo

/**
 * Delegating CoroutineScope to MainScope makes launch run on the main thread, so the rename
 * coroutine can update the toolbar view directly.
 */
class RoomsActivity : ServiceBoundActivity(), CoroutineScope by MainScope() {
    companion object {
        /**
         * onActivityResult reads the COLOR extra only when this request code comes back with
         * RESULT_OK.
         */
        const val BASIC_SCENE_CREATOR_CODE = 12345
        /**
         * Any result for this code refreshes the rooms fragment, whatever its resultCode.
         */
        private const val ADD_HUB_REQUEST_CODE = 69
    }

    private var roomsFragment: RoomsFragment? = null

    /**
     * Stays null until onCreateOptionsMenu runs, so the visibility assignments in the page
     * observer do nothing before then.
     */
    private var dotsButton: MenuItem? = null
    /**
     * These three are reassigned each time the context menu is built in onCreateContextMenu.
     */
    private var rearrangeOption: MenuItem? = null
    private var renameOption: MenuItem? = null
    private var currentRoomOption: MenuItem? = null

    /**
     * Closes the FAB menu with animation before delegating; other view ids are ignored, and
     * nothing happens while roomsFragment is null.
     */
    private val onClickListener = object: View.OnClickListener {
        override fun onClick(view: View) {
            findViewById<FloatingActionMenu>(R.id.fab).close(true)
            when (view.id) {
                R.id.fab_add_room -> roomsFragment?.addRoom()
                R.id.fab_add_device -> roomsFragment?.addLightPanel()
            }
        }
    }

    /**
     * Assigned in onCreate; the menus and callbacks below read it and so rely on onCreate having
     * run.
     */
    private lateinit var vm: RoomViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rooms)

        // If no fragment has this tag, this yields null and the FAB and refresh calls do nothing. A
        // fragment of another type throws ClassCastException.
        roomsFragment = supportFragmentManager.findFragmentByTag("RoomsFragment") as RoomsFragment?

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //View model
        vm = ViewModelProvider(this).get(RoomViewModel::class.java)
        // Set before observing because LiveData delivers the current value on first observe. After
        // recreation the surviving page is kept so it matches the restored fragments.
        if (savedInstanceState == null) {
            vm.currentRoomPage.value = RoomViewModel.ROOM_PAGER
        }
        vm.currentRoomPage.observe(this, Observer<Int> { page ->
            when (page) {
                RoomViewModel.ONE_ROOM_PAGER -> {
                    // Falls back to the all-rooms string when no room is being edited or its name
                    // is null.
                    val headerName = vm.currentEditingRoom?.name ?: resources.getString(AppR.string.allRooms)
                    findViewById<TextView>(R.id.toolbar_header).text = headerName
                    dotsButton?.isVisible = true
                }
                RoomViewModel.ONE_PATTERN_PAGER -> {
                    // Prevents pushing a second picker when the page value is delivered again
                    // while a picker already fills the container.
                    if (supportFragmentManager.findFragmentById(R.id.fragmentView) !is AnimationSelectorFragment) {
                        enterAnimationPickerFragment()
                    }
                    dotsButton?.isVisible = true
                }
                RoomViewModel.ROOM_PAGER -> {
                    findViewById<TextView>(R.id.toolbar_header).setText(AppR.string.rooms)
                    dotsButton?.isVisible = true
                    vm.notifyDataSetChanged()
                }
            }
        })

        findViewById<TextView>(R.id.toolbar_header).setText(AppR.string.rooms)
        // Uses the generic home string when HomeDAO reports no current home name.
        findViewById<TextView>(R.id.roomFragmentToolbarName).text = HomeDAO.currentHomeName() ?: getString(AppR.string.home)
        findViewById<FloatingActionMenu>(R.id.fab).setClosedOnTouchOutside(true)
        findViewById<FloatingActionButton>(R.id.fab_add_room).setOnClickListener(onClickListener)
        findViewById<FloatingActionButton>(R.id.fab_add_device).setOnClickListener(onClickListener)
    }

    // goes into dashboard animation selector fragment but for room paging fragment
    private fun enterAnimationPickerFragment() {
        // With no aurora selected the picker is given an empty uuid.
        val auroraUuid = vm.currentAurora?.uuid
        val fragment = AnimationSelectorFragment.newInstance(auroraUuid ?: "", enableEdit = false, enableBasic = true, multiSelect = false, showPlaylist = false, showFromPlaylist = false, selectOne = true).apply {
            setListener(object : DashboardFragment.DashboardFragmentListener {
                override fun onEffectPressed(animation: Animation?) {
                    // Write animation to currently selected aurora
                    animation?.let {
                        // Copying into a local lets the null check cover the call; with no
                        // controller nothing is written, but the back stack is still popped.
                        val bytesWriteController = writeController
                        if (bytesWriteController != null) {
                            // This return leaves onEffectPressed, so with no current aurora the
                            // popBackStack below is skipped and the picker stays open.
                            bytesWriteController.writeAnimation(vm.currentAurora ?: return, it.name ?: "", null)
                        }
                    }
                    // then go back to one room page
                    supportFragmentManager.popBackStack()
                }
            })
        }
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragmentView, fragment)
            // Back-stack entry is what lets popBackStack and onBackPressed restore the one-room
            // fragment.
            addToBackStack(null)
            commit()
        }
    }

    override fun onDestroy() {
        // Cancelling before super stops pending rename coroutines from touching views of a
        // destroyed activity.
        cancel()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(AppR.menu.menu_rooms, menu)
        dotsButton = menu.findItem(AppR.id.action_settings)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            // Moves the page one level up (pattern to one room, one room to list) and then pops
            // normally; on the list page the value is left unchanged.
            android.R.id.home -> {
                if (vm.currentRoomPage.value == RoomViewModel.ONE_ROOM_PAGER) {
                    vm.currentRoomPage.value = RoomViewModel.ROOM_PAGER
                    vm.notifyDataSetChanged()
                    roomsFragment?.roomsChanged()
                } else if (vm.currentRoomPage.value == RoomViewModel.ONE_PATTERN_PAGER) {
                    vm.currentRoomPage.value = RoomViewModel.ONE_ROOM_PAGER
                }
                onBackPressed()
                return true
            }
            // Consumed without any action.
            AppR.id.action_all_rooms -> return true
            // Falls through to the shared return true below.
            AppR.id.action_settings -> dotsButtonPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // opens the room options context menu
    private fun dotsButtonPressed() {
        val view = findViewById<CoordinatorLayout>(R.id.roomsActivity)
        if (view != null) {
            // Registration happens on every press; openContextMenu then calls onCreateContextMenu
            // with this layout as v.
            registerForContextMenu(view)
            openContextMenu(view)
        }
    }

    /**
     * A null room, meaning none is being edited, switches the home to showing all devices; a room
     * with a null uuid passes an empty string.
     */
    private fun setCurrentRoom(room: Room?) {
        if(room!=null) {
            RoomsDAO.changeCurrentRoom(room.uuid ?: "")
        } else {
            HomeDAO.setDisplayAllDevices(true)
        }
    }

    private fun roomRenameButtonPressed(room: Room) {
        TextInputDialog(getString(AppR.string.renameRoom), room.name
                ?: "", object : TextInputDialog.OnCompletionListener {
            override fun onComplete(text: String): Boolean {
                // onComplete reports true whether or not roomNameChanged accepted the name.
                roomNameChanged(room, text.trim())
                return true
            }

            override fun onCancel() {

            }
        }).show(supportFragmentManager, "")
    }

    // rename a room
    private fun roomNameChanged(room: Room?, name: String): Boolean {
        val cleanerName = name.trim()
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Room Detail", "edit_selected")
        // All four checks must pass. For example " Den " becomes "Den" and is saved only if
        // isNameUnique accepts "Den". A room with a null uuid still returns true but launches
        // nothing.
        if (room != null && room.isValid && name.isNotEmpty() && RoomsDAO.isNameUnique(cleanerName)) {
            room.uuid?.let { roomUuid ->
                launch {
                    RoomsDAO.changeRoomName(roomUuid, cleanerName)
                    findViewById<TextView>(R.id.toolbar_header).text = cleanerName
                }
            }
            return true
        }
        // The toast appears only when uniqueness was the failing check and the cleaned name
        // differs from the current one, so resubmitting the room's own name fails without a
        // message.
        if (room != null && room.isValid && name.isNotEmpty() && cleanerName != room.name) Helpers.sendCustomToast(AppR.string.anotherObjectByThatNameExists)
        return false
    }

    /* creates the editing room dialoge */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.setHeaderTitle(AppR.string.roomOptions)
        menuInflater.inflate(AppR.menu.menu_room_option, menu)
        rearrangeOption = menu.findItem(AppR.id.room_rearrange)
        renameOption = menu.findItem(AppR.id.room_rename)
        currentRoomOption = menu.findItem(AppR.id.room_current)
        // Rename appears only on the one-room page with a current editing room that is not the
        // unpaired room.
        if (vm.currentRoomPage.value != RoomViewModel.ONE_ROOM_PAGER || vm.currentEditingRoom == null || vm.currentEditingRoom!!.unpairedRoom) {
            renameOption?.isVisible = false
        }
        // Choosing a current room makes no sense on the list page, so that item is hidden there.
        if (vm.currentRoomPage.value == RoomViewModel.ROOM_PAGER) {
            currentRoomOption?.isVisible = false
        }

    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Returns false, leaving the item unhandled, when no room is being edited.
            AppR.id.room_rename -> if (vm.currentEditingRoom != null) { roomRenameButtonPressed(vm.currentEditingRoom!!) } else { return false }
            AppR.id.room_rearrange -> startActivity(intentTo(DeviceRearrangeActivity))
            AppR.id.room_current -> setCurrentRoom(vm.currentEditingRoom)
            else -> return super.onContextItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == BASIC_SCENE_CREATOR_CODE && resultCode == Activity.RESULT_OK){
            data?.let {
                // A missing COLOR extra yields 0, which is still stored as the current colour.
                val colour = it.getIntExtra("COLOR", 0)
                vm.currentColor = colour
            }

        }

        // Checked separately from the scene-creator branch; super still runs for every request
        // code.
        if (requestCode == ADD_HUB_REQUEST_CODE){
            roomsFragment?.roomsChanged()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
