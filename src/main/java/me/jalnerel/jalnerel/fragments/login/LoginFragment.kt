package me.jalnerel.jalnerel.fragments.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.transition.TransitionManager

import com.facebook.CallbackManager

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.onboarding.LoginActivity
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.utilities.AuthUtils
import me.jalnerel.jalnerel.viewmodels.onboarding.OnboardingViewModel

import org.koin.android.ext.android.getKoin

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * The main fragment class of the login process that collects login information from the user.
 *
 * login, loginCallback:  This is where we tell the JalnerelNetworking object to call the
 * server with the username and password.  The JalnerelNetworking object calls either the
 * loginCallback's success() or failure() function, providing the server's reply.  In success(),
 * we show the "loggedIn" toast and call showCloudSyncOverlay() (if cloud sync is available) or
 * accountSuccessful() in its parent fragment object (AccountFragment).  When failure() is
 * called, we use the kind of error and the response code from the server to display the
 * proper error message to the user.
 */
class LoginFragment : ServiceBoundFragment() {

    companion object {
        private const val TAG: String = "LoginFragment"
        fun newInstance(isOnboarding: Boolean): LoginFragment {
            val frag = LoginFragment()
            val args = Bundle()
            // Stored under "Onboarding", the same key onCreate() reads.
            args.run { putBoolean("Onboarding", isOnboarding) }
            frag.arguments = args
            return frag
        }
    }

    /**
     * A reference to the root layout of this fragment.
     */
    private lateinit var rootView: ViewGroup

    private var emailText: EditText? = null
    private var passwordText: EditText? = null
    private var loginButton: Button? = null
    private var errorText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var jalnerelLogo: ImageView? = null
    private var isOnboarding: Boolean = false

    private lateinit var callbackManager: CallbackManager

    private var imm: InputMethodManager? = null

    private lateinit var vm: OnboardingViewModel

    /**
     * onAttach
     *
     * @param context The context
     *
     * Get [vm], set [vm.backButtonPress] to default value of false,
     * create backButtonListener and assign to [vm.backButtonPress], call super.onAttach()
     */
    override fun onAttach(context: Context) {
        // The ViewModel is scoped to the host activity, so this fragment shares one
        // OnboardingViewModel instance with the activity and any other fragment that gets it from
        // that activity.
        vm = activity!!.run {
            ViewModelProvider(this).get(OnboardingViewModel::class.java)
        }

        // Reset to false before observing so a true value left over from an earlier back press
        // does not trigger navigation as soon as the observer is registered.
        vm.backButtonPress.value = false

        val backButtonListener = object : Observer<Boolean> {
            override fun onChanged(back: Boolean?) {
                // only react to back presses while the login page is showing
                if (vm.currentPage.value != "login_page")
                    return
                if (back == true) {
                    (parentFragment as AccountFragment?)?.currentPage = "choose_login_option"
                }
            }
        }
        // The observer is bound to this fragment's lifecycle and is removed when the fragment is
        // destroyed.
        vm.backButtonPress.observe(this, backButtonListener)
        super.onAttach(context)
    }

    /**
     * Mark the login page as the current page so back presses are handled here.
     */
    override fun onResume() {
        // The back press listener only acts while currentPage is "login_page", so this page has to
        // be marked current each time it resumes.
        vm.currentPage.value = "login_page"
        super.onResume()
    }

