/*
 * Presents the account sign-in choices and turns each one into a Jalnerel login. Signing in with
 * an existing account and creating an account are handed to the parent AccountFragment. Facebook,
 * Google and WeChat each get a provider credential first, then call JalnerelNetworking with one of
 * three Retrofit callbacks; those callbacks hide the progress bar, show a toast, and on success
 * move the parent to its cloud-sync overlay or to accountSuccessful. Order matters: onAttach sets
 * the activity-scoped view model, and onCreate creates the Facebook callback manager, before
 * onViewCreated reads or registers either. The WeChat result arrives through a broadcast receiver
 * registered in onResume and removed in onDestroy.
 */
package me.jalnerel.jalnerel.fragments.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import org.json.JSONException
import org.koin.android.ext.android.inject

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.onboarding.LoginActivity
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.nanoleafclient.WeChatClient
import me.jalnerel.jalnerel.utilities.AuthUtils
import me.jalnerel.jalnerel.utilities.dashboard.CanvasLayoutCreator
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.viewmodels.onboarding.OnboardingViewModel

/**
 * Every navigation step casts parentFragment to AccountFragment. A null parent turns those steps
 * into no-ops, but a non-null parent of another type would make the cast throw.
 */
class OnboardingAccountTriageFragment : ServiceBoundFragment() {

    companion object {

        private const val TAG = "OnboardingTriageFrag"

        /**
         * The flag is stored under the "Onboarding" key, and onCreate reads it back under the same
         * key, so the two strings must match.
         */
        fun newInstance(isOnboarding: Boolean): OnboardingAccountTriageFragment {
            val fragment = OnboardingAccountTriageFragment()
            val args = Bundle()
            args.putBoolean("Onboarding", isOnboarding)
            fragment.arguments = args
            return fragment
        }

        /**
         * Passed to startActivityForResult for Google sign-in and matched in onActivityResult to
         * tell that result apart from the others.
         */
        private const val GOOGLE_SIGN_IN_REQUEST = 6969
    }

    /**
     * Obtained from the activity's ViewModelProvider, so currentPage and isOnboarding are shared
     * with every fragment of the same activity.
     */
    private lateinit var vm: OnboardingViewModel
    /**
     * Resolved lazily by Koin on first access, which here is the first login request.
     */
    private val jalnerelNetworking: JalnerelNetworking by inject()

    override fun onAttach(context: Context) {
        // Assigned before super.onAttach so the view model exists before any later lifecycle
        // callback; onResume still checks isInitialized before using it.
        vm = ViewModelProvider(requireActivity())[OnboardingViewModel::class.java]
        // Publishes the current screen name to the shared view model whenever the fragment
        // attaches.
        vm.currentPage.value = "choose_login_option"
        super.onAttach(context)
    }

    private lateinit var rootView: ViewGroup
    private lateinit var callbackManager: CallbackManager
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Nullable and set only in onCreateView; every callback updates it with ?. so a response that
     * arrives without a view does nothing to it.
     */
    private var progressBar: ProgressBar? = null
    private var isOnboarding: Boolean = false
    /**
     * Tracks whether wechatLoginReceiver is registered, so repeated onResume calls register it
     * only once and onDestroy can reset it.
     */
    private var wechatReceiverRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments fall back to false through the elvis operator.
        isOnboarding = arguments?.getBoolean("Onboarding", false) ?: false

