/*
 * Runs the screen that creates a new schedule set or edits an existing one, depending on whether
 * the launching intent carries a "UUID" extra. State lives in NewScheduleViewModel, and the
 * activity mirrors the name, days and time into its views. Accessories are chosen through
 * DeviceSelectDialogFragment. Tapping a device cell starts AnimationSelectorWrapperActivity for a
 * result, and the extras it returns become that accessory's action in the view model. Saving first
 * checks that every selected accessory has an action, then passes the picker's days and the
 * controller to the view model. LiveData observers show the loading dialog and finish the activity
 * once the set is saved.
 */
package me.jalnerel.jalnerel.schedule.activities

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.DayOfWeekPicker
import me.jalnerel.jalnerel.customui.LoadingDialog
import me.jalnerel.jalnerel.dialogfragments.DeviceSelectDialogFragment
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.ScheduleSet
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO
import me.jalnerel.jalnerel.schedule.R
import me.jalnerel.jalnerel.schedule.cells.ScheduleEditDeviceCell
import me.jalnerel.jalnerel.schedule.cells.ScheduleEditRoomCell
import me.jalnerel.jalnerel.schedule.viewmodels.NewScheduleViewModel
import me.jalnerel.jalnerel.utilities.DiscoverPreviewController
import me.jalnerel.jalnerel.R as appR

/**
 * Acts as the listener for device cells, which report taps through scheduleEditDeviceCellClicked.
 */
class ScheduleEditActivity : ServiceBoundActivity(), ScheduleEditDeviceCell.ScheduleEditDeviceCellListener, CoroutineScope by MainScope() {

    companion object {
        /**
         * Identifies results from the animation selector, so onActivityResult ignores results from
         * any other request.
         */
        private const val SELECT_ANIMATION_REQUEST_CODE = 123
        private const val TAG = "NewScheduleActivity"
    }