    /**
     * Reads the onboarding flag from the arguments and sets up the Facebook
     * callback manager and the input method manager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to false when no arguments or no "Onboarding" entry were supplied.
        isOnboarding = arguments?.getBoolean("Onboarding", false) ?: false
        callbackManager = CallbackManager.Factory.create()
        imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /**
     * Create a reference to the root view of this fragment.
     * Here we assign all of the "ids" for this layout, hide the error message,
     * hide the progress bar, set the progress bar to indeterminate, add the focus
     * listeners to the typing fields, use the white logo in night mode, and assign
     * the login and forgot password actions.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_onboarding_login, container, false) as ViewGroup
        emailText = rootView.findViewById(R.id.emailText) as EditText
        passwordText = rootView.findViewById(R.id.passwordText) as EditText
        jalnerelLogo = rootView.findViewById(R.id.jalnerelLogo) as ImageView
        loginButton = rootView.findViewById(R.id.loginButton) as Button
        errorText = rootView.findViewById(R.id.errorMessage) as TextView
        val forgotPasswordLabel = rootView.findViewById(R.id.forgotPasswordLabel) as TextView

        progressBar = rootView.findViewById(R.id.signUpProgressBar) as ProgressBar
        // INVISIBLE keeps the space reserved, so showing the message later does not shift the
        // layout.
        errorText?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE
        progressBar?.isIndeterminate = true
        // Both fields share one listener, which hides the logo while a field has focus.
        emailText?.onFocusChangeListener = focusListener
        passwordText?.onFocusChangeListener = focusListener

        activity?.let {
            if (Helpers.isNightMode(it))
                jalnerelLogo?.setImageResource(R.drawable.jalnerel_logo_white)
        }

        passwordText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        login()
                    }
                }
                // Returns true for every editor action, not just Done, so the action is always
                // consumed here and only Done starts a login.
                return true
            }
        })

        loginButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                login()
            }
        })

        forgotPasswordLabel.setOnClickListener {
            val accountFragment = (parentFragment as AccountFragment?)
            accountFragment?.showForgotPasswordScreen()
        }


        return rootView
    }

    /**
     * This calls the hideKeyboard() method to ensure we wipe away the keyboard.
     */
    override fun onStop() {
        hideKeyboard()
        super.onStop()
    }

    /**
     * This passes the requestCode, resultCode, and data object on to the
     * Facebook callback manager to process.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the result to the Facebook callback manager after the default handling.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * displayErrorMessage
     * @param message The message
     *
     * We make the error (TextView) viewable and set to the message text
     */

    private fun displayErrorMessage(message: String) {
        errorText?.run {
            visibility = View.VISIBLE
            text = message
        }
        // login() disables the button on entry, so every error path re-enables it here, letting
        // the user retry.
        loginButton?.run {
            isEnabled = true
        }
    }

    /**
     * Hides the error message (TextField)
     * that tells the user something happened in the system
     */

    private fun hideErrorMessage() {
        errorText?.visibility = View.INVISIBLE
    }

    /**
     * Shows the button that allows the user
     * to send a login request to the server
     */

    private fun showNotInProgress() {
        loginButton?.visibility = View.VISIBLE
        progressBar?.visibility = View.INVISIBLE
    }

    /**
     * Hides the login button and shows the progress bar
     * while the login request is running
     */

    private fun showInProgress() {
        loginButton?.visibility = View.INVISIBLE
        progressBar?.visibility = View.VISIBLE
    }

    /**
     * This function starts the login process with a user entered username and password.  It
     * first checks for an internet connection and then it extracts the user entered username and
     * password and ensures that they are valid.  If they are valid, the function calls the
     * logIn() function in JalnerelNetworking, passing it the username, password, and Callback
     * object. The Callback object is "loginCallback" that is declared below.
     */
    private fun login() {
        // Disabled first so repeated taps or Done presses cannot send a second request.
        // displayErrorMessage() or a successful login enables it again.
        loginButton?.isEnabled = false
        hideKeyboard()
        if (!Helpers.hasInternetConnection(context)) {
            val errMsg = getString(R.string.noInternetAvailable)
            displayErrorMessage(errMsg)
            return
        }
        // Perform Validation
        val username = emailText?.text?.toString() ?: ""
        val password = passwordText?.text?.toString() ?: ""

        // Clears any message from an earlier attempt before validating again.
        hideErrorMessage()

        // The email is checked before the password, so only the first invalid field is reported.
        if (!Helpers.validEmail(username)) {
            val errMsg = getString(R.string.errorEmail)
            displayErrorMessage(errMsg)
        } else if (!AuthUtils.validPassword(password)) {
            val errMsg = getString(R.string.errorLogin)
            displayErrorMessage(errMsg)
        } else {
            showInProgress()
            // The networking client is fetched from Koin each time a login is sent.
            val netClient: JalnerelNetworking = getKoin().run {
                get<JalnerelNetworking>()
            }
            // The result arrives later through loginCallback, which restores the button and
            // progress bar.
            netClient.logIn(username, password, loginCallback)
        }
    }


