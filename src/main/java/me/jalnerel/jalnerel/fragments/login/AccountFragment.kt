/*
 * Hosts the account screens in one container, swapping child fragments for the triage, login,
 * create, forgot-password, edit and show-account screens. onCreateView picks the first screen from
 * whether User.currentUser is set, and the public show methods then move between screens. Screens
 * reached from a choice are pushed on the child back stack, while showAccountScreen empties that
 * stack first so Back cannot return to a finished form. currentPage holds a label for the screen
 * last shown. Cloud sync runs in separate activities, and a finish result of CLOUD_SYNC_FINISHED
 * brings the account screen back.
 */
package me.jalnerel.jalnerel.fragments.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.CloudSyncActivity
import me.jalnerel.jalnerel.activities.CloudSyncOverlayActivity
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2
import me.jalnerel.jalnerel.viewmodels.onboarding.OnboardingViewModel

class AccountFragment : ServiceBoundFragment() {
    private var rootView: ViewGroup? = null
    private var user: User? = null
    private var isOnboarding: Boolean = false
    var isNewAccount = false
    private lateinit var cloudDialog: AlertDialog
    /**
     * Label of the screen last shown; set by every show method except showEditAccountScreen, and
     * also written by child fragments such as ForgotFragment when Back is pressed.
     */
    var currentPage: String = "assign_accessory"

    companion object {
        private val TAG = "AccountFragment"
        private const val TRIAGE_TAG: String = "accountTriageTag"
        private const val LOGIN_TAG: String = "loginAccountTag"
        private const val CREATE_TAG: String = "createAccountTag"
        private const val FORGOT_PASSWORD_TAG: String = "forgotPasswordTag"
        const val SHOW_ACCOUNT_TAG: String = "showAccountTag"
        const val EDIT_ACCOUNT_TAG: String = "editAccountTag"
        const val CLOUD_SYNC_TAG: String = "cloudSyncTag"
        /**
         * Used both as the request code for the overlay activity and as the result code that
         * onActivityResult waits for.
         */
        const val CLOUD_SYNC_FINISHED: Int = 77

        @JvmStatic
        fun newInstance(isOnboarding: Boolean) = AccountFragment().apply {
            arguments = Bundle().apply { putBoolean("Onboarding", isOnboarding) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isOnboarding = arguments?.getBoolean("Onboarding", false) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val viewRoot = inflater.inflate(R.layout.fragment_onboarding_account, container, false) as ViewGroup
        rootView = viewRoot

        user = User.currentUser
        // A signed-in user goes straight to the account details; otherwise the triage screen lets
        // them choose between logging in and creating an account.
        if (user != null) {
            showAccountScreen()
        } else {
            showAccountTriageScreen()
        }

        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is checked, so any activity started from here that finishes with 77
        // reloads the account screen and asks HomeSyncV2 to sync the home.
        if (resultCode == CLOUD_SYNC_FINISHED) {
            showAccountScreen()
            HomeSyncV2.getInstance(context).setShouldSyncHome(true)
        }
    }

    fun showAccountTriageScreen() {
        currentPage = "choose_login_option"
        childFragmentManager.beginTransaction()
                .run {
                    // The triage screen is the root and is not added to the back stack, so Back
                    // from it does not stay inside this container.
                    replace(R.id.onboardingAccountContainer,
                            OnboardingAccountTriageFragment.newInstance(isOnboarding), TRIAGE_TAG)
                    commit()
                }
    }

    fun showCreateAccountScreen() {
        currentPage = "create_account_enter_name"
        childFragmentManager.beginTransaction()
                .run {
                    replace(R.id.onboardingAccountContainer,
                            CreateAccountFragment.newInstance(isOnboarding), CREATE_TAG)
                    // Pushed so Back returns to the screen that opened it.
                    addToBackStack(CREATE_TAG)
                    commit()
                }
    }

    fun showLoginAccountScreen() {
        currentPage = "login_page"
        childFragmentManager.beginTransaction()
                .run {
                    replace(R.id.onboardingAccountContainer,
                            LoginFragment.newInstance(isOnboarding), LOGIN_TAG)
                    addToBackStack(LOGIN_TAG)
                    commit()
                }
    }

    fun showEditAccountScreen() {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CLOUD_SYNC", "edit_account_info")
        childFragmentManager.beginTransaction()
                .run {
                    replace(R.id.onboardingAccountContainer,
                            EditAccountFragment.newInstance(isOnboarding), EDIT_ACCOUNT_TAG)
                    addToBackStack(EDIT_ACCOUNT_TAG)
                    commit()
                }
    }

    fun showForgotPasswordScreen() {
        currentPage = "forgot_password_page"
        childFragmentManager.beginTransaction()
                .run {
                    replace(R.id.onboardingAccountContainer,
                            ForgotFragment.newInstance(isOnboarding), FORGOT_PASSWORD_TAG)
                    addToBackStack(FORGOT_PASSWORD_TAG)
                    commit()
                }
    }

    fun showAccountScreen() {
        // remove all fragments from stack when returning to account
        val fm = childFragmentManager
        // The range end is read once, so with two entries stacked (create, then login) exactly two
        // pops are queued; they run before the replace committed below because the manager runs
        // queued actions in order.
        for (i in 0 until fm.backStackEntryCount) {
            fm.popBackStack()
        }

        currentPage = "cloud_account"
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CLOUD_SYNC", "account_info")
        childFragmentManager.beginTransaction()
                .run {
                    // Not pushed, so once the stack is cleared this screen is the root.
                    replace(R.id.onboardingAccountContainer,
                            ShowAccountFragment.newInstance(isOnboarding), SHOW_ACCOUNT_TAG)
                    commit()
                }
    }

    fun showCloudSyncOverlay() {
        val intent = Intent(activity, CloudSyncOverlayActivity::class.java)
        // The result comes back through onActivityResult, which matches on CLOUD_SYNC_FINISHED.
        startActivityForResult(intent, CLOUD_SYNC_FINISHED)
    }

    fun showCloudSyncScreen() {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("CLOUD_SYNC", "show_summary")
        startActivity(Intent(activity, CloudSyncActivity::class.java))
    }

    fun accountSuccessful() {
        showAccountScreen()
        var v = activity
        if (v != null) {
            // Scoped to the activity, so this OnboardingViewModel is the same instance other
            // fragments of that activity get; setting nextButtonPress signals an advance to
            // whoever observes it.
            val vm = ViewModelProvider(v).get(OnboardingViewModel::class.java)
            vm.nextButtonPress.value = true
        }

        // rootView must already be set by onCreateView or the !! throws; the keyboard is hidden
        // only when some view in the activity holds focus.
        val imm = rootView!!.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (activity?.currentFocus != null) {
            imm.hideSoftInputFromWindow(activity?.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun onDetach() {
        // cloudDialog may never have been assigned, so isInitialized is checked before touching
        // it, and a showing dialog is dismissed so it does not outlive the host.
        if (this::cloudDialog.isInitialized) {
            if (cloudDialog.isShowing) {
                cloudDialog.dismiss()
            }
        }
        super.onDetach()
    }
}
