/*
 * Shows the signed-in user's email and display name, and wires buttons that log out, open the
 * cloud sync and edit screens through the parent AccountFragment, and connect or disconnect eero
 * networks. The eeroConnected flag is set by the checkEeroOnCloud coroutine and by setEeroButton,
 * and the connect button's click handler reads it to choose between the login dialog and a
 * disconnect. While resumed, the fragment is the HomeSyncV2 listener, so every sync callback
 * re-runs setSyncing to start or clear the spinning sync icon, and onPause unregisters it. The
 * onboarding argument hides the account actions and marks the shared OnboardingViewModel's next
 * button as pressed.
 */
package me.jalnerel.jalnerel.fragments.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.EeroLoginActivity
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.ThreadNetworkDAO
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2
import me.jalnerel.jalnerel.repository.EeroNetworkRepository
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.viewmodels.onboarding.OnboardingViewModel
import org.koin.android.ext.android.inject

/**
 * Implements HomeSyncV2Listener so onResume can register this fragment, and onPause clears it, to
 * receive sync progress.
 */
class ShowAccountFragment : ServiceBoundFragment(), HomeSyncV2.HomeSyncV2Listener {
    // Views
    private lateinit var rootView: ViewGroup

    /**
     * Views stay null until onViewCreated looks them up, so later code reaches them through safe
     * calls.
     */
    private var emailText: TextView? = null
    private var usernameText: TextView? = null
    private var logoutButton: RelativeLayout? = null
    private var cloudSyncButton: RelativeLayout? = null
    private var editAccountButton: RelativeLayout? = null
    private var eeroConnectButton: MaterialButton? = null
    private var lastUpdatedTextView: TextView? = null
    private var syncIssueCountTextView: TextView? = null
    private var syncImageView: ImageView? = null

    // Variables
    private var isOnboarding: Boolean = false
    /**
     * Guards startAnimation so the many sync callbacks do not restart the rotation each time;
     * setSyncing resets it when the animation is cleared.
     */
    private var isAnimatingSyncImageView = false
    /**
     * Built once on first use and reused for every sync; the pivot is Helpers.dpToPx(35) on both
     * axes, measured from the view's top-left corner.
     */
    private val rotateAnimation: RotateAnimation by lazy {
        val animation = RotateAnimation(0f, 360f, Helpers.dpToPx(35).toFloat(), Helpers.dpToPx(35)
            .toFloat()).apply {
            // Configure the animation on the next loading spinner
            duration = 500
            // With a 500 ms duration, linear speed and infinite restarts, the icon turns once
            // every half second at constant speed until clearAnimation is called.
            interpolator = LinearInterpolator()
            repeatCount = Animation.INFINITE
            repeatMode = Animation.RESTART
        }
        animation
    }
    /**
     * Scoped to the host activity, so other fragments of the same activity see the same
     * currentPage and nextButtonPress values.
     */
    private val onboardingViewModel by activityViewModels<OnboardingViewModel>()
    /**
     * Written by setEeroButton and by the checkEeroOnCloud coroutine, and read by the connect
     * button to pick connect or disconnect.
     */
    var eeroConnected = false

    private val eeroNetworkManager: EeroNetworkRepository by inject()