    /**
     * Tell the user they are logged in, then call the parent fragment's (AccountFragment)
     * showCloudSyncOverlay() if cloud sync is available, or accountSuccessful() otherwise.
     */
    private val loginCallback = object : Callback<User> {
        override fun success(user: User?, response: Response) {
            if (!this@LoginFragment.isAdded) return
            this@LoginFragment.hideErrorMessage()
            val accountCreationFragment: AccountFragment? = getParentFragment() as AccountFragment?
            Toast.makeText(context, R.string.loggedIn, Toast.LENGTH_LONG).show()
            // Re-enabled here because displayErrorMessage() is not called on success.
            loginButton?.isEnabled = true
            if (accountCreationFragment != null) {
                if (LoginActivity.cloudSyncAvailable)
                    accountCreationFragment.showCloudSyncOverlay()
                else
                    accountCreationFragment.accountSuccessful()
                showNotInProgress()
            }
        }

        /**
         * If there was an error, we restore the login button and use the kind of error and
         * the status code provided to display a message to the user.
         */
        override fun failure(error: RetrofitError) {
            if (!this@LoginFragment.isAdded) return
            // Shows the login button again before any message is chosen, so every failure branch
            // leaves the button visible.
            this@LoginFragment.showNotInProgress()

            // NETWORK errors mean the request did not get a reply, and they reuse the no-internet
            // message.
            if (error.kind == RetrofitError.Kind.NETWORK) {
                displayErrorMessage(getString(R.string.noInternetAvailable))
                return
            }

            if (error.kind == RetrofitError.Kind.HTTP) {

                // An HTTP error with no response falls back to the generic no-network message.
                if (error.response == null) {
                    val errString = getString(R.string.noNetworkError)
                    this@LoginFragment.displayErrorMessage(errString)
                } else {
                    // Known status codes get their own messages. Any other code is put into the
                    // statusCodeNetworkError format string; for example, a 404 reply passes 404 to
                    // that string.
                    when (error.response.status) {
                        403 -> displayErrorMessage(getString(R.string.errorLoginForbidden))
                        500 -> displayErrorMessage(getString(R.string.serverNotResponding))
                        401 -> displayErrorMessage(getString(R.string.errorLogin))
                        else -> displayErrorMessage(String.format(getString(R.string.statusCodeNetworkError), error.response.status))
                    }
                }
            } else {
                // Any other error kind gets the generic message.
                val errString = getString(R.string.genericNetworkError)
                this@LoginFragment.displayErrorMessage(errString)
            }
        }
    }

    /**
     * If the keyboard is up, hide it.  Ask the system to remove the
     * focus from this activity's UI widgets.
     */
    private fun hideKeyboard() {
        // The input method manager is looked up again on each call rather than taken from the imm
        // field.
        val imm: InputMethodManager? = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null && imm.isAcceptingText) {
            // Hides the keyboard for the window holding this fragment's root view, with no extra
            // flags.
            imm.hideSoftInputFromWindow(rootView.windowToken, 0)
        }
        // Asks for focus to move to the root view, so a text field losing focus can bring the logo
        // back through focusListener.
        rootView.requestFocus()
    }


    private val focusListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            jalnerelLogo?.run {
                // Animates the layout change. GONE frees the logo's space, so the fields can move
                // up while typing.
                TransitionManager.beginDelayedTransition(this@LoginFragment.rootView)
                visibility = if (hasFocus) View.GONE else View.VISIBLE
            }
        }
    }

}
