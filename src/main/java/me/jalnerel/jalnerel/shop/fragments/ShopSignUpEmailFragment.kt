/*
 * Shows an email and password form that the shop login flow uses both for creating an account and
 * for signing in. The mode comes from the IS_NEW_ACCOUNT flag that newInstance stores in the
 * arguments. The Enter key on the password field and the createAccount button both call the host
 * ShopLoginActivity's nextButtonPressed. The typed values are exposed through emailAndPassword.
 * The host can report failures with setErrorText, which posts to the UI thread, and toggle the
 * spinner with setProgressBarVisibility, which changes the view directly.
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
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.shop.R
import me.jalnerel.jalnerel.shop.activities.ShopLoginActivity

class ShopSignUpEmailFragment : Fragment() {

    private lateinit var emailText: EditText
    private var errorTextView: TextView? = null
    private lateinit var forgotPassword: TextView
    private lateinit var passwordText: EditText
    private lateinit var progressBar: ProgressBar

    /**
     * Reads both fields at call time: index 0 holds the email and index 1 the password. Only valid
     * after onCreateView has assigned the fields.
     */
    val emailAndPassword: Array<String>
        get() = arrayOf(emailText.text.toString(), passwordText.text.toString())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Requires the fragment to be created through newInstance, because a fragment with no
        // arguments throws here.
        val isNewAccount = arguments!!.getBoolean(IS_NEW_ACCOUNT)
        val view = inflater.inflate(R.layout.fragment_shop_login_email, container, false)

        // Read once when the view is built, so later changes to the current user do not refill the
        // field.
        val user = User.currentUser

        emailText = view.findViewById(R.id.emailText)
        passwordText = view.findViewById(R.id.passwordText)
        forgotPassword = view.findViewById(R.id.forgotPassword)
        errorTextView = view.findViewById(R.id.errorText)
        progressBar = view.findViewById(R.id.progress_bar)

        passwordText.setOnKeyListener { _, keyCode, event ->
            return@setOnKeyListener if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                (activity as ShopLoginActivity).nextButtonPressed()
                true
            } else
                false
        }

        // The link is made visible only in the sign-in branch below.
        forgotPassword.setOnClickListener { (activity as ShopLoginActivity).onForgotPasswordPressed() }

        // Prefills the email only for a new account when a user with a non-null email exists; in
        // sign-in mode the field starts empty.
        if (user != null && isNewAccount) {
            val userEmail = user.email
            if (userEmail != null) {
                emailText.setText(userEmail)
            }
        }

        // Sign-in mode reuses the same layout and relabels the header and the createAccount
        // button.
        if (!isNewAccount) {
            view.findViewById<TextView>(R.id.headerText).setText(me.jalnerel.jalnerel.R.string.signInToShop)
            view.findViewById<Button>(R.id.createAccount).setText(me.jalnerel.jalnerel.R.string.login)
            forgotPassword.visibility = View.VISIBLE
        }

        // In both modes the button triggers the same host step as the Enter key on the password
        // field.
        view.findViewById<Button>(R.id.createAccount).setOnClickListener {
            (activity as ShopLoginActivity).nextButtonPressed()
        }

        return view
    }

    /**
     * Does nothing when the fragment is detached; otherwise it hides the spinner and shows the
     * error on the UI thread.
     */
    fun setErrorText(error: String) {
        if (activity != null) {
            activity!!.runOnUiThread {
                progressBar.visibility = View.GONE
                errorTextView!!.visibility = View.VISIBLE
                errorTextView!!.text = error
            }
        }
    }

    /**
     * Unlike setErrorText, this changes the view without posting, so call it on the main thread.
     */
    fun setProgressBarVisibility(visibility: Int) {
        progressBar.visibility  = visibility
    }

    companion object {

        const val IS_NEW_ACCOUNT = "IS_NEW_ACCOUNT"

        const val TAG = "ShopSignUpEmailFragment"

        /**
         * Pass true for account creation, which prefills the email, and false for sign-in, which
         * relabels the screen and shows the forgot-password link.
         */
        fun newInstance(isNewAccount: Boolean): ShopSignUpEmailFragment {
            val args = Bundle()
            args.putBoolean(IS_NEW_ACCOUNT, isNewAccount)
            val fragment = ShopSignUpEmailFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
