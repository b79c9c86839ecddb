/*
 * Runs the shop account flow: it makes sure a store is selected, then shows either the signed-in
 * account screen or a two-step sign-up (name, then email and password) that can switch to login or
 * password recovery. The toolbar next and back buttons drive the fragment changes, and fragments
 * are found again by string tags that must match across methods. The isNewAccount and
 * changingPassword flags are shared state: they choose where back goes and whether validated input
 * creates a customer or logs one in. Storefront GraphQL mutations create the customer, obtain an
 * access token (stored in preferences before finishing with RESULT_OK) and request recovery
 * emails.
 */
package me.jalnerel.jalnerel.shop.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.shopify.buy3.GraphCall
import com.shopify.buy3.GraphError
import com.shopify.buy3.GraphResponse
import com.shopify.buy3.Storefront

import org.koin.android.ext.android.getKoin

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.shop.R
import me.jalnerel.jalnerel.shop.fragments.ShopRecoveryFragment
import me.jalnerel.jalnerel.shop.fragments.ShopSignUpEmailFragment
import me.jalnerel.jalnerel.shop.fragments.ShopSignUpNameFragment
import me.jalnerel.jalnerel.shop.fragments.ShowShopAccountFragment
import me.jalnerel.jalnerel.shop.utils.ShopifyClient
import me.jalnerel.jalnerel.shop.utils.injectFeatures
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

/**
 * Implements the name fragment's SignInListener; onSignInPressed below is the method that
 * interface requires.
 */
class ShopLoginActivity : AppCompatActivity(), ShopSignUpNameFragment.SignInListener {

    private var backButton: ImageView? = null
    private var nextButton: TextView? = null
    private var toolbarHeader: TextView? = null

    /**
     * True routes validated input to createAccount and makes back close the activity; false routes
     * it to loginCustomer. onCreate sets it to true, and returning to the name fragment sets it
     * back to true.
     */
    private var isNewAccount: Boolean = false
    /**
     * Set only by onForgotPasswordPressed; backButtonPressed reads it only while isNewAccount is
     * false.
     */
    private var changingPassword: Boolean = false
    /**
     * Captured from the name fragment on next; createAccount reads index 0 as first name and index
     * 1 as last name with !!, so the name step must run before account creation.
     */
    private var nameArray: Array<String>? = null

