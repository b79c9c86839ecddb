/*
 * Shows a dashboard onboarding overlay. It first checks the accessory count and the stored flag,
 * then records the flag and moves to the first tab. After that it inflates the overlay into the
 * root layout, adds tap-to-dismiss handlers and starts the arrow animation.
 */
package me.jalnerel.jalnerel.activities.dashboard

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.MainViewTabPager
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

private class FirstTimeOnboardingAction(
        private val activity: MainActivity
): Runnable {
    override fun run() {
        // Goes on only when there is at least one accessory and getIsFirstTime returns false.
        if (activity.vm.getAccessoriesSize() <= 0 ||  SharedPreferenceHelpers.getIsFirstTime(activity)) return
        // The flag is written before the overlay is built, so later steps do not affect it.
        SharedPreferenceHelpers.putIsFirstTime(activity)

        // if in another tab, switch to the explore tab
        if (activity.currentTab != 0) {
            activity.supportActionBar?.setDisplayShowTitleEnabled(true)
            // The tab bar, pager and currentTab are all set to the first tab so they agree.
            activity.findViewById<BottomNavigationView>(R.id.tab_bar)!!.selectedItemId = R.id.action_explore
            activity.findViewById<MainViewTabPager>(R.id.pager)!!.setCurrentItem(0, true)
            activity.currentTab = 0
        }

        // inflate onboarding
        activity.firstTimeLayout =
                LayoutInflater.from(activity).inflate(R.layout.dashboard_onboarding_overlay, null) as RelativeLayout
        activity.findViewById<RelativeLayout>(R.id.rootLayout)?.addView(activity.firstTimeLayout)

        activity.firstTimeLayout?.setOnClickListener {
            activity.findViewById<RelativeLayout>(R.id.rootLayout)!!.removeView(activity.firstTimeLayout)
        }
        // Each direct child gets the same dismiss handler, so tapping any of them also removes the
        // overlay.
        for (i in 0 until activity.firstTimeLayout!!.childCount) {
            activity.firstTimeLayout?.getChildAt(i)?.setOnClickListener {
                activity.findViewById<RelativeLayout>(R.id.rootLayout)?.removeView(activity.firstTimeLayout)
            }
        }

        val exploreArrow = activity.firstTimeLayout!!.findViewById<ImageView>(R.id.exploreArrow)
        // The overlay height is the root height minus the tab bar height, so the bottom navigation
        // stays uncovered.
        activity.firstTimeLayout?.layoutParams?.height = activity.findViewById<RelativeLayout>(R.id.rootLayout)!!.height -
                activity.findViewById<BottomNavigationView>(R.id.tab_bar)!!.height
        activity.firstTimeLayout?.post {
            // Runs after layout, once the width has been measured. With a width of 1000 and an
            // arrow width of 80, x = 400 + 100 - 40 = 460.
            val screenQuarter = activity.firstTimeLayout?.width?.toFloat()
            // center the arrow horizontally on the overlay
            exploreArrow.x = (screenQuarter!!.times(2)).div(5) + screenQuarter.div(10) - exploreArrow.width / 2f
        }
        if (exploreArrow != null) {
            exploreArrow.setOnClickListener {
                activity.findViewById<RelativeLayout>(R.id.rootLayout)!!.removeView(activity.firstTimeLayout)
            }
        }
        exploreArrow.startAnimation(activity.translateAnimation)
    }
}
