/*
 * Collects an email address for account recovery and hands it to the hosting ShopLoginActivity
 * through recoverCustomer. The input is checked with Helpers.validEmail first, and a progress bar
 * stays visible until the host reports back. The host reports back through setMessage, which posts
 * its changes with runOnUiThread, so it can be called from any thread. On success the reset button
 * shows the message and stops responding, while on error the message is shown and the instructions
 * text is restored. Pressing Enter in the email field hides the keyboard and runs the same click
 * handler, but only while the button is still clickable.
 */
package me.jalnerel.jalnerel.shop.fragments

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.shop.R
import me.jalnerel.jalnerel.shop.activities.ShopLoginActivity

class ShopRecoveryFragment : Fragment() {

    /**
     * These are assigned in onCreateView, so setMessage must not run before the view is created.
     */
    private lateinit var email: EditText
    private lateinit var errorText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var resetButton: Button
    private lateinit var resetTextMessage: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_shop_recovery, container, false)

        email = view.findViewById(R.id.emailText)
        resetButton = view.findViewById(R.id.resetPasswordButton)
        resetTextMessage = view.findViewById(R.id.resetPasswordText)
        errorText = view.findViewById(R.id.errorText)
        progressBar = view.findViewById(R.id.progress_bar)

        // Hides the host activity's next button, because this screen submits through its own reset
        // button.
        activity!!.findViewById<View>(me.jalnerel.jalnerel.R.id.nextButton).visibility = View.INVISIBLE

        resetButton.setOnClickListener {
            if (Helpers.validEmail(email.text.toString())) {
                (activity as ShopLoginActivity).recoverCustomer(email.text.toString())
                // The progress bar stays visible until setMessage hides it on either the success
                // or the error path.
                progressBar.visibility = View.VISIBLE
            } else {
                // An invalid email goes through the error path of setMessage, which also hides the
                // progress bar.
                setMessage(activity!!.resources.getString(me.jalnerel.jalnerel.R.string.invalidEmail), true)
            }
        }

        // Setting Listeners
        email.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                // After a successful reset, setMessage makes the button unclickable, so pressing
                // Enter cannot send a second request.
                if (resetButton.isClickable) resetButton.callOnClick()
                // Returning true consumes the Enter key event, so no other handler receives it.
                true
            } else false
        }

        return view
    }

    fun setMessage(text: String, isError: Boolean) {
        // When no activity is attached, a success call falls into the else branch, where the early
        // return makes the call a no-op.
        if (!isError && activity != null) {
            activity!!.runOnUiThread {
                progressBar.visibility = View.GONE
                errorText.visibility = View.INVISIBLE
                resetTextMessage.visibility = View.INVISIBLE
                resetButton.text = text
                // Blocks further presses once the recovery request has succeeded.
                resetButton.isClickable = false
            }
        } else {
            val act = activity ?: return
            act.runOnUiThread {
                progressBar.visibility = View.GONE
                errorText.visibility = View.VISIBLE
                errorText.text = text
                // The button is left clickable on errors, so the user can correct the email and
                // retry.
                resetTextMessage.text = act.resources.getText(me.jalnerel.jalnerel.R.string.recoverAccountInstructions)
            }
        }
    }

    companion object {

        const val TAG = "ShopRecoveryFragment"

        /**
         * Takes no arguments, so the fragment needs nothing in its Bundle.
         */
        fun newInstance(): ShopRecoveryFragment {
            return ShopRecoveryFragment()
        }
    }
}
