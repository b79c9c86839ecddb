/*
 * Lets a user request a password-recovery email through an email field, a submit button and an
 * error label, with the logo hidden while the field has focus. Submit or the Done key hides the
 * keyboard, checks the address with Helpers.validEmail and, if valid, sends it through the
 * JalnerelNetworking instance obtained from Koin. The callback shows a toast on success or maps
 * the failure kind and HTTP status to one of three error strings. Separately, onAttach watches the
 * activity-scoped OnboardingViewModel so that a Back press on this page resets the parent
 * AccountFragment's currentPage to the login page.
 */
package me.jalnerel.jalnerel.fragments.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.transition.TransitionManager

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.viewmodels.onboarding.OnboardingViewModel

import org.koin.android.ext.android.getKoin

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class ForgotFragment : ServiceBoundFragment() {

    private lateinit var rootView: ViewGroup
    private var jalnerelLogo: ImageView? = null
    private var emailText: EditText? = null
    private var submitButton: Button? = null
    private var errorText: TextView? = null
    /**
     * Collapses the logo with an animated transition while the email field is focused and restores
     * it when focus leaves.
     */
    private var focusListener = View.OnFocusChangeListener { _, hasFocus ->
        if (jalnerelLogo != null) {
            TransitionManager.beginDelayedTransition(rootView)
            jalnerelLogo!!.visibility = if (hasFocus) View.GONE else View.VISIBLE
        }
    }

    private var isOnboarding: Boolean = false
    private lateinit var vm: OnboardingViewModel

    override fun onAttach(context: Context) {
        // activity!! throws if the fragment is attached without an activity; the observer uses
        // this fragment as its lifecycle owner, so it stops receiving updates once the fragment is
        // destroyed.
        vm = ViewModelProvider(activity!!).get(OnboardingViewModel::class.java)
        vm.backButtonPress.observe(this,
                Observer {
                    // Acts only when the shared view model both reports a Back press and names
                    // this page, so Back presses made while other screens are current are ignored.
                    if (it == true && vm.currentPage.value == "forgot_password_page") {
                        // The nullable cast accepts a missing parent but throws ClassCastException
                        // for a parent of any other type.
                        val pF = parentFragment as AccountFragment?
                        pF?.currentPage = "login_page"
                    }
                })
        super.onAttach(context)
    }


    companion object {
        private val TAG = "OnboardingFogotFragment"

        /**
         * The onboarding flag travels in arguments and is read back in onCreate with false as
         * default.
         */
        fun newInstance(isOnboarding: Boolean): ForgotFragment {
            val fragment = ForgotFragment()
            val bund = Bundle()
            bund.putBoolean("Onboarding", isOnboarding)
            fragment.arguments = bund
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isOnboarding = arguments?.getBoolean("Onboarding", false) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val viewRoot = inflater.inflate(R.layout.fragment_onboarding_forgot, container, false) as ViewGroup

        rootView = viewRoot

        // hide the logo for layout
        jalnerelLogo = viewRoot.findViewById<View>(R.id.logoImageView) as ImageView

        // User's email
        emailText = viewRoot.findViewById<View>(R.id.emailText) as EditText

        // forgot password button
        submitButton = viewRoot.findViewById<View>(R.id.submitButton) as Button

        // Error text message
        errorText = viewRoot.findViewById<View>(R.id.errorTextView) as TextView
        // INVISIBLE keeps the label's space in the layout, so showing an error later does not
        // shift the other views.
        errorText?.visibility = View.INVISIBLE

        emailText?.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requestPasswordRecovery()
            }
            // Every editor action is reported as handled, but only Done starts a request.
            return@OnEditorActionListener true
        })

        emailText?.onFocusChangeListener = focusListener

        submitButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requestPasswordRecovery()
            }
        })

        return viewRoot
    }

    /**
     * Runs for both the Done key and the submit button; any old error is cleared first, so only
     * the outcome of this attempt stays visible.
     */
    private fun requestPasswordRecovery() {
        hideKeyboard()
        val email = emailText?.getText().toString()
        hideErrorMessage()
        var errorMssg: String? = null
        // An invalid address is rejected locally and never reaches the network.
        if (!Helpers.validEmail(email)) {
            errorMssg = getString(R.string.errorEmail)
            displayErrorMessage(errorMssg)
        } else {
            //send jalnerel api request for password recovery
            val nanoService: JalnerelNetworking = getKoin().get()
            nanoService.forgotPassword(
                    email,
                    object : Callback<Void> {
                        override fun success(t: Void?, response: Response) {
                            // The reply may arrive after the fragment is removed; getString and
                            // the views need it attached, so late replies are dropped.
                            if (!isAdded) return
                            //inform success for password recovery
                            hideErrorMessage()
                            Toast.makeText(context, R.string.forgotEmailSent, Toast.LENGTH_LONG).show()
                        }

                        override fun failure(error: RetrofitError) {
                            if (!isAdded) return
                            //error message or default message
                            var errorMssg: String

                            // Failures map to messages in order: a network kind gives no-internet,
                            // no response at all gives server-not-responding, 404 or 422 gives the
                            // forgot-password error, and any other status, such as 500, falls back
                            // to server-not-responding.
                            if (error.getKind() === RetrofitError.Kind.NETWORK) {
                                //error occurs due to network connection
                                errorMssg = getString(R.string.noInternetAvailable)
                                displayErrorMessage(errorMssg)
                            } else if (error.getResponse() == null) {
                                //error occurs if server is not responding
                                errorMssg = getString(R.string.serverNotResponding)
                                displayErrorMessage(errorMssg)
                            } else {
                                val status = error.getResponse()!!.getStatus()
                                if (status == 404) {
                                    errorMssg = getString(R.string.errorForgot)
                                    displayErrorMessage(errorMssg)
                                } else if (status == 422) {
                                    errorMssg = getString(R.string.errorForgot)
                                    displayErrorMessage(errorMssg)
                                } else {
                                    errorMssg = getString(R.string.serverNotResponding)
                                    displayErrorMessage(errorMssg)
                                }
                            }
                        }
                    })
        }
    }

    /**
     * Closes the soft keyboard only when an input method is taking text, then asks rootView to
     * take focus; if focus leaves the email field this way, focusListener shows the logo again.
     */
    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null && imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(rootView.windowToken, 0)
        }
        rootView.requestFocus()
    }

    override fun onStop() {
        // Also runs on stop so the keyboard is not left open when the screen goes out of view.
        hideKeyboard()
        super.onStop()
    }

    // display the error message on the label
    // @param: message: error message
    private fun displayErrorMessage(message: String) {
        errorText?.visibility = View.VISIBLE
        errorText?.text = message
    }

    // Hide the error message with message
    private fun hideErrorMessage() {
        errorText?.visibility = View.INVISIBLE
    }
}
