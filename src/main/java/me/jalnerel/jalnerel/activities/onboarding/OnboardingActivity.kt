package me.jalnerel.jalnerel.activities.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.adapters.OnboardingPagerAdapter
import me.jalnerel.jalnerel.customui.MainViewTabPager
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.viewmodels.onboarding.OnboardingViewModel

/**
 * Onboarding pages: account, product choice, then assigning a paired accessory to a home and
 * room. Started from the splash screen, or after pairing with the accessory's UUID under
 * "assignAccessoryTag", which opens the assign page. Ends at OnboardingCompleteActivity.
 */
class OnboardingActivity : ServiceBoundActivity() {
    private lateinit var vm: OnboardingViewModel
    private lateinit var pagerAdapter: OnboardingPagerAdapter
    private lateinit var pager: MainViewTabPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        vm = ViewModelProvider(this).get(OnboardingViewModel::class.java)
        vm.isOnboarding = intent.getBooleanExtra("Onboarding", true)
        vm.accessoryUUID = intent.getStringExtra("assignAccessoryTag")
        vm.devicePaired = vm.accessoryUUID != null

        pager = findViewById(R.id.activity_onboarding_viewpager)
        pagerAdapter = OnboardingPagerAdapter(supportFragmentManager, this, vm)
        pager.adapter = pagerAdapter
        if (vm.devicePaired) {
            showPage(OnboardingPagerAdapter.ASSIGN_ACCESSORY_FRAGMENT_INDEX)
        }

        vm.currentPage.observe(this, Observer {
            findViewById<ImageView>(R.id.backButton).visibility = if (vm.shouldShowBackButton()) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.nextButton).visibility = if (vm.shouldShowNextButton()) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.nextButton).setText(vm.nextButtonText())
        })

        // The pages handle their own presses; only moves between pages are made here.
        vm.nextButtonPress.observe(this, Observer {
            if (it != true) return@Observer
            when (vm.currentPage.value) {
                OnboardingViewModel.CHOOSE_LOGIN_OPTION, OnboardingViewModel.CLOUD_ACCOUNT ->
                    showPage(OnboardingPagerAdapter.PRODUCT_FRAGMENT_INDEX)
                // Skipping the product choice ends onboarding without a device.
                OnboardingViewModel.CHOOSE_PRODUCT -> complete(Intent(this, OnboardingCompleteActivity::class.java))
            }
        })
        vm.backButtonPress.observe(this, Observer {
            if (it != true) return@Observer
            when (vm.currentPage.value) {
                OnboardingViewModel.CHOOSE_PRODUCT -> if (!Constants.DISABLE_LOGIN) showPage(OnboardingPagerAdapter.ACCOUNT_FRAGMENT_INDEX)
                OnboardingViewModel.CHOOSE_LOGIN_OPTION, OnboardingViewModel.CLOUD_ACCOUNT -> finish()
                // A paired accessory has to be assigned before leaving.
                OnboardingViewModel.ASSIGN_ACCESSORY -> if (!vm.devicePaired) showPage(OnboardingPagerAdapter.PRODUCT_FRAGMENT_INDEX)
            }
        })

        findViewById<ImageView>(R.id.backButton).setOnClickListener { vm.backButtonPress.value = true }
        findViewById<TextView>(R.id.nextButton).setOnClickListener { vm.nextButtonPress.value = true }
    }

    /**
     * Takes an adapter index; with login disabled the adapter has no account page before it.
     */
    private fun showPage(index: Int) {
        val position = if (Constants.DISABLE_LOGIN && index > 0) index - 1 else index
        pager.currentItem = position
        SharedPreferenceHelpers.putOnboardingProgress(this, index)
    }

    /**
     * Called by the rooms page once the paired accessory has been given its room.
     */
    fun finishOnboarding(success: Boolean) {
        complete(Intent(this, OnboardingCompleteActivity::class.java)
                .putExtra("FINISHED_ONBOARDING_WITH_AURORA", success))
    }

    private fun complete(intent: Intent) {
        SharedPreferenceHelpers.putFinishOnboarding(this, pagerAdapter.count)
        // The onboarding and setup screens below are not returned to.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    override fun onBackPressed() {
        // Route the system back press through the view model
        vm.backButtonPress.value = true
    }
}