        // Callback manager for Facebook login results
        callbackManager = CallbackManager.Factory.create()
        // googleSignInClient is initialized only when this check passes, and onViewCreated wires
        // the Google button only under the same check, so the lateinit is read only on that path.
        if (Helpers.isPlayServicesAvailable(requireContext())) {
            googleSignInClient = AuthUtils.getDefaultGoogleSignInClient()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_onboarding_account_triage, container, false)
        // The inflated layout root is kept as a ViewGroup for the later findViewById calls.
        rootView = view as ViewGroup
        progressBar = rootView.findViewById(R.id.progressBar)
        rootView.findViewById<ConstraintLayout>(R.id.SignInLabel).setOnClickListener {
            // Only acts when hosted inside an AccountFragment; the analytics event is sent just
            // before the parent switches screens.
            if ((parentFragment as AccountFragment?) != null) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("ONBOARDING", "sign_in")
                (parentFragment as AccountFragment?)?.showLoginAccountScreen()
            }
        }
        return rootView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loads the hero image through Glide tied to the activity, and is skipped when the
        // fragment has no activity.
        activity?.let {
            Glide
                .with(it)
                .load(R.drawable.onboarding_login_hero_image)
                .centerCrop()
                .into(requireView().findViewById<ImageView>(R.id.ivAccountTriageBackground))
        }

        val loginManager = LoginManager.getInstance()
        // Registers the result handler on the callbackManager created in onCreate. Facebook
        // results reach it when onActivityResult forwards them to that manager.
        loginManager.registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                // A null loginResult is only logged; no Jalnerel login starts and the progress bar
                // is not shown.
                override fun onSuccess(loginResult: LoginResult?) {
                    JalnerelLog.d(TAG, "FB login")
                    JalnerelLog.d(TAG, "Token: " + AccessToken.getCurrentAccessToken())
                    loginResult?.let {
                        facebookLogin(it.accessToken)
                    }
                }

                override fun onCancel() {
                    JalnerelLog.d(TAG, "FB cancel")
                }

                override fun onError(exception: FacebookException?) {
                    JalnerelLog.e(TAG, "Error!" + exception?.message)
                    // Shown for SDK errors only; a cancelled dialog is just logged in onCancel.
                    Toast.makeText(context, this@OnboardingAccountTriageFragment.getString(R.string.errorFacebook), Toast.LENGTH_SHORT).show()
                }
            }
        )

        requireView().findViewById<TextView>(R.id.createAccountButton).setOnClickListener {
            if ((parentFragment as AccountFragment?) != null) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("ONBOARDING", "create_account")
                (parentFragment as AccountFragment?)?.showCreateAccountScreen()
            }
        }

        // Checks connectivity first, so an offline tap shows a toast instead of opening the
        // Facebook dialog.
        requireView().findViewById<ConstraintLayout>(R.id.facebookSignInButton).setOnClickListener {
            if (Helpers.hasInternetConnection(context)) {
                // A token cached by the SDK skips the Facebook dialog and goes straight to the
                // Jalnerel login.
                val facebookToken = AccessToken.getCurrentAccessToken()
                if (facebookToken != null) {
                    JalnerelLog.d(TAG, "Has token!")
                    facebookLogin(facebookToken)
                } else {
                    JalnerelLog.d(TAG, "No token!")
                    // Requests only public_profile and email. The result comes back through
                    // onActivityResult and the registered callback, which then calls
                    // facebookLogin.
                    loginManager.logInWithReadPermissions(this@OnboardingAccountTriageFragment, listOf("public_profile", "email"))
                }
            } else {
                displayErrorMessage(getString(R.string.noInternetAvailable))
            }
        }

        // Without Play Services the Google button is removed and never wired, which matches the
        // conditional setup of googleSignInClient in onCreate.
        if (!Helpers.isPlayServicesAvailable(requireContext())) {
            requireView().findViewById<ConstraintLayout>(R.id.googleSignInButton).visibility = View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.googleSignInButton).setOnClickListener {
                if (Helpers.hasInternetConnection(context)) {
                    // The account picker result comes back to onActivityResult tagged with
                    // GOOGLE_SIGN_IN_REQUEST.
                    startActivityForResult(googleSignInClient.signInIntent, GOOGLE_SIGN_IN_REQUEST)
                } else {
                    displayErrorMessage(getString(R.string.noInternetAvailable))
                }
            }
        }

        // Hides the WeChat button when WeChat is not installed; the click handler checks again
        // before launching.
        if (!WeChatClient.checkWeChatInstalled(requireContext())) {
            requireView().findViewById<ConstraintLayout>(R.id.weChatSignInButton).visibility = View.GONE
        }

        requireView().findViewById<ConstraintLayout>(R.id.weChatSignInButton).setOnClickListener {
            if (Helpers.hasInternetConnection(context)) {
                if (WeChatClient.checkWeChatInstalled(requireContext())) {
                    // This fragment expects the auth code to come back as a broadcast with the
                    // action "WECHAT_AUTH", which wechatLoginReceiver handles.
                    WeChatClient.launchLoginAuth(requireContext())
                }
            } else {
                displayErrorMessage(getString(R.string.noInternetAvailable))
            }
        }

        requireView().findViewById<TextView>(R.id.otherSignInOption).setOnClickListener {
            // Alpha is set to 0 before the overlay becomes visible, so it fades in over 200 ms
            // from fully transparent instead of flashing at full opacity.
            requireView().findViewById<ConstraintLayout>(R.id.otherSignInOptionOverlay).alpha = 0f
            requireView().findViewById<ConstraintLayout>(R.id.otherSignInOptionOverlay).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.otherSignInOptionOverlay).animate().alpha(1f).setDuration(200).start()
        }

        requireView().findViewById<TextView>(R.id.otherSignInOptionsBackButton).setOnClickListener {
            // Fades out first and sets GONE only in the end action, so the overlay stays visible
            // during the animation and stops catching taps afterwards.
            requireView().findViewById<ConstraintLayout>(R.id.otherSignInOptionOverlay).run {
                this
                    .animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction {
                        requireView().findViewById<ConstraintLayout>(R.id.otherSignInOptionOverlay).visibility = View.GONE
                    }
                    .start()
            }
        }

        // Tapping the overlay itself dismisses it the same way the back button does.
        requireView().findViewById<ConstraintLayout>(R.id.otherSignInOptionOverlay).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.otherSignInOptionOverlay).run {
                this
                    .animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction {
                        requireView().findViewById<ConstraintLayout>(R.id.otherSignInOptionOverlay).visibility = View.GONE
                    }
                    .start()
            }
        }

        requireView().findViewById<TextView>(R.id.tryItOutButton).setOnClickListener {
            // Starts the activity that intentTo builds for CanvasLayoutCreator.
            val intent = intentTo(CanvasLayoutCreator)
            startActivity(intent)
        }

        // The try-it-out entry is controlled by the shared view model flag, not by the fragment
        // argument, and is hidden outside onboarding.
        if (!vm.isOnboarding) {
            requireView().findViewById<TextView>(R.id.tryItOutButton).visibility = View.GONE
        }
    }

    override fun onResume() {
        // vm may not be set yet, so isInitialized guards the read. Outside onboarding the shared
        // page name is set back to this screen each time it returns to the foreground.
        if (this::vm.isInitialized) {
            if (!vm.isOnboarding) {
                vm.currentPage.value = "choose_login_option"
            }
        }
        val filter = IntentFilter()
        filter.addAction("WECHAT_AUTH")
        // Registers only while the flag is false, so pause and resume cycles do not add a second
        // registration. RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to it.
        activity?.takeIf { !wechatReceiverRegistered }?.let {
            it.registerReceiver(wechatLoginReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            wechatReceiverRegistered = true
        }
        super.onResume()
    }

    override fun onDestroy() {
        try {
            // Pairs with the single registration in onResume. If registration never happened, for
            // example because activity was null then, unregisterReceiver throws
            // IllegalArgumentException, which is caught and logged.
            activity?.unregisterReceiver(wechatLoginReceiver)
            wechatReceiverRegistered = false
        } catch (e: IllegalArgumentException) {
            JalnerelLog.e(TAG, "Receiver not registered ", e)
        }
        super.onDestroy()
    }

    /**
     * Created when the fragment is constructed, so the same instance is registered and
     * unregistered.
     */
    private val wechatLoginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent gives a null action; calling equals on null returns false, so such
            // broadcasts are ignored.
            if (intent?.action.equals("WECHAT_AUTH")) {
                progressBar?.visibility = View.VISIBLE
                // A missing extra gives a null code, which is passed to wechatLogin unchanged.
                val tempCode = intent?.getStringExtra("WECHAT_AUTH")
                // The progress bar shown here is hidden again by wechatCallback on success or on a
                // handled failure.
                jalnerelNetworking.wechatLogin(tempCode, wechatCallback)
            }
        }
    }

    // Fetches the Facebook profile and logs in to Jalnerel with it
    private fun facebookLogin(accessToken: AccessToken) {
        // The progress bar is shown before the asynchronous Graph request and hidden on each
        // failure path here or in fbCallback.
        JalnerelLog.d(TAG, "Getting facebook info")
        progressBar?.visibility = View.VISIBLE
        val fbGraphRequest = GraphRequest.newMeRequest(accessToken) { `object`, response ->
            if (`object` != null) {
                JalnerelLog.d(TAG, `object`.toString())
                try {
                    var email: String? = null
                    // Email is read only if present, because the Graph response may leave it out.
                    // In that case null is passed on as the email.
                    if (`object`.has("email")) {
                        email = `object`.getString("email")
                    }
                    // getString throws JSONException when "id" is missing, which leads to the
                    // catch below with the error toast.
                    val id = `object`.getString("id")
                    JalnerelLog.d(TAG, "logging into facebook with id: $id, email: $email")
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("ONBOARDING", "sign_in_fb")
                    // Sends the Facebook user id and the raw access token string, with null in the
                    // third position and the optional email; the outcome goes to fbCallback.
                    jalnerelNetworking.facebookLogin(
                        id,
                        accessToken.token,
                        null,
                        email,
                        fbCallback
                    )
                } catch (e: JSONException) {
                    JalnerelLog.e(TAG, "Could not recover facebook info! " + e.message)
                    Toast.makeText(context, this@OnboardingAccountTriageFragment.getString(R.string.errorFacebook), Toast.LENGTH_SHORT).show()
                    progressBar?.visibility = View.INVISIBLE
                }
            } else {
                if (response != null) {
                    JalnerelLog.e(TAG, "Could not recover facebook info! " + response.error)
                } else {
                    JalnerelLog.e(TAG, "Could not recover facebook info! null response")
                }
                Toast.makeText(context, this@OnboardingAccountTriageFragment.getString(R.string.errorFacebook), Toast.LENGTH_SHORT).show()
                progressBar?.visibility = View.INVISIBLE
            }
        }
        val parameters = Bundle()
        // Restricts the /me response to id, name and email; only id and email are read above.
        parameters.putString("fields", "id, name, email")
        fbGraphRequest.parameters = parameters
        fbGraphRequest.executeAsync()
    }

    // Result of the Jalnerel login with Facebook credentials
    private val fbCallback: Callback<User> = object : Callback<User> {
        override fun success(
            user: User?,
            retroFitResponse: Response
        ) {
            JalnerelLog.d(TAG, "successfully created account user")
            // Jalnerel logging in - set the UI
            progressBar?.visibility = View.INVISIBLE

            val accountFragment = (parentFragment as AccountFragment?)
            context?.let { Toast.makeText(it, R.string.loggedIn, Toast.LENGTH_LONG).show() }
            if (LoginActivity.cloudSyncAvailable) {
                accountFragment?.showCloudSyncOverlay()
            } else {
                accountFragment?.accountSuccessful()
            }
        }

        override fun failure(retrofitError: RetrofitError) {
            // Jalnerel logging in failed - show some error alert/instruction
            JalnerelLog.d(TAG, "unable to create user")
            // Skips all UI work once the fragment has no context or is detached, since getString
            // needs a context. In that case the progress bar stays as it was.
            if (context != null && isAdded) {
                // Errors map to messages like this: NETWORK gives noInternetAvailable; HTTP with
                // no response or status 500 gives serverNotResponding; 401 or 422 gives
                // errorFacebook; any other status, e.g. 404, is formatted into
                // statusCodeNetworkError as 404; any other kind gives genericNetworkError.
                if (retrofitError.kind == RetrofitError.Kind.NETWORK) {
                    displayErrorMessage(getString(R.string.noInternetAvailable))
                } else if (retrofitError.kind == RetrofitError.Kind.HTTP) {
                    if (retrofitError.response == null) {
                        displayErrorMessage(getString(R.string.serverNotResponding))
                    } else {
                        val statusCode: Int = retrofitError.response.status
                        when (statusCode) {
                            401, 422 -> {
                                displayErrorMessage(getString(R.string.errorFacebook))
                            }
                            500 -> {
                                displayErrorMessage(getString(R.string.serverNotResponding))
                            }
                            else -> {
                                // The status code fills the format placeholder of the
                                // statusCodeNetworkError string.
                                displayErrorMessage(String.format(
                                    getString(R.string.statusCodeNetworkError),
                                    retrofitError.response.status
                                ))
                            }
                        }
                    }
                } else {
                    displayErrorMessage(getString(R.string.genericNetworkError))
                }
                progressBar?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Same flow as fbCallback, but it sends the sign-in analytics event on success and checks the
     * parent for null once before choosing the next screen.
     */
    private val googleCallback: Callback<User> = object : Callback<User> {
        override fun success(
            user: User?,
            response: Response
        ) {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("ONBOARDING", "sign_in_google")
            // Jalnerel logging in - set the UI
            progressBar?.visibility = View.INVISIBLE
            val accountFragment = (parentFragment as AccountFragment?)
            context?.let { Toast.makeText(it, R.string.loggedIn, Toast.LENGTH_LONG).show() }
            if (accountFragment != null) {
                if (LoginActivity.cloudSyncAvailable) {
                    accountFragment.showCloudSyncOverlay()
                } else {
                    accountFragment.accountSuccessful()
                }
            }
        }

        override fun failure(retrofitError: RetrofitError) {
            // Jalnerel logging in failed - show some error alert/instruction
            JalnerelLog.d(TAG, "unable to create user")
            if (context != null && isAdded) {
                if (retrofitError.kind == RetrofitError.Kind.NETWORK) {
                    displayErrorMessage(getString(R.string.noInternetAvailable))
                } else if (retrofitError.kind == RetrofitError.Kind.HTTP) {
                    if (retrofitError.response == null) {
                        displayErrorMessage(getString(R.string.serverNotResponding))
                    } else {
                        val statusCode: Int = retrofitError.response.status
                        when (statusCode) {
                            401, 422 -> {
                                // 401 and 422 are reported as a Google sign-in error here; the
                                // other statuses map the same way as in fbCallback.
                                displayErrorMessage(getString(R.string.errorGoogle))
                            }
                            500 -> {
                                displayErrorMessage(getString(R.string.serverNotResponding))
                            }
                            else -> {
                                displayErrorMessage(String.format(
                                    getString(R.string.statusCodeNetworkError),
                                    retrofitError.response.status
                                ))
                            }
                        }
                    }
                } else {
                    displayErrorMessage(getString(R.string.genericNetworkError))
                }
                progressBar?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Same flow as googleCallback, with the error parameter declared nullable.
     */
    private val wechatCallback: Callback<User> = object : Callback<User> {
        override fun success(user: User?, response: Response?) {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("ONBOARDING", "sign_in_wechat")
            // Jalnerel logging in - set the UI
            progressBar?.visibility = View.INVISIBLE
            val accountFragment = (parentFragment as AccountFragment?)
            context?.let { Toast.makeText(it, R.string.loggedIn, Toast.LENGTH_LONG).show() }
            if (accountFragment != null) {
                if (LoginActivity.cloudSyncAvailable) {
                    accountFragment.showCloudSyncOverlay()
                } else {
                    accountFragment.accountSuccessful()
                }
            }
        }

        override fun failure(retrofitError: RetrofitError?) {
            // Jalnerel logging in failed - show some error alert/instruction
            JalnerelLog.d(TAG, "unable to create user")
            if (context != null && isAdded) {
                // A null retrofitError fails both kind checks and so falls through to
                // genericNetworkError.
                if (retrofitError?.kind == RetrofitError.Kind.NETWORK) {
                    displayErrorMessage(getString(R.string.noInternetAvailable))
                } else if (retrofitError?.kind == RetrofitError.Kind.HTTP) {
                    // Once retrofitError?.kind equals HTTP, retrofitError is known to be non-null,
                    // so response is read without a safe call.
                    if (retrofitError.response == null) {
                        displayErrorMessage(getString(R.string.serverNotResponding))
                    } else {
                        val statusCode: Int = retrofitError.response.status
                        when (statusCode) {
                            401, 422 -> {
                                displayErrorMessage(getString(R.string.errorWechat))
                            }
                            500 -> {
                                displayErrorMessage(getString(R.string.serverNotResponding))
                            }
                            else -> {
                                displayErrorMessage(String.format(
                                    getString(R.string.statusCodeNetworkError),
                                    retrofitError.response.status
                                ))
                            }
                        }
                    }
                } else {
                    displayErrorMessage(getString(R.string.genericNetworkError))
                }
                progressBar?.visibility = View.INVISIBLE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Hand results to Facebook, then handle the Google sign-in result
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            GOOGLE_SIGN_IN_REQUEST -> {
                // Turns the returned intent into a completed sign-in task that
                // handleGoogleSignInResult unpacks.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleGoogleSignInResult(task)
            }
        }
    }

    /**
     * getResult(ApiException::class.java) either returns the account or rethrows a failed task as
     * ApiException. That exception shows errorGoogle and hides the progress bar.
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        progressBar?.visibility = View.VISIBLE
        try {
            val account = completedTask.getResult(ApiException::class.java)
            // A null account gets its own nullErrorGoogle message instead of the generic Google
            // error.
            if (account == null) {
                displayErrorMessage(getString(R.string.nullErrorGoogle))
                progressBar?.visibility = View.INVISIBLE
            } else {
                // The id token and email are passed as they come from the account; the progress
                // bar stays visible until googleCallback runs.
                jalnerelNetworking.googleLogin(account.idToken, account.email, googleCallback)
            }
        } catch (e: ApiException) {
            displayErrorMessage(getString(R.string.errorGoogle))
            progressBar?.visibility = View.INVISIBLE
            JalnerelLog.e(TAG, "handleGoogleSignInResult failed", e)
        }
    }

    private fun displayErrorMessage(message: String) {
        // Every error in this fragment goes through a short toast built from the current context.
        val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
        toast.show()
    }
}