    /**
     * The client is resolved from Koin on first access of shopifyClient, not when the activity is
     * constructed.
     */
    private val shopifyClientDelegate = lazy { getKoin().get<ShopifyClient>() }
    private val shopifyClient by shopifyClientDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_login)
        injectFeatures()
        // Both flags are reset on every creation, so a recreated activity starts again in sign-up
        // mode.
        isNewAccount = true
        changingPassword = false
        backButton = findViewById<ImageView>(AppR.id.backButton)
        nextButton = findViewById<TextView>(AppR.id.nextButton)
        toolbarHeader = findViewById(AppR.id.toolbarHeader)

        // The !! calls throw if the layout lacks these ids.
        backButton!!.setOnClickListener { backButtonPressed() }
        nextButton!!.setOnClickListener { nextButtonPressed() }

        setUpToolBar()

        // NO_STORE_SELECTED is the default when no store is stored. A store must be chosen before account setup,
        // which then continues in onActivityResult.
        if (SharedPreferenceHelpers.getSelectedStore(this, SharedPreferenceHelpers.NO_STORE_SELECTED) == SharedPreferenceHelpers.NO_STORE_SELECTED) {
            // The result comes back in onActivityResult under SHOP_LOGIN_RESULT, and account setup
            // waits until then.
            startActivityForResult(Intent(this, SelectStoreActivity::class.java),
                    SHOP_LOGIN_RESULT)
        } else {
            initializeAccountSetUp()
        }

        // Runs whichever branch ran above; onSignInPressed replaces whatever fragment is in
        // containerView with the login email step.
        if (intent != null && intent.getBooleanExtra("GO_TO_LOGIN", false))
            onSignInPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a result other than RESULT_OK (for example backing out of
        // store selection), goes through back handling, which closes the activity while
        // isNewAccount is still true.
        if (requestCode == SHOP_LOGIN_RESULT && resultCode == Activity.RESULT_OK) {
            initializeAccountSetUp()
        } else {
            backButtonPressed()
        }
    }

    private fun setUpToolBar() {
        // On M and later the window draws behind a transparent status bar, and the toolbar gets a
        // 24dp top margin to sit below it.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, AppR.color.transparent)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            val rlp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            rlp.setMargins(0, Helpers.dpToPx(24), 0, 0)
            val toolbar = findViewById<View>(AppR.id.toolbar)
            toolbar.layoutParams = rlp
            // Replaces the flags set above, adding the light status bar flag to the fullscreen
            // layout flag.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // The lookups in onCreate can return null, so each view is checked before it is styled.
        if (nextButton != null) {
            nextButton!!.setTextColor(resources.getColor(AppR.color.textColorDarkGrey))
        }
        if (backButton != null) {
            backButton!!.setColorFilter(resources.getColor(AppR.color.textColorDarkGrey))
        }
        if (nextButton != null) {
            nextButton!!.setText(AppR.string.next)
        }
        if (toolbarHeader != null) {
            toolbarHeader!!.text = resources.getString(AppR.string.jalnerelShop)
        }
        if (toolbarHeader != null) {
            toolbarHeader!!.visibility = View.VISIBLE
        }
    }

    /** Either add the ShowShopAccountFragment with current user's credentials
     * or call ShopSignUpNameFragment to display for login */
    private fun initializeAccountSetUp() {
        // The logged-in flag that loginCustomer stores decides between the account screen and the
        // sign-up name step.
        if (SharedPreferenceHelpers.getIsLoggedInToShop(this)) {
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.containerView, ShowShopAccountFragment())
                    .commit()
            // The account screen has no next step, so the next button is hidden.
            nextButton!!.visibility = View.GONE
        } else {
            val shopSignUpNameFragment = ShopSignUpNameFragment.newInstance()

            // The tag is what nextButtonPressed and backButtonPressed use to find this fragment
            // again.
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.containerView, shopSignUpNameFragment, "ShopSignUpNameFragment")
                    .commit()
        }
    }

    /** After the next button is pressed:
     * 1. ShopSignUpNameFragment: ShopSignUpEmailFragment (new account)
     * 2. ShopSignUpEmailFragment: validate the input, then create the account or log in
     */
    fun nextButtonPressed() {
        val manager = supportFragmentManager
        // Both steps are looked up by tag; a missing tag gives null through the nullable cast.
        val shopSignUpNameFragment = manager.findFragmentByTag("ShopSignUpNameFragment") as ShopSignUpNameFragment?
        val shopSignUpEmailFragment = manager.findFragmentByTag("ShopSignUpEmailFragment") as ShopSignUpEmailFragment?

        // ShopSignUpNameFragment is visible
        if (shopSignUpNameFragment != null && shopSignUpNameFragment.isVisible) {
            nameArray = shopSignUpNameFragment.name
            // The argument is true here and false in the login paths (onSignInPressed,
            // backButtonPressed).
            val shopSignUpEmailFragment2 = ShopSignUpEmailFragment.newInstance(true)
            manager
                    .beginTransaction()
                    .replace(R.id.containerView, shopSignUpEmailFragment2, "ShopSignUpEmailFragment")
                    .addToBackStack("ShopSignUpNameFragment")
                    .commit()
        }

        // ShopSignUpEmailFragment is visible
        else if (shopSignUpEmailFragment != null && shopSignUpEmailFragment.isVisible) {
            shopSignUpEmailFragment.setProgressBarVisibility(View.VISIBLE)
            // The current isNewAccount decides, after validation, between creating an account and
            // logging in.
            checkForErrors(shopSignUpEmailFragment.emailAndPassword, isNewAccount)
        }
    }

    /** After the back button is pressed:
     * 1. if it is a new account, close the activity
     * 2. if changing password: ShopSignUpEmailFragment(IsLogin)
     * 3. else: ShopSignUpNameFragment
     */
    private fun backButtonPressed() {
        // In login mode back goes to the login email step after recovery, otherwise to the name
        // step; in sign-up mode it cancels.
        if (!isNewAccount) {
            if (changingPassword) {
                val shopSignUpEmailFragment = ShopSignUpEmailFragment.newInstance(false)
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.containerView, shopSignUpEmailFragment, "ShopSignUpEmailFragment")
                        .commit()
                // Cleared so the next back from the login step goes to the name fragment.
                changingPassword = false
            } else {
                // Returning to the name step restores sign-up mode, so a further back closes the
                // activity.
                isNewAccount = true
                val shopSignUpNameFragment = ShopSignUpNameFragment.newInstance()
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.containerView, shopSignUpNameFragment, "ShopSignUpNameFragment")
                        .commit()
            }
        } else {
            setResult(Activity.RESULT_CANCELED)
            // AppCompatActivity's onBackPressed pops the fragment back stack first when it has
            // entries, so from the sign-up email step this returns to the name step; only with an
            // empty stack does the activity finish with the cancelled result.
            super.onBackPressed()
        }
    }

    /**
     * The system back and the toolbar back button share one path.
     */
    override fun onBackPressed() {
        backButtonPressed()
    }

    /* Creates a new account with the name, email and password fields */
    private fun createAccount(emailAndPasswordArray: Array<String>) {
        // Found before the request and captured by the callback, so error text goes to the
        // fragment that was present when the call began.
        val shopSignUpEmailFragment = supportFragmentManager.findFragmentByTag("ShopSignUpEmailFragment") as ShopSignUpEmailFragment?
        val input = Storefront.CustomerCreateInput(emailAndPasswordArray[0], emailAndPasswordArray[1])
            .setFirstName(nameArray!![0])
            .setLastName(nameArray!![1])
            .setAcceptsMarketing(true)

        // Customer fields are selected, but the response handling reads only whether
        // customerCreate is null and its userErrors.
        val query = Storefront.mutation { mutationQuery ->
            mutationQuery.customerCreate(input) { customerCreateQuery ->
                customerCreateQuery.customer { customerQuery -> customerQuery
                    .id()
                    .email()
                    .firstName()
                    .lastName()
                }
                .userErrors{ userErrorsQuery -> userErrorsQuery
                    .field()
                    .message()
                }
            }
        }


        // The mutation is enqueued, so the result arrives later in one of the two callbacks.
        shopifyClient.graphClient.mutateGraph(query).enqueue(object : GraphCall.Callback<Storefront.Mutation> {
            override fun onResponse(response: GraphResponse<Storefront.Mutation>) {
                val mutation = response.data()
                val customerCreate = mutation?.customerCreate
                // No data or no customerCreate field gives the generic error.
                if (customerCreate == null) {
                    shopSignUpEmailFragment?.setErrorText(getString(AppR.string.genericShopifyError))
                } else if (customerCreate.userErrors != null && customerCreate.userErrors.size > 0) {
                    var errorString = getString(AppR.string.genericShopifyError)
                    // Only an exact match with EMAIL_TAKEN_ERROR changes the text; for example,
                    // two errors where one is the taken-email message show emailTaken, and any
                    // other errors show the generic text.
                    for (userError in customerCreate.userErrors) {
                        if (userError.message == ShopLoginActivity.EMAIL_TAKEN_ERROR)
                            errorString = getString(AppR.string.emailTaken)
                    }
                    // address error to UI
                    shopSignUpEmailFragment?.setErrorText(errorString)
                } else {
                    // email and password is fine, log in user
                    loginCustomer(emailAndPasswordArray)
                }
            }

            override fun onFailure(error: GraphError) {
                // The elvis operator logs "Error" when the failure has no message.
                Log.e(TAG, error.message?: "Error")
                shopSignUpEmailFragment?.setErrorText(getString(AppR.string.genericShopifyError))
            }
        })
    }

    /** Goes to passing in ShopSignUpEmailFragment with the account exists setting */
    override fun onSignInPressed() {
        // Switching to login mode makes the email step log in instead of creating an account.
        isNewAccount = false
        val shopSignUpEmailFragment = ShopSignUpEmailFragment.newInstance(false)
        // Replaced without a back stack entry, so back is handled only by backButtonPressed.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.containerView, shopSignUpEmailFragment, "ShopSignUpEmailFragment")
                .commit()
    }

    /** Goes to passing in RecoveryFragment when the password is forgotten */
    fun onForgotPasswordPressed() {
        // This flag only affects back while isNewAccount is false, which holds after
        // onSignInPressed.
        changingPassword = true
        val shopRecoveryFragment = ShopRecoveryFragment.newInstance()
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.containerView, shopRecoveryFragment, "ShopRecoveryFragment")
                .commit()
    }

    /* Login the customer and get their accessToken */
    private fun loginCustomer(emailAndPasswordArray: Array<String>) {
        val shopSignUpEmailFragment = supportFragmentManager.findFragmentByTag("ShopSignUpEmailFragment") as ShopSignUpEmailFragment?
        val customerAccessTokenCreateInput = Storefront.CustomerAccessTokenCreateInput(
                emailAndPasswordArray[0], emailAndPasswordArray[1])
        // Requests the token and its expiry along with userErrors; only the token is used below.
        val query = Storefront.mutation { mutationQuery ->
            mutationQuery.customerAccessTokenCreate(customerAccessTokenCreateInput) { argsQuery ->
                argsQuery.customerAccessToken { queryQuery -> queryQuery
                    .accessToken()
                    .expiresAt()
                }
                .userErrors { userErrorQuery ->
                    userErrorQuery
                        .field()
                        .message()
                }
            }
        }

        shopifyClient.graphClient.mutateGraph(query).enqueue(object : GraphCall.Callback<Storefront.Mutation> {
            override fun onResponse(response: GraphResponse<Storefront.Mutation>) {
                val mutation = response.data()
                val customerAccessTokenCreate = mutation?.customerAccessTokenCreate
                if (customerAccessTokenCreate == null) {
                    shopSignUpEmailFragment?.setErrorText(getString(AppR.string.genericShopifyError))
                } else if (customerAccessTokenCreate.userErrors != null && !customerAccessTokenCreate.userErrors.isEmpty()) {
                    shopSignUpEmailFragment?.setErrorText(getString(AppR.string.loginError))
                } else {
                    // the customer is now logged in
                    val customerAccessToken = customerAccessTokenCreate.customerAccessToken
                    // customerAccessToken is read without a null check once there are no user
                    // errors.
                    val token = customerAccessToken.accessToken

                    // Preferences are written only with a token; with a null token nothing is
                    // stored.
                    if (token != null) {
                        // The logged-in flag written here is what initializeAccountSetUp reads on
                        // the next launch.
                        SharedPreferenceHelpers.putIsLoggedInToShop(this@ShopLoginActivity, true)
                        SharedPreferenceHelpers.putShopEmail(this@ShopLoginActivity, emailAndPasswordArray[0])
                        SharedPreferenceHelpers.putShopAccessToken(this@ShopLoginActivity, token)
                        // setResult and finish are posted to the UI thread.
                        runOnUiThread {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                }
            }

            override fun onFailure(error: GraphError) {
                // Logs the localized message before showing the generic error.
                Log.e(TAG, error.localizedMessage)
                shopSignUpEmailFragment?.setErrorText(getString(AppR.string.genericShopifyError))
            }
        })

    }

    /** Request a password recovery email for the customer */
    fun recoverCustomer(email: String) {
        // Only the userErrors messages are requested, since success has no payload to read.
        val query = Storefront.mutation { mutationQuery ->
            mutationQuery
                .customerRecover(email) { argsQuery ->
                    argsQuery
                        .userErrors{ userErrorsQuery ->
                            userErrorsQuery
                                .message()
                        }
                }
        }

        shopifyClient.graphClient.mutateGraph(query).enqueue(object : GraphCall.Callback<Storefront.Mutation> {
            override fun onResponse(response: GraphResponse<Storefront.Mutation>) {
                // Top-level GraphQL errors come first; only the first error's toString is shown.
                if (response.errors() != null && response.errors().size > 0) {
                    // The recovery fragment may no longer be attached when the callback arrives,
                    // in which case no message is shown.
                    val fragment = supportFragmentManager.findFragmentByTag("ShopRecoveryFragment") as ShopRecoveryFragment?
                    fragment?.setMessage(response.errors()[0].toString(), true)
                } else {
                    // With no top-level errors, data is assumed present (!!) and its first user
                    // error message, if any, is shown.
                    val customerRecover = response.data()!!.customerRecover
                    if (customerRecover.userErrors.isNotEmpty()) {
                        val fragment = supportFragmentManager.findFragmentByTag("ShopRecoveryFragment") as ShopRecoveryFragment?
                        fragment?.setMessage(customerRecover.userErrors[0].message, true)
                    } else {
                        val fragment = supportFragmentManager.findFragmentByTag("ShopRecoveryFragment") as ShopRecoveryFragment?
                        fragment?.setMessage(resources.getString(AppR.string.resetPasswordSuccess), false)
                    }
                }
            }

            override fun onFailure(error: GraphError) {
                // Transport failures show a fixed failure text instead of the error's details.
                val fragment = supportFragmentManager.findFragmentByTag("ShopRecoveryFragment") as ShopRecoveryFragment?
                fragment?.setMessage(resources.getString(AppR.string.resetPasswordFailure), true)
            }
        })
    }

    /** Login or add account (depending on the booleans passed in) */
    private fun checkForErrors(emailAndPassword: Array<String>, isNewAccount: Boolean) {
        // set up error handling
        val shopSignUpEmailFragment = supportFragmentManager.findFragmentByTag("ShopSignUpEmailFragment") as ShopSignUpEmailFragment?
        var error = false
        // Messages from every failing check are appended in order with no separator.
        val errorString = StringBuilder(150)

        // Index 0 is the email and index 1 the password; the checks do not stop at the first
        // failure, so an empty password with email "abc" appends the blank, invalid email and
        // password length messages.
        if (emailAndPassword[0] == "" || emailAndPassword[1] == "") {
            error = true
            errorString.append(getString(AppR.string.cannotBeBlank))
        }

        if (!Helpers.validEmail(emailAndPassword[0])) {
            error = true
            errorString.append(getString(AppR.string.invalidEmail))
        }

        // Accepts 5 to 40 characters inclusive: 4 fails, 5 and 40 pass, 41 fails.
        if (emailAndPassword[1].length < 5 || emailAndPassword[1].length > 40) {
            error = true
            errorString.append(getString(AppR.string.passwordLengthError))
        }

        // Only fully valid input reaches the network; the isNewAccount parameter shadows the
        // field.
        if (!error) {
            // no errors, log in or create account
            if (isNewAccount)
                createAccount(emailAndPassword)
            else
                loginCustomer(emailAndPassword)
        } else {
            // The !! requires the email fragment to be present, which holds when nextButtonPressed
            // calls this.
            shopSignUpEmailFragment!!.setErrorText(errorString.toString())
        }
    }

    /**
     * TAG labels log lines, SHOP_LOGIN_RESULT is the request code matched in onActivityResult, and
     * EMAIL_TAKEN_ERROR is compared exactly with server user error messages.
     */
    companion object {
        const val TAG = "ShopLoginActivity"
        private const val SHOP_LOGIN_RESULT = 312
        const val EMAIL_TAKEN_ERROR = "Email has already been taken"
    }
}
