/*
 * Collects a first and last name for the shop sign-up flow and prefills them from
 * User.currentUser's profile when one exists. onCreateView inflates the layout and binds both
 * fields. It wires Enter on the last-name field to hide the keyboard and call nextButtonPressed on
 * the host, and the sign-in button to call onSignInPressed on it. The host activity must be a
 * ShopLoginActivity, because both handlers cast to it. The host reads the typed values back
 * through name.
 */
package me.jalnerel.jalnerel.shop.fragments

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.fragment.app.Fragment

import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.shop.R
import me.jalnerel.jalnerel.shop.activities.ShopLoginActivity

class ShopSignUpNameFragment : Fragment() {

    private lateinit var firstName: EditText
    private lateinit var lastName: EditText

    /**
     * Builds a new two-element array on each read, with index 0 holding the first name and index 1
     * the last name; reading it before onCreateView has bound the lateinit fields throws.
     */
    val name: Array<String>
        get() {
            val name = arrayOf("", "")
            name[0] = firstName.text.toString()
            name[1] = lastName.text.toString()
            return name
        }

    interface SignInListener {
        fun onSignInPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_shop_login_name, container, false)
        val currentUser = User.currentUser

        firstName = view.findViewById(R.id.firstNameText)
        lastName = view.findViewById(R.id.lastNameText)
        lastName.setOnKeyListener(object : View.OnKeyListener {

            override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
                // Only key-down is acted on, so one Enter press calls nextButtonPressed once
                // rather than again on key-up.
                if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_ENTER -> {

                            // The keyboard is hidden using the window token of whichever view has
                            // focus in the activity; if the service is not available, this step is
                            // skipped and navigation still happens.
                            val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(
                                        activity?.currentFocus?.windowToken,
                                        InputMethodManager.HIDE_NOT_ALWAYS)
                            }
                            val signUpListener = activity as ShopLoginActivity
                            signUpListener.nextButtonPressed()
                        }
                    }
                }
                // Returning false leaves the key event unconsumed, so the EditText still receives
                // Enter itself.
                return false
            }
        })

        view.findViewById<View>(R.id.signInButton).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                val signInListener = activity as ShopLoginActivity
                signInListener.onSignInPressed()

            }
        })

        // Prefill runs after the listeners are attached and writes a field only when both the
        // profile and that name are non-null, so missing data leaves the field blank.
        if (currentUser != null) {
            if (currentUser.userProfile != null) {
                if (currentUser.userProfile!!.getFirstName() != null) {
                    firstName.setText(currentUser.userProfile!!.getFirstName())
                }
            }
            if (currentUser.userProfile != null) {
                if (currentUser.userProfile!!.getLastName() != null) {
                    lastName.setText(currentUser.userProfile!!.getLastName())
                }
            }
        }
        return view
    }

    companion object {

        const val TAG = "ShopSignUpNameFragment"

        /**
         * Takes no arguments; the fragment gets its starting values from User.currentUser in
         * onCreateView.
         */
        fun newInstance(): ShopSignUpNameFragment {

            val fragment = ShopSignUpNameFragment()
            return fragment
        }
    }


}