    private lateinit var vm: NewScheduleViewModel
    /**
     * Created on the first loading signal and reused on later ones.
     */
    private var loadingDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule_edit)
        supportActionBar?.hide()

        val view = findViewById<RecyclerView>(R.id.devicesRecyclerView)
        // The adapter is installed before setupVM so that the observers' notifyDataSetChanged
        // calls always find an adapter.
        view.setAdapter(RoomRecyclerViewAdapter())
        setupVM()
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is compared and resultCode is not, so any result from the selector
        // that carries data is applied.
        if (requestCode == SELECT_ANIMATION_REQUEST_CODE && data != null) {
            val accessoryUUID = data.getStringExtra("ACCESSORY_ID")
            val animationUUID = data.getStringExtra("ANIMATION_ID")
            // Missing extras fall back to brightness 100, on, and a ramp of 0.
            val brightness = data.getIntExtra("BRIGHTNESS", 100)
            val isOn = data.getBooleanExtra("IS_ON", true)
            val brightnessDuration = data.getIntExtra("BRIGHTNESS_RAMP", 0)

            accessoryUUID?.let {
                if (animationUUID != null) {
                    // The UUID is looked up among animations first and then among basic
                    // animations. If neither finds it, the action is stored with a null animation.
                    var selectedAnimation: Animation? = AnimationDAO.getAnimationCopyFromUUID(animationUUID)
                    if (selectedAnimation == null) {
                        selectedAnimation = BasicAnimationDAO.getBasicAnimationCopyFromUUID(animationUUID)?.animation
                    }
                    vm.didEditScheduleSet = true
                    vm.setActionForAccessory(accessoryUUID, NewScheduleViewModel.ScheduleActionHolder(selectedAnimation, brightness, isOn, brightnessDuration))
                    val view = findViewById<RecyclerView>(R.id.devicesRecyclerView)
                    view.adapter?.notifyDataSetChanged()
                } else {
                    vm.didEditScheduleSet = true
                    vm.setActionForAccessory(accessoryUUID, NewScheduleViewModel.ScheduleActionHolder(null, brightness, isOn, brightnessDuration))
                    val view = findViewById<RecyclerView>(R.id.devicesRecyclerView)
                    view.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onBackPressed() {
        // In create mode back exits at once. In edit mode a discard confirmation is always shown,
        // whether or not anything was changed.
        if (vm.isCreateMode) {
            super.onBackPressed()
        } else {
            promptScheduleExit()
        }
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    private fun setupVM() {
        // The view model is scoped to this activity through ViewModelProvider.
        vm = ViewModelProvider(this).get(NewScheduleViewModel::class.java)
        val uuid = intent.getStringExtra("UUID")
        // No "UUID" extra starts a fresh set; otherwise the set with that UUID is loaded.
        if (uuid == null) {
            vm.initWithNewScheduleSet()
        } else {
            vm.initWithScheduleSetUuid(uuid)
        }

        val view = findViewById<EditText>(R.id.labelEditText)
        view.setText(vm.scheduleSet?.name)

        val labelEditText: EditText = findViewById(R.id.labelEditText)
        // The text is set before this listener is attached, so the initial name is not written
        // back. After that, every keystroke replaces vm.name.
        labelEditText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    vm.name = s.toString()
                }

                override fun afterTextChanged(s: Editable) {}
            }
        )

        val picker = findViewById<DayOfWeekPicker>(R.id.dayOfWeekPicker)
        // Days are applied only when the set has them; otherwise the picker keeps its own
        // defaults.
        vm.scheduleSet?.daysSelected?.also { daysSelected ->
            picker.setDaysSelected(daysSelected)
        }

        // Shows the view model's initial time before any edit.
        calendarUpdated()

        // Each delivery of rooms redraws the list and marks the set as edited.
        vm.rooms.observe(this, Observer { rooms ->
            val view = findViewById<RecyclerView>(R.id.devicesRecyclerView)
            view.adapter?.notifyDataSetChanged()
            vm.didEditScheduleSet = true
            // The tap-a-device help text is hidden when there are no rooms and shown when at least
            // one room exists.
            if (rooms.isEmpty()) {
                val helpTextView = findViewById<TextView>(R.id.tapDeviceHelpTextView)
                helpTextView.visibility = View.GONE
            } else {
                val helpTextView = findViewById<TextView>(R.id.tapDeviceHelpTextView)
                helpTextView.visibility = View.VISIBLE
            }
        })

        vm.isLoading.observe(this, Observer { loading ->
            if (loading) {
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog.show(this, getString(appR.string.savingSchedule))
                } else {
                    loadingDialog?.show()
                }
            } else {
                loadingDialog?.dismiss()
            }
        })

        vm.isSaved.observe(this, Observer { saved ->
            if (saved == true) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        })

        if (vm.isCreateMode) {
            findViewById<TextView>(R.id.toolbarSubText).setText(appR.string.createSchedule)
        } else {
            findViewById<TextView>(R.id.toolbarSubText).setText(appR.string.edit_schedule)
        }
    }

    fun scheduleLabelEditClicked(view: View) {
        val nameEditText: EditText = findViewById(R.id.labelEditText)
        // The soft keyboard is requested only if the label field actually took focus.
        val focused = nameEditText.requestFocus()

        if (focused) {
            val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    fun scheduleTimeEditClicked(view: View) {
        // Only the hour and minute of vm.calendar are overwritten. Its other fields stay as they
        // were, and the label is then refreshed.
        val timeSetListener: TimePickerDialog.OnTimeSetListener = object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
                vm.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                vm.calendar.set(Calendar.MINUTE, minute)
                vm.didEditScheduleSet = true
                calendarUpdated()
            }
        }

        // The dialog opens at the view model's current time and follows the device's 12/24-hour
        // setting.
        val timePickerDialog = TimePickerDialog(
                this, R.style.CustomTimePickerDialogTheme,
                timeSetListener,
                vm.calendar.get(Calendar.HOUR_OF_DAY),
                vm.calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(this)
        )

        timePickerDialog.show()
    }

    fun selectDeviceInfoClicked(view: View) {
        AlertDialog.Builder(this)
            .setMessage(appR.string.schedule_select_device_info)
            .setPositiveButton(appR.string.ok, null)
            .create()
            .show()
    }

    fun addDevicesClicked(view: View) {
        // Accessories whose uuid is null are dropped from the preselection.
        val selectedAccessories = vm.selectedAccessories.value.orEmpty().mapNotNull { it.uuid }
        // Limits the dialog to the UUIDs DiscoverPreviewController returns.
        val filteredDevices = DiscoverPreviewController.getAllAccessoryUUIDS()
        // The third argument is left at its default value.
        DeviceSelectDialogFragment.newInstance(
            selectedAccessories,
            object : DeviceSelectDialogFragment.DeviceSelectDialogFragmentListener {
                override fun devicesSelected(deviceUuids: List<String>) {
                    // The dialog's list replaces the current selection rather than adding to it.
                    vm.setSelectedAccessoryUuids(deviceUuids)
                    vm.didEditScheduleSet = true
                }
            },
            supportedUUIDs = filteredDevices
        ).show(supportFragmentManager, TAG)
    }

    fun saveClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        if (validateScheduleSet()) {
            // Days are read from the picker at save time, not from the view model.
            findViewById<DayOfWeekPicker>(R.id.dayOfWeekPicker).let {
                vm.saveScheduleSet(it.daysSelected, getController())
            }
        }
    }

    /**
     * Fails on the first problem found, shows its alert and returns false. For example, if
     * accessories A and B are selected but only A has an action, the user sees noActionSelected.
     */
    private fun validateScheduleSet(): Boolean {
        if (vm.selectedAccessories.value.isNullOrEmpty()) {
            AlertDialog.Builder(this)
                    .setMessage(appR.string.noDeviceSelected)
                    .setPositiveButton(appR.string.ok, null)
                    .create()
                    .show()
            return false
        }

        // The emptiness check above has already returned for a null or empty list, so the value is
        // non-null here.
        for (selectedAccessory in vm.selectedAccessories.value!!) {
            if (!vm.actions.containsKey(selectedAccessory.uuid)) {
                AlertDialog.Builder(this)
                    .setMessage(appR.string.noActionSelected)
                    .setPositiveButton(appR.string.ok, null)
                    .create()
                    .show()
                return false
            }
        }
        return true
    }

    /**
     * Renders vm.calendar with ScheduleSet.TIME_FORMAT into the time label.
     */
    private fun calendarUpdated() {
        val textView: TextView = findViewById(R.id.timeTextView)
        val date = vm.calendar.time
        val dateFormat = ScheduleSet.TIME_FORMAT
        textView.text = dateFormat.format(date)
    }

    private fun promptScheduleExit() {
        AlertDialog.Builder(this)
            .setTitle(appR.string.discardChangesTitle)
            .setMessage(appR.string.discardScheduleMessage)
            .setPositiveButton(appR.string.discard, DialogInterface.OnClickListener { di, i ->
                Log.d(TAG, "Embedded Schedules: Cancel Creating Trigger")
                // Only discarding closes the screen; Cancel leaves the user editing.
                setResult(RESULT_CANCELED)
                finish()
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    /**
     * The extras are filled from the current action so the selector opens on it. The same keys are
     * read back in onActivityResult.
     */
    override fun scheduleEditDeviceCellClicked(accessory: Accessory, actionHolder: NewScheduleViewModel.ScheduleActionHolder?) {
        val intent = Intent(this, AnimationSelectorWrapperActivity::class.java)
        intent.putExtra("ACCESSORY_ID", accessory.uuid)
        // With no existing action only ACCESSORY_ID is sent, and the selector's own defaults
        // apply.
        actionHolder?.also {
            it.animation?.uuid?.also { animationUuid ->
                intent.putExtra("ANIMATION_ID", animationUuid)
            }
            intent.putExtra("BRIGHTNESS", actionHolder.brightness)
            intent.putExtra("IS_ON", actionHolder.isOn)
            intent.putExtra("BRIGHTNESS_RAMP", actionHolder.brightnessDuration)
        }
        startActivityForResult(intent, SELECT_ANIMATION_REQUEST_CODE)
    }

    private inner class RoomRecyclerViewAdapter : RecyclerView.Adapter<ScheduleEditRoomCell>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleEditRoomCell {
            // Each room cell gets this activity as its device-cell listener and shares the same
            // view model.
            return ScheduleEditRoomCell(LayoutInflater.from(parent.context).inflate(R.layout.cell_schedule_edit_room, parent, false), this@ScheduleEditActivity as ScheduleEditDeviceCell.ScheduleEditDeviceCellListener, vm)
        }

        override fun getItemCount(): Int {
            // Reports 0 rows until rooms has a value.
            return vm.rooms.value?.size ?: 0
        }

        override fun onBindViewHolder(holder: ScheduleEditRoomCell, position: Int) {
            // The non-null assertion relies on getItemCount returning 0 while rooms is null, so no
            // bind happens then.
            holder.bind(vm.rooms.value!![position])
        }
    }
}
