/*
 * Shows a duration picker dialog that starts at 0 and gets its time units from setTimeUnits. When
 * the user confirms, the value is logged, sent as an analytics event with the value as a string,
 * and passed to setTimeDuration. That call goes to the activity-scoped PlaylistCreateViewModel
 * that PlayListSettingsFragment also uses.
 */
package me.jalnerel.jalnerel.playlist.fragments

import androidx.lifecycle.ViewModelProvider

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.playlist.utils.TimeDurationPickerDialogFragment
import me.jalnerel.jalnerel.playlist.viewmodels.PlaylistCreateViewModel

import mobi.upod.timedurationpicker.TimeDurationPicker

class TimePickerFragment : TimeDurationPickerDialogFragment() {
    override fun getInitialDuration() :Long{
        return 0L
    }

    override fun setTimeUnits() :Int{
        return 0
    }

    override fun onDurationSet(view: TimeDurationPicker, duration: Long) {
        JalnerelLog.d("PlayListSettingsFragment", "Duration Set to $duration")
        val bundle = HashMap<String, Any>()
        bundle.put("value", duration.toString())
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(bundle,"Playlist","scene_duration_changed")

        // Looking up the view model through the activity returns the same instance the settings
        // screen observes.
        ViewModelProvider(activity!!).get(PlaylistCreateViewModel::class.java).setTimeDuration(duration)
    }

}
