/*
 * Edits the signed-in user's account inside an onboarding host, with a profile mode that sends
 * email and name/username changes and a password mode that sends the old and new passwords. The
 * fragment shares OnboardingViewModel with its activity: it publishes the current page name there
 * and listens for back presses, which return password mode to profile mode. Button taps validate
 * the fields locally, show any error in one shared label, swap the buttons for a progress bar and
 * call JalnerelNetworking with one of three callbacks. Each callback first checks that the view
 * still exists, then maps Retrofit failure kinds and HTTP statuses to messages or, on success,
 * shows a toast and navigates.
 */
package me.jalnerel.jalnerel.fragments.login

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.textfield.TextInputEditText

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.PillButton
import me.jalnerel.jalnerel.customui.text.EmojiExcludeFilter
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.utilities.AuthUtils
import me.jalnerel.jalnerel.viewmodels.onboarding.OnboardingViewModel

import org.koin.android.ext.android.inject

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response
import retrofit.mime.TypedByteArray

class EditAccountFragment : ServiceBoundFragment() {

    companion object {
        private const val TAG = "EditAccountFragment"
        private const val ONBOARDING_ARG = "Onboarding"

        /**
         * Mode values are only compared for equality against currentMode; the update button's
         * handler and switchEditMode branch on them.
         */
        const val EDIT_PROFILE = 0
        const val EDIT_PASSWORD = 2

        /**
         * The flag goes into the arguments Bundle rather than a constructor, so the framework
         * restores it when it recreates the fragment; onCreate reads it back.
         */
        fun newInstance(isOnboarding: Boolean): EditAccountFragment {
            val args = Bundle().apply { putBoolean(ONBOARDING_ARG, isOnboarding) }
            return EditAccountFragment().apply { arguments = args }
        }
    }

    private val jalnerelNetworking by inject<JalnerelNetworking>()

    private lateinit var rootView: ViewGroup

    private var isOnboarding = false
    private var user: User? = null
    private lateinit var vm: OnboardingViewModel
    /**
     * Starts in profile mode. Only switchEditMode changes it, and the update button's handler
     * reads it to pick between updateProfile and resetPassword.
     */
    private var currentMode = EDIT_PROFILE

