/*
 * Hosts the account login flow in one AccountFragment and drives the toolbar's back and next
 * buttons and the status bar styling from an OnboardingViewModel. Button clicks and the system
 * back key only set LiveData flags on the view model. Changes to currentPage then redraw button
 * visibility, label and colours. A back press on one of the listed pages either pops the
 * AccountFragment's child back stack or finishes with RESULT_OK. setUpViewModel must run after
 * setContentView, because its observers and listeners look up views by id.
 */
package me.jalnerel.jalnerel.activities.onboarding

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.fragments.login.AccountFragment
import me.jalnerel.jalnerel.viewmodels.onboarding.OnboardingViewModel

class LoginActivity : ServiceBoundActivity() {
    private lateinit var vm: OnboardingViewModel
    /**
     * Assigned only on first creation. After recreation from saved state it is looked up again
     * from the fragment manager.
     */
    private var accountFragment: AccountFragment? = null

    companion object {
        /**
         * Held in the companion, so it is shared by every LoginActivity instance and outlives each
         * one. This class only declares it.
         */
        var cloudSyncAvailable = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // On M and above the layout extends under a transparent status bar, so the toolbar is
        // pushed down 24dp to stay below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(Integer.MIN_VALUE)
            window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            // The new WRAP_CONTENT params replace the toolbar's params from the layout file,
            // dropping any other layout rules it had.
            val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            lp.setMargins(0, Helpers.dpToPx(24), 0, 0)
            findViewById<View>(R.id.toolbar).layoutParams = lp
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.addFlags(Integer.MIN_VALUE)
            window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarColor)
        }

        // After recreation the fragment manager has already restored the fragment, so adding it
        // again would put a second instance in fragmentView.
        if (savedInstanceState == null) {
            accountFragment = AccountFragment.newInstance(false)
            supportFragmentManager.beginTransaction().add(R.id.fragmentView, accountFragment!!).commit()
        } else {
            // as? yields null if the container holds some other fragment type. In that case
            // onBackButtonClicked does nothing.
            accountFragment = supportFragmentManager.findFragmentById(R.id.fragmentView) as? AccountFragment
        }

        setUpViewModel()
    }

    private fun setUpViewModel() {
        vm = ViewModelProvider(this).get(OnboardingViewModel::class.java)

        // The emitted page value is ignored; all button state is re-read from the view model. The
        // colour is set twice: setToolBarColorTheme runs last and overrides it for both known
        // themes.
        vm.currentPage.observe(this, Observer {
            findViewById<ImageView>(R.id.backButton).visibility = if (vm.shouldShowBackButton()) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.nextButton).visibility = if (vm.shouldShowNextButton()) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.nextButton).setText(vm.nextButtonText())
            setNavigationButtonColour(vm.getNavigationButtonColour())
            setToolBarColorTheme(vm.getStatusBarTheme())
        })

        vm.backButtonPress.observe(this, Observer {
            if (it ?: return@Observer) {
                // Only these five pages react to back. On any other page, or when no page is set,
                // the press does nothing here.
                when(vm.currentPage.value ?: return@Observer) {
                    "login_page" -> onBackButtonClicked()
                    "edit_account" -> onBackButtonClicked()
                    "cloud_account" -> onBackButtonClicked()
                    "choose_login_option" -> onBackButtonClicked()
                    "create_account_enter_name" -> onBackButtonClicked()
                    else -> { }
                }
            }
        })

        // Clicks publish to the view model instead of navigating. nextButtonPress is not observed
        // in this class.
        findViewById<ImageView>(R.id.backButton).setOnClickListener { vm.backButtonPress.value = true }
        findViewById<TextView>(R.id.nextButton).setOnClickListener { vm.nextButtonPress.value = true }
    }

    private fun setNavigationButtonColour(colourResId: Int) {
        findViewById<TextView>(R.id.nextButton).setTextColor(resources.getColor(colourResId))
        findViewById<ImageView>(R.id.backButton).setColorFilter(resources.getColor(colourResId))
    }

    private fun onBackButtonClicked() {
        // If accountFragment is null, the press is dropped and the activity stays open.
        accountFragment?.let {
            // Popping is tried only when no showAccountTag child exists or an editAccountTag child
            // does. For example, with showAccountTag present and no editAccountTag, the activity
            // finishes even if the back stack has entries.
            if (it.childFragmentManager.findFragmentByTag("showAccountTag") == null || it.childFragmentManager.findFragmentByTag("editAccountTag") != null) {
                // Step back inside the account flow while the child back stack has entries
                if (it.childFragmentManager.backStackEntryCount != 0) {
                    it.childFragmentManager.popBackStack()
                    return
                }
            }
            // Otherwise leave the login flow
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * On M and above, dark icons set the light-status-bar flag while keeping the fullscreen
     * layout, and light icons clear it. Below M only the button colours change. Any other theme
     * leaves the colour from getNavigationButtonColour.
     */
    private fun setToolBarColorTheme(theme: OnboardingViewModel.StatusBarTheme) {
        when (theme) {
            OnboardingViewModel.StatusBarTheme.STATUS_BAR_DARK_ICONS -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
                setNavigationButtonColour(R.color.textColorDarkGrey)
            }
            OnboardingViewModel.StatusBarTheme.STATUS_BAR_LIGHT_ICONS -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
                setNavigationButtonColour(R.color.white)
            }
            else -> { }
        }
    }

    /**
     * super is not called, so the system back key never finishes directly; it takes the same path
     * as the toolbar back button.
     */
    override fun onBackPressed() {
        // Route the system back press through the view model
        vm.backButtonPress.value = true
    }
}
