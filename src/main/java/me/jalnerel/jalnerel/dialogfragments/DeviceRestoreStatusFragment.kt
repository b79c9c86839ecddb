/*
 * Shows a non-cancelable progress dialog for a device restore, driven by a DeviceRestoreViewModel
 * that it shares with the host activity. On attach it fetches that view model, observes its
 * progress and result LiveData, and starts a two-minute timeout. Progress moves the bar until a
 * result arrives. A zero status shows success and closes after 1.5 seconds, while a negative
 * status or the timeout shows an error panel with an OK button. Every call to this class's dismiss
 * also calls resetRestore on the view model.
 */
package me.jalnerel.jalnerel.dialogfragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.UiThread
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.viewmodels.pairing.DeviceRestoreViewModel

class DeviceRestoreStatusFragment : DialogFragment() {
    companion object {
        const val TAG = "DeviceRestoreStatusFragment"

        /**
         * In milliseconds: 120000 ms is two minutes before setTimeOut shows error -6.
         */
        const val RESTORE_TIMEOUT = 120000L

        fun newInstance(): DeviceRestoreStatusFragment {
            val fragment = DeviceRestoreStatusFragment()
            // Back presses and outside taps cannot close it, so it closes only through dismiss
            // calls.
            fragment.isCancelable = false
            return fragment
        }

        /**
         * Maps negative restore status codes to message resources; showFinishError falls back to
         * genericFailure for unlisted codes such as -7.
         */
        val ERROR_CODES = mapOf(
            -1 to R.string.genericFailure,
            -2 to R.string.noInternetAvailable,
            -3 to R.string.processInterrupted,
            -4 to R.string.dataDoesNotExist,
            -5 to R.string.serverError,
            -6 to R.string.timeOut
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_device_restore_progress, container) as ViewGroup
    }

    lateinit var vm: DeviceRestoreViewModel

    /**
     * Set once a result arrives, so later progress values no longer move the bar.
     */
    var isFinished = false

    override fun onAttach(context: Context) {

        // Without a host activity there is no shared view model store, so nothing is observed or
        // scheduled.
        if (activity == null) {
            return
        }

        //get VM from activity VMProvider
        vm = ViewModelProvider(activity as ViewModelStoreOwner).get(DeviceRestoreViewModel::class.java)

        //observe restore progress
        vm.restoreProgress.observe(this, Observer<Int> { progress ->
            if (progress != null) {
                if (!isFinished) {
                    view!!.findViewById<ProgressBar>(R.id.deviceRestoreProgressBar).progress = progress.toInt()
                }
            }
        })

        //observe result
        vm.restoreFinishedStatus.observe(this, Observer<Int> { status: Int? ->
            if (status != null) {
                // Zero means success and negatives mean failure; positive values are ignored and
                // leave the dialog waiting.
                if (status == 0) {
                    isFinished = true
                    showFinishSuccess()
                } else if (status < 0) {
                    //check error
                    isFinished = true
                    showFinishError(status)
                }
            }
        })

        setTimeOut()

        super.onAttach(context)
    }

    @UiThread
    private fun showFinishSuccess() {
        view!!.findViewById<ProgressBar>(R.id.deviceRestoreProgressBar).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.deviceRestoreTitle).text = context!!.getText(R.string.deviceRestoreSuccessTitle)

        // The success title stays up for 1500 ms, and any IllegalStateException thrown by dismiss
        // at that point is swallowed.
        Handler().postDelayed({
            try {
                dismiss()
            } catch (ex: IllegalStateException) {
            }
        }, 1500)
    }

    override fun dismiss() {
        super.dismiss()
        // The success delay and the OK button both close through this override, so resetRestore
        // runs after either one.
        vm.resetRestore()
    }

    /**
     * The prompt is formatted with the numeric code and its message; for example, -2 fills in the
     * noInternetAvailable text.
     */
    @UiThread
    private fun showFinishError(errorCode: Int) {

        //set error string and show prompt
        view!!.findViewById<TextView>(R.id.deviceRestoreErrorTitle).text = String.format(
            context!!.getString(R.string.deviceRestorePromptError),
            errorCode,
            getString(ERROR_CODES[errorCode] ?: R.string.genericFailure)
        )

        view!!.findViewById<ProgressBar>(R.id.deviceRestoreProgressBar).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.deviceRestoreTitle).visibility = View.GONE
        view!!.findViewById<Button>(R.id.deviceRestoreErrorOk).setOnClickListener { dismiss() }

        view!!.findViewById<LinearLayout>(R.id.deviceRestoreErrorLayout).visibility = View.VISIBLE
    }

    private fun setTimeOut() {
        Handler().postDelayed({
            // Only checks that the view still exists; if it does, the timeout is reported as code
            // -6, the timeOut message.
            val view = view?.findViewById<TextView>(R.id.deviceRestoreErrorTitle)
            if (view != null) {
                showFinishError(-6)
            }
        }, RESTORE_TIMEOUT)
    }
}
