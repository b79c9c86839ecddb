/*
 * Lets the user pick an existing room, or create one, for the accessory being onboarded, then
 * moves the accessory into that room and ends onboarding. The fragment shares OnboardingViewModel
 * with its activity: onAttach claims the "assign_room" page and observes the next and back button
 * flags. Next saves to the checked room, or to the unassigned-devices room if none is checked, and
 * the add-room dialog saves a new name the same way. Every save runs saveRoom on MainScope, which
 * is cancelled in onDestroy.
 */
package me.jalnerel.jalnerel.fragments.onboarding

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.onboarding.OnboardingActivity
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.RoomsDAO
import me.jalnerel.jalnerel.viewmodels.onboarding.OnboardingViewModel

class OnboardingRoomsFragment : ServiceBoundFragment(), CoroutineScope by MainScope() {
    // init managers & services
    lateinit var vm: OnboardingViewModel
    private var home: Home? = null

    // init views
    private lateinit var rootView: ViewGroup
    private lateinit var roomsList: RecyclerView
    private var namingErrorTextView: TextView? = null
    private var roomEditText: EditText? = null
    private var addIcon: ImageView? = null

    /**
     * At most one room at a time, set and cleared by the cell check boxes; null makes a next press
     * save to the unassigned-devices room.
     */
    var selectedRoom: Room? = null

    companion object {
        private const val HAS_CONTINUE_BUTTON_ARG = "HAS_CONTINUE_BUTTON_ARG"
        const val TAG = "RoomsFragment"

        fun newInstance(hasContinueButton: Boolean): OnboardingRoomsFragment {
            val args = Bundle()
            args.putBoolean(HAS_CONTINUE_BUTTON_ARG, hasContinueButton)

            return OnboardingRoomsFragment()
        }
    }

