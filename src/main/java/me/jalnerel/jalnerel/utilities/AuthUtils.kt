/*
 * Static helpers that set up a Google sign-in client and check password strength.
 */
package me.jalnerel.jalnerel.utilities

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import me.jalnerel.jalnerel.JalnerelApplication

class AuthUtils {
    companion object {

        @JvmStatic
        fun getDefaultGoogleSignInClient(): GoogleSignInClient {
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build()
          // The application context reference must still be set, or the !! throws.
          return GoogleSignIn.getClient(JalnerelApplication.context.get()!!, options)
        }

        @JvmStatic
        fun validPassword(password: String?): Boolean {
            // Passes only strings of six or more characters that have a digit, a lowercase letter
            // and an uppercase letter, contain no whitespace, and use only the listed characters;
            // null gives false.
            return password?.matches(Regex("(?=^.{6,}$)(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?!.*\\s)^[0-9a-zA-Z!@#$%^&*äöüÄÖÜß\\-_.,;/]*\$")) ?: false
        }
    }
}