    override fun onAttach(context: Context) {
        // The ViewModel is scoped to the activity, so the host and other onboarding fragments see
        // the same currentPage and backButtonPress values.
        vm = ViewModelProvider(requireActivity()).get(OnboardingViewModel::class.java)
        vm.currentPage.value = "edit_account"
        // Clearing the flag before observing matters because LiveData delivers its latest value on
        // subscription, and a true left over from an earlier page would otherwise trigger a mode
        // switch at once.
        vm.backButtonPress.value = false
        vm.backButtonPress.observe(this, Observer {
            // A back press only acts in password mode. In profile mode it is ignored here and left
            // to the host.
            if (it == true && currentMode != EDIT_PROFILE) {
                switchEditMode(EDIT_PROFILE)
            }
        })
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument makes getBoolean return false, so the comparison yields false as
        // well.
        isOnboarding = arguments?.getBoolean(ONBOARDING_ARG) == true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with attachToRoot false, and the view is kept in rootView so that hideKeyboard
        // can use its window token and move focus onto it.
        return (inflater.inflate(R.layout.fragment_onboarding_edit_account, container, false) as ViewGroup).also {
            rootView = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.errorTextView).visibility = View.INVISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = true
        // The progress bar starts hidden and spinning without a set amount; showUpdatingUI later
        // reveals it while a request is in flight.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

        user = User.currentUser

        // With no current user this assumes the parent is an AccountFragment and asks it for the
        // login screen. The listener setup below still runs.
        if (user == null) {
            (parentFragment as AccountFragment).showLoginAccountScreen()
        } else {
            if (user?.userProfile != null) {
                requireView().findViewById<TextInputEditText>(R.id.emailText)?.setText(user?.email)
                requireView().findViewById<TextInputEditText>(R.id.firstNameText)?.setText(user?.userProfile?.getFirstName())
                requireView().findViewById<TextInputEditText>(R.id.lastNameText)?.setText(user?.userProfile?.getLastName())
                requireView().findViewById<TextInputEditText>(R.id.usernameText)?.setText(user?.userProfile?.getDisplayName())
            } else {
                JalnerelLog.d(TAG, "Setting blank info!")
                requireView().findViewById<TextInputEditText>(R.id.firstNameText)?.setText("")
                requireView().findViewById<TextInputEditText>(R.id.firstNameText)?.visibility = View.INVISIBLE
                requireView().findViewById<TextInputEditText>(R.id.lastNameText)?.setText("")
                requireView().findViewById<TextInputEditText>(R.id.lastNameText)?.visibility = View.INVISIBLE
            }
        }

        // A single button serves both modes, and currentMode decides at tap time which request it
        // validates and sends.
        requireView().findViewById<PillButton>(R.id.updateButton)?.setOnClickListener {
            when (currentMode) {
                EDIT_PROFILE -> updateProfile()
                EDIT_PASSWORD -> resetPassword()
            }
        }

        requireView().findViewById<PillButton>(R.id.resetPassword).setOnClickListener { switchEditMode(EDIT_PASSWORD) }

        // Both name fields reject emoji input through EmojiExcludeFilter; the username and email
        // fields get no filter here.
        requireView().findViewById<TextInputEditText>(R.id.firstNameText).apply {
            filters = arrayOf<InputFilter>(EmojiExcludeFilter())
        }
        requireView().findViewById<TextInputEditText>(R.id.lastNameText).apply {
            filters = arrayOf<InputFilter>(EmojiExcludeFilter())
        }
    }

    /**
     * Hiding the keyboard first keeps the error label from being covered by the soft keyboard.
     */
    private fun displayErrorMessage(message: String) {
        if (requireView().findViewById<TextView>(R.id.errorTextView) != null) {
            hideKeyboard()
            requireView().findViewById<TextView>(R.id.errorTextView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.errorTextView).text = message
        }
    }

    private fun hideErrorMessage() {
        if (requireView().findViewById<TextView>(R.id.errorTextView) != null) {
            requireView().findViewById<TextView>(R.id.errorTextView).visibility = View.INVISIBLE
        }
    }