    companion object {
        private const val TAG = "OnboardShowAccountFrag"
        // The flag is stored under the "Onboarding" key, which onCreate reads back.
        fun newInstance(isOnboarding: Boolean) : ShowAccountFragment =
            ShowAccountFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("Onboarding", isOnboarding)
                }
            }
    }

    /* ----------------- View creation lifecycle ---------------- */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Comparing with true turns missing arguments into false.
        isOnboarding = arguments?.getBoolean("Onboarding", false) == true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // ViewModelProvider on the activity returns the same activity-scoped instance as
        // onboardingViewModel; onResume sets the page again when the user returns.
        activity?.let {
            val onboardingViewModel = ViewModelProvider(it).get(OnboardingViewModel::class.java)
            onboardingViewModel.currentPage.value = "cloud_account"
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // rootView is lateinit and must be assigned here, because onViewCreated reads it before
        // anything else.
        rootView = inflater.inflate(R.layout.fragment_onboarding_show_account, container, false) as ViewGroup
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All view lookups and listeners are skipped if the fragment has no context at this point.
        context?.let { context ->
            emailText = rootView.findViewById(R.id.userEmail)
            usernameText = rootView.findViewById(R.id.userName)
            syncIssueCountTextView = rootView.findViewById(R.id.syncIssueCountTextView)
            logoutButton = rootView.findViewById(R.id.logoutButton)
            cloudSyncButton = rootView.findViewById(R.id.cloudSyncButton)
            editAccountButton = rootView.findViewById(R.id.editAccountButton)
            syncImageView = rootView.findViewById(R.id.syncImageView)
            lastUpdatedTextView = rootView.findViewById(R.id.cloudSyncLastUpdated)
            eeroConnectButton = rootView.findViewById(R.id.eeroConnectButton)

            SharedPreferenceHelpers.getCurrentUserId(context)
            val currentUser = User.currentUser
            // The cast requires the parent to be an AccountFragment or absent; with no parent the
            // safe call does nothing and the listeners below are still wired.
            if (currentUser == null) {
                // There was no user to show in the view
                (parentFragment as AccountFragment?)?.showAccountTriageScreen()
            } else {
                emailText?.text = currentUser.email

                // Update UI
                if (currentUser.userProfile != null) {
                    // Without a profile, usernameText keeps whatever text the layout gives it.
                    usernameText?.text = currentUser.userProfile?.getDisplayName()
                }
            }

            // On logout remove the user.
            logoutButton?.setOnClickListener {
                // Remove user from shared preferences
                SharedPreferenceHelpers.removeCurrentUserId(it.context)
                SharedPreferenceHelpers.clearProvisionedDevices(it.context)
                SharedPreferenceHelpers.putIsFirstTimeSendingData(it.context)

                // The user captured at view creation is removed after the stored id and device
                // preferences are cleared; then HomeSyncV2 is cleaned up and the parent sets
                // RESULT_OK on its activity before showing the triage screen.
                User.deleteUserFromCopy(currentUser)

                HomeSyncV2.getInstance(context).cleanUpOnLogout()

                (parentFragment as AccountFragment?)?.let { accountFragment ->
                    accountFragment.activity?.setResult(Activity.RESULT_OK)
                    // Show triage screen.
                    accountFragment.showAccountTriageScreen()
                }

                // Only resets the button and local thread networks; disconnectEero is not called
                // on this path.
                setEeroButton(false)
                ThreadNetworkDAO.deleteEeroThreadNetworks()
            }

            // Navigation for cloud sync and edit is delegated to the parent fragment.
            cloudSyncButton?.setOnClickListener {
                (parentFragment as AccountFragment?)?.showCloudSyncScreen()
            }

            // on edit:
            editAccountButton?.setOnClickListener {
                (parentFragment as AccountFragment?)?.showEditAccountScreen()
            }

            viewLifecycleOwner.lifecycleScope.launch {
                // Connected when the cloud holds eero networks (an empty list means none). The job runs
                // in the view's lifecycle scope, so it is cancelled when the view is destroyed.
                eeroConnected = !eeroNetworkManager.checkEeroOnCloud().isNullOrEmpty()
                // lifecycleScope runs on the main dispatcher by default, so the button can be
                // updated here directly.
                setEeroButton(eeroConnected)
            }

            eeroConnectButton?.setOnClickListener {
                // Do we need to first check if one exists? Or trust that our checkEeroOnCloud just works?
                if (!eeroConnected) {
                    // Not connected: the dialog asks permission, and Allow fetches the login URL
                    // and opens EeroLoginActivity with request code 100, which onActivityResult
                    // handles.
                    val eeroAlert = AlertDialog.Builder(context, R.style.DialogTheme)
                        .setTitle(getString(R.string.join_eero_alert_title))
                        .setMessage(getString(R.string.join_eero_alert_description))
                        .setPositiveButton(getString(R.string.allow)) { _, _ ->
                            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                                // If no user was found at view creation, Allow does nothing.
                                currentUser?.let {
                                    val eeroUrl = eeroNetworkManager.getEeroUrl()
                                    val intent = Intent(context, EeroLoginActivity::class.java)
                                    intent.putExtra("EERO_LOGIN_URL", eeroUrl)
                                    startActivityForResult(intent, 100)
                                }
                            }
                        }.setNegativeButton(getString(R.string.cancel), null).create()
                    // Clearing FLAG_DIM_BEHIND keeps the screen behind the dialog undimmed.
                    eeroAlert?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    eeroAlert?.show()
                } else {
                    // Connected: disconnectEero runs on the IO dispatcher, and its Boolean result
                    // picks between resetting the button and showing an error toast.
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        val success = eeroNetworkManager.disconnectEero()
                        // Views may only be touched on the main thread
                        withContext(Dispatchers.Main) {
                            if (success) {
                                setEeroButton(false)
                                ThreadNetworkDAO.deleteEeroThreadNetworks()
                            } else {
                                Helpers.showErrorToast(R.string.failedDisconnectEero)
                            }
                        }
                    }
                }
            }

            // During onboarding the account actions layout is hidden and the shared view model is
            // told the next button was pressed.
            if (isOnboarding) {
                (rootView.findViewById<ViewGroup>(R.id.accountActionsLayout)).visibility = View.GONE
                onboardingViewModel.nextButtonPress.value = true
            }

            // Starts a manual sync; the icon is disabled while the sync runs, through
            // onSyncHomesStart and onResume, and re-enabled in syncFinished.
            syncImageView?.setOnClickListener {
                val homeSync = HomeSyncV2.getInstance(context)
                homeSync.tryToAutoSync(true)
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 100 matches the request code used to launch EeroLoginActivity; the cloud is checked
        // again rather than trusting resultCode.
        if (requestCode == 100) {
            viewLifecycleOwner.lifecycleScope.launch {
                val res = eeroNetworkManager.checkEeroOnCloud()
                // Only switches the button to connected; an empty or null result leaves the
                // current state unchanged.
                if (!res.isNullOrEmpty()) {
                    setEeroButton(true)
                }
            }
        }
    }

    private fun setEeroButton(connected: Boolean) {
        // When the fragment is detached nothing runs, so neither the button nor eeroConnected
        // changes.
        context?.let { context ->
            if (connected) {
                JalnerelLog.d(TAG, "Eero is connected")
                eeroConnectButton?.text = getString(R.string.disconnect)
                eeroConnectButton?.setTextColor(ContextCompat.getColor(context, R.color.deleteButtonRed))
                eeroConnectButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.backgroundColor))
                eeroConnected = true
            } else if (!connected) {
                JalnerelLog.d(TAG, "Eero is not connected")
                eeroConnectButton?.text = getString(R.string.connect)
                eeroConnectButton?.setTextColor(ContextCompat.getColor(context, R.color.textColor))
                eeroConnectButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.jalnerelGreen))
                eeroConnected = false
            }
        }
    }

    override fun onResume() {
        super.onResume()

        onboardingViewModel.currentPage.value = "cloud_account"

        val syncIssues = AccessoryRealmFinder.numUnpairedDevices()
        // The badge is hidden for zero or negative counts; for example, 3 unpaired devices shows
        // the badge with the text "3".
        if (syncIssues <= 0) {
            syncIssueCountTextView?.visibility = View.GONE
        } else {
            syncIssueCountTextView?.visibility = View.VISIBLE
            syncIssueCountTextView?.text = syncIssues.toString()
        }

        updateLastCloudSyncTime()

        val homeSync = HomeSyncV2.getInstance(context)
        // Registered here and cleared in onPause, so sync callbacks arrive only while the fragment
        // is resumed.
        homeSync.setListener(this)

        // Catches a sync that started while the fragment was paused, starting the spinner and
        // disabling the icon so a second sync cannot be started.
        setSyncing()
        syncImageView?.isEnabled = !homeSync.isSyncing
    }

    override fun onPause() {
        super.onPause()

        // Clearing the listener stops callbacks from updating views after the fragment leaves the
        // foreground.
        val homeSync = HomeSyncV2.getInstance(context)
        homeSync.setListener(null)
    }

    /**
     * Spinner state follows homeSync.isSyncing; because every listener callback calls this, the
     * icon spins from the first start event until the sync reports it is no longer syncing.
     */
    private fun setSyncing() {
        val homeSync = HomeSyncV2.getInstance(context)

        if (homeSync.isSyncing) {
            // There is an ongoing sync so add the animation

            if (!isAnimatingSyncImageView) {
                // Don't always toggle the animator
                isAnimatingSyncImageView = true
                syncImageView?.startAnimation(rotateAnimation)
            }
        } else {
            // There isn't an ongoing sync so stop the animation

            syncImageView?.also {
                // clearAnimation is the only thing that ends the infinite rotation.
                it.clearAnimation()
            }
            isAnimatingSyncImageView = false
        }
    }

    /**
     * Called when syncing homes starts. HomeSyncV2Listener function.
     */
    override fun onSyncHomesStart() {
        // Change the UI state.
        syncImageView?.isEnabled = false
        // The icon is disabled first so the user cannot start another sync while this one runs.
        setSyncing()
    }

    /**
     * Completed syncing homes. HomeSyncV2Listener function.
     */
    override fun onSyncHomesFinish(isSuccess: Boolean) {
        setSyncing()
    }

    /**
     * Starts syncing room. HomeSyncV2Listener function.
     */
    override fun onSyncRoomsStart() {
        setSyncing()
    }

    /**
     * Completes syncing rooms. HomeSyncV2Listener function.
     */
    override fun onSyncRoomsFinish(isSuccess: Boolean) {
        setSyncing()
    }

    /**
     * Starts syncing accessories. HomeSyncV2Listener function.
     */
    override fun onSyncAccessoriesStart() {
        setSyncing()
    }

    /**
     * Completes syncing accessories. HomeSyncV2Listener function.
     */
    override fun onSyncAccessoriesFinish(isSuccess: Boolean) {
        setSyncing()
    }

    /**
     * Starts syncing action sets. HomeSyncV2Listener function.
     */
    override fun onSyncActionSetsStart() {
        setSyncing()
    }

    /**
     * Completes syncing action sets. HomeSyncV2Listener function.
     */
    override fun onSyncActionSetsFinish(isSuccess: Boolean) {
        setSyncing()
    }

    /**
     * Completes syncing. HomeSyncV2Listener function.
     */
    override fun syncFinished(isSuccess: Boolean) {
        // The last sync time is refreshed after the spinner stops, and the icon is enabled again
        // for a manual sync.
        setSyncing()
        updateLastCloudSyncTime()

        // Change UI
        syncImageView?.isEnabled = true
    }

    private fun updateLastCloudSyncTime() {
        val homeSync = HomeSyncV2.getInstance(context)

        // Read as milliseconds since the epoch, the unit Date(long) expects.
        val lastSync = homeSync.lastSyncHomes

        // A value of zero or less means no sync has happened yet, so notSynced is shown instead of
        // a date.
        if (lastSync > 0) {
            val date = Date(lastSync)
            // Uses the default locale's date-time style; lastUpdatedTextView must already be
            // assigned in onViewCreated, or the non-null assertion throws.
            lastUpdatedTextView!!.text = DateFormat.getDateTimeInstance().format(date)
        } else {
            lastUpdatedTextView!!.setText(R.string.notSynced)
        }
    }
}
