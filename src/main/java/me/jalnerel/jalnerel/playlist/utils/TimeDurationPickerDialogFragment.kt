/*
 * Shows a TimeDurationPickerDialog with this fragment as its duration-set listener. Subclasses
 * override the two open methods to give the starting duration and units, which both return 0 by
 * default.
 */
package me.jalnerel.jalnerel.playlist.utils

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import mobi.upod.timedurationpicker.TimeDurationPickerDialog

abstract class TimeDurationPickerDialogFragment : DialogFragment(), TimeDurationPickerDialog.OnDurationSetListener {

    open fun getInitialDuration() : Long {
        return 0
    }

    open fun setTimeUnits() : Int {
        return 0
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast needs the fragment to be attached to an activity. Subclasses must implement
        // onDurationSet to receive the picked value.
        return TimeDurationPickerDialog(activity as Context, this, getInitialDuration(), setTimeUnits())
    }

}
