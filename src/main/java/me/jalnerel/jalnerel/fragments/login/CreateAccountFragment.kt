/*
 * Runs a two-step sign-up screen: the user first enters a first and last name, then a username,
 * email, password and policy agreement, after which a sign-up request is sent. The current step is
 * a string in the shared OnboardingViewModel's currentPage, copied onto the parent
 * AccountFragment's currentPage whenever it changes. Next/back presses arriving through the view
 * model, keyboard done actions and the submit button all lead into finishEnterName,
 * backToEnterName or createAccount. createAccount validates locally and then calls
 * JalnerelNetworking.signUp with createAccountCallback, which either hands off to the parent or
 * turns the error into a message in errorText.
 */
package me.jalnerel.jalnerel.fragments.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.transition.TransitionManager

import org.koin.android.ext.android.getKoin

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.onboarding.LoginActivity
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.utilities.AuthUtils
import me.jalnerel.jalnerel.viewmodels.onboarding.OnboardingViewModel

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response
import retrofit.mime.TypedByteArray

import kotlin.jvm.JvmStatic

class CreateAccountFragment : ServiceBoundFragment() {

    companion object {
        private const val TAG = "CreateAccountFragment"

        private const val FIREBASE_EVENT_LABEL = "User Creation"

        /**
         * Stores the flag under the "Onboarding" key in the arguments bundle, where onCreate reads
         * it back, so it survives fragment recreation.
         */
        @JvmStatic
        fun newInstance(isOnboarding: Boolean): CreateAccountFragment {
            val fragment = CreateAccountFragment()

            val args = Bundle()
            args.putBoolean("Onboarding", isOnboarding)

            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var rootView: ViewGroup

    /**
     * Filled from the arguments in onCreate; it stays false when no arguments were supplied.
     */
    private var isOnboarding = false
    /**
     * Set true just before signUp and reset to false in both callback branches, so repeated
     * submits while a request is in flight do not send a second request.
     */
    private var accountBeingCreated: Boolean = false

    /**
     * View references are assigned in onCreateView and used through safe calls, so handlers firing
     * without a view do nothing instead of throwing.
     */
    private var screenTitleText: TextView? = null
    private var emailText: EditText? = null
    private var usernameText: EditText? = null
    private var passwordText: EditText? = null
    private var firstNameText: EditText? = null
    private var lastNameText: EditText? = null
    private var errorText: TextView? = null
    private var termsOfUseLabel: TextView? = null
    private var createButton: Button? = null
    private var progressBar: ProgressBar? = null
    private var checkBox: CheckBox? = null
    private var nameLayout: LinearLayout? = null
    private var credentialsLayout: RelativeLayout? = null

    /**
     * Scoped to the hosting activity, so button-press flags and the current page are shared with
     * the activity and any other fragment using the same store.
     */
    private lateinit var vm : OnboardingViewModel

    override fun onAttach(context: Context) {
        vm = ViewModelProvider(activity!!).get(OnboardingViewModel::class.java)
        // Both flags are reset before observing because LiveData hands its current value to a new
        // observer, and a leftover true would fire next or back as soon as this fragment attaches.
        vm.backButtonPress.value = false
        vm.nextButtonPress.value = false
        vm.nextButtonPress.observe(this, Observer {
            JalnerelLog.d("OnboardingActivity", "next pressed on create with current page ${vm.currentPage.value}")
            if (it == true) {
                next()
            }
        })
        vm.backButtonPress.observe(this, Observer {
            if (it == true) {
                back()
            }
        })
        // Every attach starts on the name step; next and back dispatch on this string.
        vm.currentPage.value = "create_account_enter_name"
        super.onAttach(context)
    }

    /**
     * The name step advances to credentials, and the credentials step submits; any other page
     * value is ignored.
     */
    private fun next() {
        if (vm.currentPage.value == "create_account_enter_name") {
            finishEnterName()
        } else if (vm.currentPage.value == "create_account_enter_credential"){
            createAccount()
        }
    }

    /**
     * From credentials, back returns to the name step; from the name step, the parent is told to
     * show the login option chooser.
     */
    private fun back() {
        if (vm.currentPage.value == "create_account_enter_credential"){
            backToEnterName()
        } else if (vm.currentPage.value == "create_account_enter_name") {
            // return to choosing a login option
            val parent = parentFragment as AccountFragment?
            parent?.currentPage = "choose_login_option"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        // Comparing with true turns a missing bundle into false.
        isOnboarding = args?.getBoolean("Onboarding", false) == true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        // One layout holds both steps; nameLayout and credentialsLayout are swapped rather than
        // inflating a second view.
        rootView = inflater.inflate(R.layout.fragment_onboarding_create_account_names, container, false) as ViewGroup
        screenTitleText = rootView.findViewById<View>(R.id.tvScreenTitle) as TextView
        nameLayout = rootView.findViewById<View>(R.id.nameLayout) as LinearLayout
        credentialsLayout = rootView.findViewById<View>(R.id.credentialsLayout) as RelativeLayout
        checkBox = rootView.findViewById<View>(R.id.privacyPolicyCheckBox) as CheckBox
        createButton = rootView.findViewById<View>(R.id.submitButton) as Button
        emailText = rootView.findViewById<View>(R.id.emailText) as EditText
        passwordText = rootView.findViewById<View>(R.id.passwordText) as EditText
        lastNameText = rootView.findViewById<View>(R.id.lastNameText) as EditText
        firstNameText = rootView.findViewById<View>(R.id.firstNameText) as EditText
        usernameText = rootView.findViewById<View>(R.id.usernameText) as EditText
        termsOfUseLabel = rootView.findViewById<View>(R.id.termsOfUseLabel) as TextView

        progressBar = rootView.findViewById<View>(R.id.progress_bar) as ProgressBar
        errorText = rootView.findViewById<View>(R.id.errorText) as TextView
        // INVISIBLE keeps the error's space reserved, so showing a message later does not shift
        // the layout.
        errorText?.visibility = View.INVISIBLE
        progressBar?.isIndeterminate = true
        progressBar?.visibility = View.INVISIBLE

        // Only the credential fields get the focus listener, which hides the title while one of
        // them is focused.
        usernameText?.onFocusChangeListener = focusListener
        emailText?.onFocusChangeListener = focusListener
        passwordText?.onFocusChangeListener = focusListener

        // Done on the last-name field advances only when the first name is not blank; the listener
        // always returns true, so every editor action here counts as handled.
        lastNameText?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (firstNameText != null && !firstNameText!!.text.isNullOrBlank()) {
                    finishEnterName()
                }
            }
            true
        }

        // Done on the password field submits straight away, going through the same validation as
        // the button.
        passwordText?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                createAccount()
            }
            true
        }

