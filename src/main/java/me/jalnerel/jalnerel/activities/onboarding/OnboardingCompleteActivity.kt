/*
 * Shows a completion screen, then after a delay starts MainActivity and finishes. The delayed
 * runnable is posted in onResume and removed in onPause. Leaving the screen therefore cancels the
 * timer, and returning restarts the full 2 seconds. openDashboard is built in onCreate, which runs
 * before onResume posts it.
 */
package me.jalnerel.jalnerel.activities.onboarding

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.models.User

class OnboardingCompleteActivity : ServiceBoundActivity() {

    /**
     * Created during construction on the main thread, so the runnable runs on the main looper.
     */
    private val handler = Handler()
    private lateinit var openDashboard: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_onboarding_complete)

        if (Helpers.isNightMode(this@OnboardingCompleteActivity)) {
            findViewById<ImageView>(R.id.jalnerelLogo).setImageResource(R.drawable.jalnerel_logo_white)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(Integer.MIN_VALUE)
            window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarColor)
        }

        // On M and above this overrides the colour set just above with a transparent bar and dark
        // icons drawn over the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // Show this screen for 2 seconds before opening the dashboard
        openDashboard = Runnable {
            val mainIntent = Intent(baseContext, MainActivity::class.java)
            var finishedOnboardingWithAurora = false
            // When extras exist, the flag is read from them (false if the key is absent) and no
            // skip event is sent. The event is sent only when there are no extras and no user is
            // logged in.
            if (intent.extras != null) {
                finishedOnboardingWithAurora = intent.extras!!.getBoolean("FINISHED_ONBOARDING_WITH_AURORA", false)
            } else {
                // Log skip of create account
                if (!User.isUserLoggedIn) {
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("ONBOARDING", "skip_account")
                }
            }
            // Both extras are always set, so MainActivity always receives an explicit value.
            mainIntent.putExtra("FINISHED_ONBOARDING_WITH_AURORA", finishedOnboardingWithAurora)
            mainIntent.putExtra("NAVIGATE_TO_DASHBOARD_KEY", true)
            startActivity(mainIntent)
            // Finishing removes this screen, so back from the dashboard does not return here.
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        handler.postDelayed(openDashboard, 2000)
    }

    override fun onPause() {
        // Cancels a pending run so the dashboard never opens while this activity is paused.
        handler.removeCallbacks(openDashboard)
        super.onPause()
    }
}
