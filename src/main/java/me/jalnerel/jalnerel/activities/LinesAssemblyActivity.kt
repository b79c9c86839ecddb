/*
 * Guides the user through six assembly steps in a ViewPager: five setup pages, then a final
 * pre-pairing page. The arrow buttons and the setup fragments' own next and back callbacks move
 * the pager one page at a time, stopping at the first and last step. A scroll listener updates the
 * progress bar and shows or hides the arrows and the start-pairing button for each page. Start
 * pairing opens a PreSetupFragment sized to the screen, and an OK result for request code 52
 * finishes this activity with OK as well.
 */
package me.jalnerel.jalnerel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.activity_lines_assembly.*
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.dialogfragments.PreSetupFragment
import me.jalnerel.jalnerel.fragments.LinesPrePairingFragment
import me.jalnerel.jalnerel.fragments.LinesSetupFragment
import me.jalnerel.jalnerel.models.Accessory

class LinesAssemblyActivity : ServiceBoundActivity(), LinesSetupFragment.LinesSetupFragmentListener {

    companion object {
        const val TAG = "LinesAssemblyActivity"

        /**
         * Serves as the adapter's page count, so it must equal PRE_PAIRING_STEP + 1 for the
         * pre-pairing page to be the last page.
         */
        const val NUMBER_OF_STEPS = 6

        const val PREPARE_YOUR_SURFACE = 0
        const val DESIGN_YOUR_LAYOUT = 1
        const val CONNECT_AND_POWER_ON = 2
        const val MOUNTING_YOUR_LINES = 3
        const val SECURE_YOUR_LINES = 4
        const val PRE_PAIRING_STEP = 5
    }

    /**
     * Moves forward one page unless already on the pre-pairing page, so the index never goes past
     * the last step.
     */
    override fun onNextButtonPressed() {
        if (viewPagerLines.currentItem != PRE_PAIRING_STEP)
            viewPagerLines.currentItem = viewPagerLines.currentItem + 1
    }

    /**
     * Moves back one page unless on the first step, so the index never drops below zero.
     */
    override fun onBackButtonPressed() {
        if (viewPagerLines.currentItem != PREPARE_YOUR_SURFACE)
            viewPagerLines.currentItem = viewPagerLines.currentItem - 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lines_assembly)

        // Viewpager will only offScreenPageLimit number of pages on each side
        viewPagerLines.offscreenPageLimit = PRE_PAIRING_STEP - 1

        val fm = supportFragmentManager
        val adapter = AssemblyPagerAdapter(fm)

        viewPagerLines.adapter = adapter

        viewPagerLines.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // ViewPager reports the left-hand page while a swipe is in progress. Swiping from
                // page 2 to page 3 shows progress 3 until page 3 is reached, then shows 4.
                progress_bar.progress = position + 1
                // The back arrow is hidden on the first page and on the last page. The next arrow
                // is hidden only on the last page, where bStartPairing appears in its place.
                previousStepArrow.visibility = if (position == PREPARE_YOUR_SURFACE || position == PRE_PAIRING_STEP)
                    View.GONE
                else
                    View.VISIBLE
                nextStepArrow.visibility = if (position == PRE_PAIRING_STEP)
                    View.GONE
                else
                    View.VISIBLE
                bStartPairing.visibility = if (position == PRE_PAIRING_STEP) View.VISIBLE else View.GONE
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        viewPagerLines.currentItem = PREPARE_YOUR_SURFACE

        previousStepArrow.setOnClickListener {
            onBackButtonPressed()
        }

        nextStepArrow.setOnClickListener {
            onNextButtonPressed()
        }

        exitButtonLines.setOnClickListener { finish() }

        bStartPairing.setOnClickListener {
            // Fills the metrics from the default display so the dialog gets the screen size in
            // pixels. If windowManager is null, the width and height stay 0.
            val displayMetrics = DisplayMetrics()
            windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            val preSetupFragment = PreSetupFragment.newInstance(
                Accessory.TYPE.LINES, displayMetrics.widthPixels,
                displayMetrics.heightPixels, false
            )
            preSetupFragment.show(supportFragmentManager, Accessory.TYPE.LINES.name)
        }
    }

    /**
     * Keeps weakly referenced fragments by position. Once a fragment has been collected, getItem
     * builds a new one and overwrites that slot.
     */
    private inner class AssemblyPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        internal var fragmentsList: SparseArray<WeakReference<Fragment>> = SparseArray(NUMBER_OF_STEPS)

        override fun getCount(): Int {
            return NUMBER_OF_STEPS
        }

        override fun getItem(position: Int): Fragment {
            JalnerelLog.d("LinesAssemblyFragment", "Adapter")
            var fragment: Fragment? = fragmentsList.get(position)?.get()
            if (fragment == null) {
                if (position == PRE_PAIRING_STEP)
                    fragment = LinesPrePairingFragment.newInstance()
                else
                    fragment = LinesSetupFragment.newInstance(position).setFragmentListener(
                        this@LinesAssemblyActivity
                    )
                fragmentsList.put(position, WeakReference(fragment))
            }
            // Both branches above assign a fragment, so the non-null assertion holds.
            return fragment!!
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 52 together with RESULT_OK closes this activity. Any other code or
        // result leaves the user on the current step.
        if (requestCode == 52) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

}