    override fun onAttach(context: Context) {
        // Scoped to the activity, so the same OnboardingViewModel instance is seen by the activity
        // and by sibling pages.
        vm = ViewModelProvider(activity!!)[OnboardingViewModel::class.java]
        vm.currentPage.value = "assign_room"
        // Both flags are reset before observing, because LiveData hands its current value to a new
        // observer once it is active, and a leftover true would trigger a save or back step at
        // once.
        vm.nextButtonPress.value = false
        vm.backButtonPress.value = false

        vm.nextButtonPress.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t == true) {
                    // Other pages watch the same flag, so only the page named in currentPage
                    // reacts.
                    if (vm.currentPage.value == "assign_room") {
                            if (selectedRoom == null) {
                                saveRoom(getString(R.string.unassignedDevices))
                            } else {
                                // Throws if the selected room has a null name.
                                saveRoom(selectedRoom!!.name!!)
                            }
                    }
                }
            }
        })

        vm.backButtonPress.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t == true) {
                    if (vm.currentPage.value == "assign_room") {
                        (parentFragment as AssignAccessoryHolderFragment?)?.currentPage = "assign_home"
                    }
                }
            }
        })

        super.onAttach(context)
    }

    override fun onResume() {
        if (this::vm.isInitialized) {
            // Re-claims the shared page name when this fragment comes back into view, so its
            // observers handle the buttons again.
            vm.currentPage.value = "assign_room"
        }

        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        home = HomeDAO.currentHomeCopy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        setUpView(inflater, container)

        addIcon = rootView.findViewById(R.id.plusIcon)
        addIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val textDialog =
                    TextInputDialog(getString(R.string.addRoom), "", object : TextInputDialog.OnCompletionListener {
                        override fun onCancel() {
                        }

                        override fun onComplete(text: String): Boolean {
                            // Trims every character at or below the space character, so control
                            // characters go as well as blanks.
                            val trimmed = text.trim { it <= ' ' }

                            var completed = true

                            // A duplicate name gets a toast and a false result for the dialog, and
                            // no room is saved.
                            if (RoomsDAO.isNameUnique(trimmed)) {
                                saveRoom(trimmed)
                            } else {
                                Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
                                completed = false
                            }

                            return completed
                        }
                    })

                textDialog.show(activity!!.supportFragmentManager, TAG)
            }
        })

        return rootView
    }

    override fun onStop() {
        super.onStop()

        hideKeyboard()
    }

    override fun onDestroy() {
        // Cancels MainScope so a saveRoom coroutine still pending is dropped once the fragment is
        // destroyed.
        cancel()
        super.onDestroy()
    }

    private fun hideKeyboard() {
        val inputManager = this.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

        if (inputManager?.isAcceptingText == true) {
            // Uses the window token of rootView, so the view must have been inflated before this
            // runs.
            inputManager.hideSoftInputFromWindow(rootView.windowToken, 0)
        }
    }

    private inner class RoomAdapter(val allRooms: List<Room>) :
        RecyclerView.Adapter<DeviceSelectRoomCell>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceSelectRoomCell {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_device_select_room, parent, false)
            return DeviceSelectRoomCell(view)
        }

        override fun onBindViewHolder(holder: DeviceSelectRoomCell, position: Int) {
            holder.bind(allRooms.get(position))
        }

        override fun getItemCount(): Int {
            return allRooms.size
        }
    }

    inner class DeviceSelectRoomCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private lateinit var room: Room

        private val roomNameTextView: TextView
        val roomCheckBox: CheckBox

        init {
            roomNameTextView = itemView.findViewById(R.id.roomNameTextView)
            roomCheckBox = itemView.findViewById(R.id.roomCheckBox)
            // The shared cell layout has a nested accessories list, which this selection screen
            // hides.
            itemView.findViewById<RecyclerView>(R.id.accessoriesRecyclerView).visibility = View.GONE
        }

        fun bind(room: Room) {
            this.room = room

            roomNameTextView.text = room.name
            // Recycled holders keep their old check state, so each bind sets it from the selection.
            roomCheckBox.isChecked = selectedRoom == room

            // With room A selected, tapping B re-unchecks B and keeps A, and tapping A clears the
            // selection; so another room can be chosen only after A is unchecked.
            roomCheckBox.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (selectedRoom == null) {
                        selectedRoom = room
                        roomCheckBox.isChecked = true
                    } else if (selectedRoom == room) {
                        selectedRoom = null
                        roomCheckBox.isChecked = false
                    } else {
                        roomCheckBox.isChecked = false
                    }
                }
            })
        }
    }

    private fun setUpView(inflater: LayoutInflater, container: ViewGroup?) {
        rootView = inflater.inflate(R.layout.fragment_onboarding_rooms, container, false) as ViewGroup

        roomsList = rootView.findViewById(R.id.roomsList)

        // The unassigned-devices room is left out because it is the fallback used when nothing is
        // checked.
        var allRooms = RoomsDAO.roomCopiesForCurrentHome().filter {
            it.name != getString(R.string.unassignedDevices)
        }

        // The intro texts are shown only when there are no rooms to choose from.
        if (allRooms.isNotEmpty()) {
            rootView.findViewById<TextView>(R.id.descriptionOnboardingRooms).visibility = View.GONE
            rootView.findViewById<TextView>(R.id.subTitle).visibility = View.GONE
        }

        roomsList.layoutManager = LinearLayoutManager(context)
        roomsList.adapter = RoomAdapter(allRooms)
    }

    /**
     * Works in order: creates and saves a room with this name, hides the keyboard, moves the
     * accessory into the new room, then reports the outcome of the move to the activity.
     */
    fun saveRoom(roomName: String) {
        launch {
            // The returned id links the accessory to the room just created, even when an existing
            // room was selected.
            val roomUuid = RoomsDAO.createRoomAndSave(roomName)
            hideKeyboard()
            val success = AccessoryDAO.changeRoomAndSave(
                    vm.accessoryUUID.toString(),
                    roomUuid
            )
            (activity as OnboardingActivity).finishOnboarding(success)
        }
    }
}
