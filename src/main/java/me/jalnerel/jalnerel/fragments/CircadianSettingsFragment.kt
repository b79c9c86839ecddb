/*
 * Shows a list of time-of-day circadian settings from a view model shared with the host activity,
 * and lets the user edit each row's start and end time, offset direction and duration, and
 * temperature and color. The adapter calls back through the cell delegate methods with a row
 * position. Most edits change that row in the view model's cells in place and then redraw the
 * whole list. Temperature and color edits go through another activity started for result with
 * request code 111, and the answer is written into the auto or manual fields depending on type.
 */
package me.jalnerel.jalnerel.fragments

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.adapters.CircadianSettingsAdapter
import me.jalnerel.jalnerel.customui.CircadianSettingCell
import me.jalnerel.jalnerel.utilities.dashboard.BasicSceneCreator
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.viewmodels.CircadianSettingViewModel

/**
 * type defaults to AUTO, and only newInstance(type) also stores it in the arguments, so a fragment
 * built any other way comes back as AUTO when the framework re-creates it.
 */
class CircadianSettingsFragment(private var type: TYPE = TYPE.AUTO) : ServiceBoundFragment(), CircadianSettingCell.CircadianSettingCellDelegate, CoroutineScope by MainScope() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var settingsAdapter: CircadianSettingsAdapter
    private lateinit var vm: CircadianSettingViewModel


    override fun onDestroyView() {
        // Cancels the MainScope job this fragment delegates to before the view is torn down.
        cancel()
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_circadian_setting_selector, container, false)
        recyclerView = view.findViewById(R.id.settingsRecyclerView)
        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to the host activity, so fragments in the same activity share
        // one instance; activity!! throws if the fragment is not attached.
        vm = ViewModelProvider(activity!!).get(CircadianSettingViewModel::class.java)
        // The type comes back from the arguments when the framework re-creates the fragment.
        type = arguments?.getSerializable(ARG_TYPE) as TYPE? ?: type
        // Assigned before the adapter is built, since the adapter is constructed with vm.
        vm.type = type
        settingsAdapter = CircadianSettingsAdapter(vm, this)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Disabling nested scrolling and fixing the size let an enclosing scroll container do the
        // scrolling, and adapter updates do not re-measure the list.
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.adapter = settingsAdapter
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

    }

    /**
     * startEnd picks which Calendar of the row is edited; any other string does nothing. The
     * dialog opens at the row's current hour and minute, and the !! calls throw if cells or the
     * row is null. The chosen time is set on the existing Calendar in place, so the date and
     * seconds are kept.
     */
    private fun scheduleTimeEditClicked(position: Int, startEnd: String) {
        when (startEnd) {
            "START" -> {
                TimePickerDialog(context, R.style.CustomTimePickerDialogTheme,
                    TimePickerDialog.OnTimeSetListener { _, hours, minutes ->
                        vm.cells?.get(position)?.startTime?.set(Calendar.HOUR_OF_DAY, hours)
                        vm.cells?.get(position)?.startTime?.set(Calendar.MINUTE, minutes)
                        settingsAdapter.notifyDataSetChanged()
                    }, vm.cells?.get(position)?.startTime!![Calendar.HOUR_OF_DAY], vm.cells?.get(position)?.startTime!![Calendar.MINUTE], DateFormat.is24HourFormat(context)).show()
            }
            "END" -> {
                TimePickerDialog(context, R.style.CustomTimePickerDialogTheme,
                    TimePickerDialog.OnTimeSetListener { _, hours, minutes ->
                        vm.cells?.get(position)?.endTime?.set(Calendar.HOUR_OF_DAY, hours)
                        vm.cells?.get(position)?.endTime?.set(Calendar.MINUTE, minutes)
                        settingsAdapter.notifyDataSetChanged()
                    }, vm.cells?.get(position)?.endTime!![Calendar.HOUR_OF_DAY], vm.cells?.get(position)?.endTime!![Calendar.MINUTE], DateFormat.is24HourFormat(context)).show()
            }
        }
    }

    override fun toggleOffset(fragmentPosition: Int) {
        // POSITIVE becomes NEGATIVE and anything else becomes POSITIVE; the safe calls skip the
        // assignment when the row is missing.
        vm.cells?.get(fragmentPosition)?.offsetType = if (vm.cells?.get(fragmentPosition)?.offsetType == CircadianSettingViewModel.ToDSetting.OffsetType.POSITIVE) CircadianSettingViewModel.ToDSetting.OffsetType.NEGATIVE else CircadianSettingViewModel.ToDSetting.OffsetType.POSITIVE
        settingsAdapter.notifyDataSetChanged()
    }

    override fun changeTemperature(fragmentPosition: Int) {
        val intent = intentTo(BasicSceneCreator)
        with(vm) {
            intent.putExtra("IS_CIRCADIAN_TEMP", true)
            // The row index travels with the intent and comes back as TimeOfDay, so
            // onActivityResult knows which row to update.
            intent.putExtra("TimeOfDay", fragmentPosition)
            // Sends the current temperature and color from the auto or manual fields to match this
            // fragment's type.
            when (this@CircadianSettingsFragment.type) {
                TYPE.AUTO -> {
                    intent.putExtra("TEMPERATURE", vm.cells?.get(fragmentPosition)?.autoTemperature)
                    intent.putExtra("COLOR", cells?.get(fragmentPosition)?.autoColor)
                }
                TYPE.MANUAL -> {
                    intent.putExtra("TEMPERATURE", vm.cells?.get(fragmentPosition)?.manualTemperature)
                    intent.putExtra("COLOR", cells?.get(fragmentPosition)?.manualColor)
                }
            }
        }
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CircadianSetting", "new_circadian_temp")
        // 111 is the request code onActivityResult checks for.
        startActivityForResult(intent, 111)
        settingsAdapter.notifyDataSetChanged()
    }

    override fun changeStartTime(fragmentPosition: Int) {
        scheduleTimeEditClicked(fragmentPosition, "START")
    }

    override fun changeOffset(position: Int) {
        val layout = layoutInflater.inflate(R.layout.dialog_number_picker, null) as LinearLayout
        val numPicker = layout.findViewById<View>(R.id.numberPicker) as NumberPicker

        // Offsets are offered in 10-minute steps from 0 to 180 mins
        val numberIntervals = arrayOfNulls<String>(19)
        (0..18).forEach { numberIntervals[it] = null }
        (0..18).forEach {
            // Index i is labelled with 10·i minutes, so index 3 shows "30 mins" and index 18 shows
            // "180 mins".
            numberIntervals[it] = "${10 * it} mins"
        }
        numPicker.minValue = 0
        numPicker.maxValue = 18
        numPicker.displayedValues = numberIntervals
        // Starts the picker on the label that matches the current offset, so 40 selects index 4; a
        // value not in the list, or a missing row, gives indexOf -1.
        numPicker.value = numberIntervals.indexOf("${vm.cells?.get(position)?.offsetDuration} mins")

        val dialog = AlertDialog.Builder(context!!)
            .setPositiveButton("Set", DialogInterface.OnClickListener { _, _ ->
                numberIntervals[numPicker.value]?.replace(" mins", "")?.let {
                    // The label is turned back into minutes, so index 4 gives "40 mins", then
                    // "40", then 40.
                    vm.cells?.get(position)?.offsetDuration = Integer.parseInt(it)
                }
                settingsAdapter.notifyDataSetChanged()
            })
            .setNegativeButton("Cancel", DialogInterface.OnClickListener { _, _ ->
                settingsAdapter.notifyDataSetChanged()
            })
            .setView(layout)
            .setCancelable(true)
            .create()
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled activity, or one that returns no data, leaves the cells unchanged.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK && data != null) {
            val extras = data.extras
            if (extras != null) {

                // When the extras lack the keys, the defaults are 6000 for temperature and -1 for
                // color, which as an ARGB int is opaque white.
                val temperature = extras.getFloat("TEMPERATURE", 6000f)
                val color = extras.getInt("COLOR", -1)
                val hsv = FloatArray(3)
                Color.colorToHSV(color, hsv)
                // A missing row index falls back to row 0.
                val timeOfDay = extras.getInt("TimeOfDay", 0)

                // The result goes into the same field pair, auto or manual, that changeTemperature
                // read for this type.
                when (type) {
                    TYPE.AUTO -> {
                        vm.cells?.get(timeOfDay)?.autoTemperature = temperature
                        vm.cells?.get(timeOfDay)?.autoColor = color
                    }
                    TYPE.MANUAL -> {
                        vm.cells?.get(timeOfDay)?.manualTemperature = temperature
                        vm.cells?.get(timeOfDay)?.manualColor = color
                    }
                }
                settingsAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun changeEndTime(fragmentPosition: Int) {
        scheduleTimeEditClicked(fragmentPosition, "END")
    }

    /**
     * Decides which temperature and color field pair of a cell is shown and edited.
     */
    enum class TYPE {
        AUTO, MANUAL
    }

    enum class TimeOfDay {
        MORNING, DAYLIGHT, EVENING
    }

    companion object {
        private const val TAG = "CircadianSettingFragment"
        /**
         * Key under which newInstance(type) saves the type in the arguments.
         */
        private const val ARG_TYPE = "TYPE"

        fun newInstance(type: TYPE): CircadianSettingsFragment {
            // The type is both passed to the constructor and saved in the arguments, so
            // onViewCreated can read it back after the fragment is re-created.
            return CircadianSettingsFragment(type).apply { arguments = bundleOf(ARG_TYPE to type) }
        }

        fun newInstance(): CircadianSettingsFragment {
            // Sets no arguments, so the type comes only from the constructor and is AUTO.
            return CircadianSettingsFragment(TYPE.AUTO)
        }
    }

}
