/*
 * Shows a dialog that starts, tracks and stops a brightness sensor calibration through the
 * DeviceSettingsViewModel shared with the host activity. The buttons only write calibrationStep (1
 * to start, 3 to stop). Observers registered in onAttach react to that step and to
 * calibrationProgress by switching the layout or dismissing the dialog. Those observers are tied
 * to this fragment's lifecycle, so LiveData delivers to them only once the fragment is started,
 * after onCreateView has filled in the views.
 */
package me.jalnerel.jalnerel.customui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.viewmodels.device.DeviceSettingsViewModel

class BrightnessSensorCalibrationDialog : DialogFragment() {
    companion object {
        private val TAG = BrightnessSensorCalibrationDialog::class.java.simpleName

        fun newInstance() : BrightnessSensorCalibrationDialog {
            return BrightnessSensorCalibrationDialog()
        }
    }

    private var mProgressBar: ProgressBar? = null
    private var mCalibrationButton: Button? = null
    private var mStopCalibrationButton: Button? = null

    private lateinit var vm: DeviceSettingsViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated through the activity's inflater with no parent, so the container argument is
        // ignored.
        val layout =
            activity!!.layoutInflater.inflate(R.layout.dialog_brightness_sensor_calibration, null) as View
        mProgressBar = layout.findViewById(R.id.calibrationProgressBar) as ProgressBar
        mCalibrationButton = layout.findViewById(R.id.calibrationButton) as Button
        mStopCalibrationButton = layout.findViewById(R.id.stopCalibrationButton) as Button

        mCalibrationButton!!.setOnClickListener {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("AUTO_BRIGHTNESS", "calibration_start")
            vm.calibrationStep.value = 1
        }

        mStopCalibrationButton!!.setOnClickListener {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("AUTO_BRIGHTNESS", "calibration_stop")
            vm.calibrationStep.value = 3
        }

        return layout
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setupVM()
    }

    private fun setupVM() {
        val activity = activity!!
        // Scoping to the activity gives this dialog the same instance as the settings screen, so
        // steps written here are seen there and the reverse.
        vm = ViewModelProvider(activity).get(DeviceSettingsViewModel::class.java)

        // Step 1: calibration running; steps 2 and 3 close the dialog
        var staleEnd = vm.calibrationStep.value == 2 || vm.calibrationStep.value == 3
        vm.calibrationStep.observe(this, Observer {
            // Only the first delivery can be the replay, so the flag is read once and then
            // cleared; later 2 or 3 values close the dialog normally.
            val replayed = staleEnd
            staleEnd = false
            when (it) {
                1 -> {
                    mProgressBar?.visibility = View.VISIBLE
                    mCalibrationButton?.visibility = View.GONE
                    mStopCalibrationButton?.visibility = View.VISIBLE
                }
                2 -> if (!replayed) calibrationCompleted()
                3 -> if (!replayed) calibrationCompleted()
            }
        })

        vm.calibrationProgress.observe(this, Observer {
            it?.let {
                setCalibrationProgress(it)
            }
        })
    }

    /**
     * Any nonzero progress update also forces the running layout, the same as step 1.
     */
    private fun setCalibrationProgress(progress: Int) {
        // A progress of 0 updates only the bar and leaves the buttons as they are, so resetting
        // progress does not bring back the running layout.
        if (progress > 0) {
            mProgressBar!!.visibility = View.VISIBLE
            mCalibrationButton!!.visibility = View.GONE
            mStopCalibrationButton!!.visibility = View.VISIBLE
        }

        mProgressBar!!.progress = progress
    }

    private fun calibrationCompleted() {
        dialog?.dismiss()
        // Resetting to 0 after dismissing keeps the next opening of the dialog from starting with
        // an old progress value.
        vm.calibrationProgress.value = 0
    }
}