    /**
     * Hiding both buttons while the progress bar shows keeps a second request from starting until
     * a callback calls showNotUpdatingUI.
     */
    private fun showUpdatingUI() {
        requireView().findViewById<PillButton>(R.id.updateButton).visibility = View.INVISIBLE
        requireView().findViewById<PillButton>(R.id.resetPassword).visibility = View.INVISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    private fun showNotUpdatingUI() {
        requireView().findViewById<PillButton>(R.id.resetPassword).visibility = View.VISIBLE
        requireView().findViewById<PillButton>(R.id.updateButton).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * Both requests can start from one tap. They write to the same error label, so whatever
     * updateAccount shows or hides runs after updateEmail's and is what stays visible.
     */
    private fun updateProfile() {
        updateEmail()
        updateAccount()
    }

    private fun updateAccount() {
        if (Helpers.hasInternetConnection(requireContext())) {
            // The username is checked untrimmed; the trimmed copy made below is what gets sent.
            val validUsername = requireView().findViewById<TextInputEditText>(R.id.usernameText)?.text?.toString() ?: ""

            if (Helpers.isValidUsername(validUsername)) {
                if (requireView().findViewById<TextInputEditText>(R.id.firstNameText) != null && requireView().findViewById<TextInputEditText>(R.id.lastNameText) != null) {
                    // The predicate trims every character at or below a space, control characters
                    // included. For example, "  Ann\t" becomes "Ann".
                    val trimmedFirstName = requireView().findViewById<TextInputEditText>(R.id.firstNameText)?.text?.toString()?.trim {
                        it <= ' '
                    } ?: ""

                    val trimmedLastName = requireView().findViewById<TextInputEditText>(R.id.lastNameText)?.text?.toString()?.trim {
                        it <= ' '
                    } ?: ""

                    val trimmedUsername = validUsername.trim {
                        it <= ' '
                    }

                    // An all-whitespace name trims to "" and lands in the nameIsEmptyMessage
                    // branch. If either name field is missing, nothing is shown at all.
                    if (trimmedFirstName.isNotEmpty() && trimmedLastName.isNotEmpty()) {
                        hideErrorMessage()
                        showUpdatingUI()

                        jalnerelNetworking.updateAccount(trimmedFirstName, trimmedLastName, trimmedUsername, accountUpdateCallback)
                    } else {
                        displayErrorMessage(getString(R.string.nameIsEmptyMessage))
                    }
                }
            } else {
                displayErrorMessage(getString(R.string.usernameRequirements))
            }
        } else {
            displayErrorMessage(getString(R.string.noInternetAvailable))
        }
    }

    private fun updateEmail() {
        if (Helpers.hasInternetConnection(requireContext())) {
            if (requireView().findViewById<TextInputEditText>(R.id.emailText) != null) {
                // The text is compared untrimmed, so surrounding spaces count as a change and are
                // passed to Helpers.validEmail as typed.
                val emailTrimmed = requireView().findViewById<TextInputEditText>(R.id.emailText).text.toString()
                if (emailTrimmed == user!!.email) {
                    // Email left unchanged
                    displayErrorMessage(getString(R.string.emailTaken))
                } else if (emailTrimmed.isBlank()) {
                    // Email was left blank
                    displayErrorMessage(getString(R.string.emptyEmail))
                } else if (Helpers.validEmail(emailTrimmed)) {
                    hideErrorMessage()
                    showUpdatingUI()

                    jalnerelNetworking.updateEmail(emailTrimmed, updateEmailCallback)
                } else {
                    displayErrorMessage(getString(R.string.invalidEmail))
                }
            } else {
                displayErrorMessage(getString(R.string.emptyEmail))
            }
        } else {
            displayErrorMessage(getString(R.string.noInternetAvailable))
        }
    }

    private fun resetPassword() {
        if (Helpers.hasInternetConnection(requireContext())) {
            // The Editable values are kept and only converted to String when compared or sent.
            val oldPassword = requireView().findViewById<TextInputEditText>(R.id.oldPasswordText)?.text
            val newPassword = requireView().findViewById<TextInputEditText>(R.id.newPasswordText)?.text
            val confirmPassword = requireView().findViewById<TextInputEditText>(R.id.confirmPasswordText)?.text

            // Any empty field stops the request before the other checks, which then run in order.
            // For example, new "abc" with confirm "abd" reports passwordsNotMatch even if "abc"
            // would also fail AuthUtils.validPassword.
            if (!oldPassword.isNullOrEmpty() && !newPassword.isNullOrEmpty() && !confirmPassword.isNullOrEmpty()) {
                when {
                    newPassword.toString() != confirmPassword.toString() -> displayErrorMessage(getString(R.string.passwordsNotMatch))
                    !AuthUtils.validPassword(newPassword.toString()) -> displayErrorMessage(getString(R.string.errorPassword))
                    oldPassword.toString() == newPassword.toString() -> displayErrorMessage(getString(R.string.duplicatePassword))
                    else -> {
                        hideErrorMessage()
                        showUpdatingUI()
                        jalnerelNetworking.resetPassword(oldPassword.toString(), newPassword.toString(), resetPasswordCallback)
                    }
                }
            } else {
                displayErrorMessage(getString(R.string.emptyPasswords))
            }
        } else {
            displayErrorMessage(getString(R.string.noInternetAvailable))
        }
    }

    /**
     * In password mode every call returns to profile mode whatever editMode is passed. In profile
     * mode only EDIT_PASSWORD changes anything.
     */
    private fun switchEditMode(editMode: Int) {
        if (currentMode != EDIT_PROFILE) {
            requireView().findViewById<Group>(R.id.editAccountGroup).visibility = View.VISIBLE
            requireView().findViewById<Group>(R.id.resetPasswordGroup).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.screenTitleText).setText(R.string.editAccount)
            requireView().findViewById<PillButton>(R.id.updateButton).setText(R.string.update)
            currentMode = EDIT_PROFILE
            hideErrorMessage()
            // The page name is published so the host can tell the detail page from the main edit
            // page.
            vm.currentPage.value = "edit_account"
        } else if (editMode == EDIT_PASSWORD) {
            requireView().findViewById<Group>(R.id.resetPasswordGroup).visibility = View.VISIBLE
            requireView().findViewById<Group>(R.id.editAccountGroup).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.screenTitleText).setText(R.string.resetPassword)
            requireView().findViewById<PillButton>(R.id.updateButton).setText(R.string.reset)
            currentMode = editMode
            // Unlike the profile branch, the error label is not cleared here, so a message from
            // profile mode stays visible.
            vm.currentPage.value = "edit_account_detail"
        }
    }