        createButton?.setOnClickListener {
            createAccount()
        }

        termsOfUseLabel?.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("https://vendor.example/terms")
            startActivity(i)
        }

        return rootView
    }

    /**
     * Both names are checked with isEmpty, so a name made only of spaces is not empty and passes;
     * an error leaves the user on the name step.
     */
    private fun finishEnterName() {
        val firstNameIsEmpty = firstNameText?.text?.isEmpty() == true
        val lastNameIsEmpty = lastNameText?.text?.isEmpty() == true

        if (firstNameIsEmpty || lastNameIsEmpty) {
            val msg = getString(R.string.nameIsEmptyMessage)
            displayErrorMessage(msg)
        } else {
            // The view model and the parent are both updated, so next/back dispatch and the
            // parent's page agree.
            vm.currentPage.value = "create_account_enter_credential"
            val parent = parentFragment as AccountFragment?
            parent?.currentPage = "create_account_enter_credential"

            hideKeyboard()
            hideErrorMessage()
            // Starting the delayed transition before the visibility changes makes the swap animate
            // instead of jumping.
            TransitionManager.beginDelayedTransition(rootView)
            nameLayout?.visibility = View.INVISIBLE
            credentialsLayout?.visibility = View.VISIBLE
            createButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Reverses finishEnterName; the credentials and button become GONE rather than INVISIBLE, and
     * any error is hidden.
     */
    private fun backToEnterName() {
        vm.currentPage.value = "create_account_enter_name"
        val parent = parentFragment as AccountFragment?
        parent?.currentPage = "create_account_enter_name"

        hideKeyboard()
        TransitionManager.beginDelayedTransition(rootView)
        nameLayout?.visibility = View.VISIBLE
        credentialsLayout?.visibility = View.GONE
        createButton?.visibility = View.GONE
        errorText?.visibility = View.INVISIBLE
    }

    override fun onStop() {
        super.onStop()
        hideKeyboard()
    }

    /**
     * The keyboard is only hidden when the input method is accepting text; focus then moves to the
     * root, which also makes the focus listener show the title again.
     */
    private fun hideKeyboard() {
        val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

        if (inputManager != null && inputManager.isAcceptingText) {
            inputManager.hideSoftInputFromWindow(rootView.windowToken, 0)
        }
        rootView.requestFocus()
    }

    /**
     * Shared by the credential fields: the title is hidden while a field has focus, and any focus
     * change clears the error.
     */
    private val focusListener = View.OnFocusChangeListener { _, hasFocus ->
        TransitionManager.beginDelayedTransition(rootView)
        screenTitleText?.visibility = if (hasFocus) View.GONE else View.VISIBLE
        errorText?.visibility = View.GONE
    }

    private fun displayErrorMessage(message: String) {
        errorText?.visibility = View.VISIBLE
        errorText?.text = message
    }

    private fun hideErrorMessage() {
        errorText?.visibility = View.INVISIBLE
    }

    /**
     * Checks run in a fixed order (connection, username, email, password, policy), and only the
     * first failure is shown; for example, a valid username with a bad email and a bad password
     * shows just the email error.
     */
    private fun createAccount() {
        hideKeyboard()
        if (!Helpers.hasInternetConnection(context)) {
            val msg = JalnerelApplication.getContext().get()!!.getString(R.string.noInternetAvailable)
            displayErrorMessage(msg)
            return
        }

        // Without a view there is nothing to read, so no request is made.
        if (emailText == null) return

        val email = emailText?.text.toString()
        val lastName = lastNameText?.text.toString()
        val password = passwordText?.text.toString()
        val firstName = firstNameText?.text.toString()
        val username = usernameText?.text.toString()
        // A missing checkbox counts as not agreed.
        val isPolicyChecked = checkBox?.isChecked ?: false

        hideErrorMessage()
        if (!Helpers.isValidUsername(username)) {
            val msg = getString(R.string.usernameRequirements)
            displayErrorMessage(msg)
        } else if (!Helpers.validEmail(email)) { //Check for valid email
            val msg = getString(R.string.errorEmail)
            displayErrorMessage(msg)
        } else if (!AuthUtils.validPassword(password)) {
            val msg = getString(R.string.errorPassword)
            displayErrorMessage(msg)
        } else if (!isPolicyChecked) {
            val msg = getString(R.string.errorAgreePolicy)
            displayErrorMessage(msg)
        } else {
            // The button is swapped for the spinner before the in-flight check, so a repeat submit
            // still shows progress but sends nothing.
            createButton?.visibility = View.INVISIBLE
            progressBar?.visibility = View.VISIBLE

            if (!accountBeingCreated) {
                accountBeingCreated = true
                val networking = getKoin().get<JalnerelNetworking>()
                networking.signUp(email, password, firstName, lastName, username, createAccountCallback)
            }
        }
    }

    /**
     * Retrofit callback for signUp; both branches reset accountBeingCreated and restore the button
     * through the fragment's views.
     */
    private val createAccountCallback = object : Callback<User> {

        // The app-wide current toast is cancelled before the new one is registered, so toasts do
        // not queue up; the parent then shows the cloud sync overlay or finishes the account flow.
        override fun success(u: User?, response: Response) {
            hideErrorMessage()

            val accountFrag = parentFragment as AccountFragment?

            JalnerelApplication.cancelToast()
            val toast = Toast.makeText(JalnerelApplication.getContext().get()!!, R.string.createdAccount, Toast.LENGTH_LONG)
            toast.show()
            JalnerelApplication.setCurrentToast(toast)

            // Without an AccountFragment parent, only the toast appears; the spinner state is left
            // as it is.
            if (accountFrag != null) {
                createButton?.visibility = View.VISIBLE
                progressBar?.visibility = View.INVISIBLE
                accountFrag.isNewAccount = true
                if (LoginActivity.cloudSyncAvailable) {
                    accountFrag.showCloudSyncOverlay()
                } else {
                    accountFrag.accountSuccessful()
                }
            }
            accountBeingCreated = false
        }

        // The button is restored and the guard cleared first, so the user can retry whatever
        // message follows.
        override fun failure(error: RetrofitError) {
            createButton?.visibility = View.VISIBLE
            progressBar?.visibility = View.INVISIBLE
            accountBeingCreated = false

            // NETWORK errors show the no-internet text, HTTP errors are inspected by status and
            // body, and every other kind falls through to the generic message.
            if (error.kind === RetrofitError.Kind.NETWORK) {
                val msg = JalnerelApplication.getContext().get()!!.getString(R.string.noInternetAvailable)
                displayErrorMessage(msg)
            } else if (error.kind === RetrofitError.Kind.HTTP) {
                if (error.response == null) {
                    val msg = JalnerelApplication.getContext().get()!!.getString(R.string.noNetworkError)
                    displayErrorMessage(msg)
                } else {
                    val response = error.response
                    // The body is read as raw bytes and decoded with the platform default charset;
                    // a missing body becomes "", so none of the contains checks below match.
                    val body = (response.body as TypedByteArray?)?.bytes?.let { String(it) } ?: ""
                    when (response.status) {
                        // A 409 body matching neither code shows no message, and errorText stays
                        // hidden from earlier.
                        409 -> if (body.contains("409001")) {
                            val msg = JalnerelApplication.getContext().get()!!.getString(R.string.accountUserAlreadyExists)
                            displayErrorMessage(msg)
                        } else if (body.contains("409002")) {
                            val msg = JalnerelApplication.getContext().get()!!.getString(R.string.usernameInvalidOrTaken)
                            displayErrorMessage(msg)
                        }
                        // Checks go in order, so a body containing both "User Validation Error"
                        // and "Password" shows the username message; a 422 body matching none of
                        // them gets the status formatted into the template, for example 422.
                        422 -> if (body.contains("User Validation Error")) {
                            val msg = JalnerelApplication.getContext().get()!!.getString(R.string.usernameInvalidOrTaken)
                            displayErrorMessage(msg)
                        } else if (body.contains("Password")) {
                            val msg = JalnerelApplication.getContext().get()!!.getString(R.string.errorPassword)
                            displayErrorMessage(msg)
                        } else if (body.contains("422003")) {
                            val msg = JalnerelApplication.getContext().get()!!.getString(R.string.usernameRequired)
                            displayErrorMessage(msg)
                        } else {
                            val template = JalnerelApplication.getContext().get()!!.getString(R.string.statusCodeNetworkError)
                            val msg = String.format(template, response.status)
                            displayErrorMessage(msg)
                        }
                        // A 500 shows the server-not-responding text whatever the body holds.
                        500 -> {
                            val msg = JalnerelApplication.getContext().get()!!.getString(R.string.serverNotResponding)
                            displayErrorMessage(msg)
                        }
                        else -> {
                            // Any other status is formatted into the template; for example, a 403
                            // puts 403 into the message.
                            val template = JalnerelApplication.getContext().get()!!.getString(R.string.statusCodeNetworkError)
                            val msg = String.format(template, response.status)
                            displayErrorMessage(msg)
                        }
                    }
                }
            } else {
                // Covers the remaining error kinds, such as conversion or unexpected errors.
                val msg = JalnerelApplication.getContext().get()!!.getString(R.string.genericNetworkError)
                displayErrorMessage(msg)
            }
        }
    }
}