    private fun hideKeyboard() {
        // The keyboard is only dismissed when the input method is accepting text. Either way focus
        // moves to the root view, away from the text fields.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null) {
            if (imm.isAcceptingText) {
                imm.hideSoftInputFromWindow(rootView.windowToken, 0)
            }
        }
        rootView.requestFocus()
    }

    private val resetPasswordCallback = object : Callback<User> {
        override fun success(t: User?, response: Response) {
            // A response can arrive after onDestroyView; the null view check skips all UI work in
            // that case, because requireView would throw.
            if (view == null) return
            hideErrorMessage()
            // The parent is cast nullably, so the buttons are restored and the account screen
            // shown only when a parent AccountFragment exists. The toast and the analytics event
            // are sent either way.
            val accountFragment = (parentFragment as AccountFragment?)
            Toast.makeText(context, R.string.updatedPassword, Toast.LENGTH_LONG).show()

            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CLOUD_SYNC", "edit_account_password")

            if (accountFragment != null) {
                showNotUpdatingUI()
                accountFragment.showAccountScreen()
            }
        }

        override fun failure(error: RetrofitError?) {
            if (view == null) return
            showNotUpdatingUI()

            hideKeyboard()

            // The error is nullable here, so a null error matches neither kind and falls through
            // to the generic message.
            if (error?.kind === RetrofitError.Kind.NETWORK) {
                displayErrorMessage(getString(R.string.noInternetAvailable))
            } else if (error?.kind === RetrofitError.Kind.HTTP) {
                if (error!!.response == null) {
                    displayErrorMessage(getString(R.string.wifiConnectError))
                } else {
                    // 401, 403 and 422 get their own messages. Any other status is inserted into
                    // statusCodeNetworkError, for example 404 as the number 404.
                    when ((error.response).status) {
                        401 -> displayErrorMessage(getString(R.string.incorrectOldPassword))
                        403 -> displayErrorMessage(getString(R.string.externalAccountError))
                        422 -> displayErrorMessage(getString(R.string.invalidNewPassword))
                        else -> displayErrorMessage(String.format(getString(R.string.statusCodeNetworkError), error.response.status))
                    }
                }
            } else {
                displayErrorMessage(getString(R.string.genericNetworkError))
            }
        }
    }

    private val updateEmailCallback = object : Callback<Void> {
        override fun success(t: Void?, response: Response) {
            if (view == null) return
            // Success shows a toast and logs an event without leaving the screen, so a name update
            // started by the same tap can still finish there.
            Toast.makeText(context, R.string.updatedEmail, Toast.LENGTH_LONG).show()
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CLOUD_SYNC", "edit_account_email")
        }

        override fun failure(error: RetrofitError) {
            if (view == null) return
            showNotUpdatingUI()

            hideKeyboard()

            // Network failures carry no response, so there is no body to read
            val errorMessage = (error.response?.body as? TypedByteArray)?.let { String(it.bytes) } ?: ""

            // Kinds are checked in order: NETWORK, then HTTP with or without a response, and any
            // other kind gets the generic message.
            if (error.kind === RetrofitError.Kind.NETWORK) {
                displayErrorMessage(getString(R.string.noInternetAvailable))
            } else if (error.kind === RetrofitError.Kind.HTTP) {
                if (error.response == null) {
                    displayErrorMessage(getString(R.string.wifiConnectError))
                } else {
                    when ((error.response).status) {
                        // For 422 the raw body text is searched for these exact substrings, and
                        // the first one found decides the message. An empty or non-TypedByteArray
                        // body matches neither and shows accountUserAlreadyExists.
                        422 -> when {
                            errorMessage.contains("422002") -> displayErrorMessage(getString(R.string.invalidEmail))
                            errorMessage.contains("422011") -> displayErrorMessage(getString(R.string.emailTaken))
                            else -> displayErrorMessage(getString(R.string.accountUserAlreadyExists))
                        }
                        500 -> displayErrorMessage(getString(R.string.serverNotResponding))
                        else -> displayErrorMessage(String.format(getString(R.string.statusCodeNetworkError), error.response.status))
                    }
                }
            } else {
                displayErrorMessage(getString(R.string.genericNetworkError))
            }
        }
    }

    private val accountUpdateCallback = object : Callback<User> {
        override fun success(user: User?, response: Response) {
            if (view == null) return
            // Success finishes the whole hosting activity, not just this fragment, so any later UI
            // work here is skipped by the view check.
            Toast.makeText(context, R.string.updatedAccount, Toast.LENGTH_LONG).show()
            activity?.finish()
        }

        override fun failure(error: RetrofitError) {
            if (view == null) return
            showNotUpdatingUI()

            hideKeyboard()

            // Network failures are checked first; other failures without a response show the
            // generic message; the inner NETWORK and null-response branches only run when a
            // response exists.
            if (error.kind === RetrofitError.Kind.NETWORK) {
                displayErrorMessage(getString(R.string.noInternetAvailable))
            } else if (error.response == null) {
                displayErrorMessage(getString(R.string.genericNetworkError))
            } else {
                // The body is read as raw bytes only when it is a TypedByteArray; any other body
                // type gives an empty string, so no code substring can match.
                val errorMessage = (error.response.body as? TypedByteArray)?.let { String(it.bytes) } ?: ""

                if (error.kind === RetrofitError.Kind.NETWORK) {
                    displayErrorMessage(getString(R.string.noInternetAvailable))
                } else if (error.kind === RetrofitError.Kind.HTTP) {
                    if (error.response == null) {
                        displayErrorMessage(getString(R.string.wifiConnectError))
                    } else {
                        when ((error.response).status) {
                            // 409 maps straight to usernameInvalidOrTaken. A 422 shows
                            // usernameRequired only when the body contains that exact substring.
                            409 -> displayErrorMessage(getString(R.string.usernameInvalidOrTaken))
                            422 -> if (errorMessage.contains("422003")) {
                                displayErrorMessage(getString(R.string.usernameRequired))
                            } else {
                                displayErrorMessage(getString(R.string.accountUserAlreadyExists))
                            }
                            500 -> displayErrorMessage(getString(R.string.serverNotResponding))
                            else -> displayErrorMessage(String.format(getString(R.string.statusCodeNetworkError), error.response.status))
                        }
                    }
                } else {
                    displayErrorMessage(getString(R.string.genericNetworkError))
                }
            }
        }
    }

}
