/*
 * Runs the hexagon assembly walkthrough: a six-page ViewPager whose arrows, progress bar and
 * pairing button follow the current page, ending in a pre-setup dialog. Setup fragments step the
 * pager through the listener methods, just as the arrow clicks do. The adapter creates the
 * fragments lazily and keeps them in a weak cache. When an activity started for request code 52
 * returns OK, that result is passed to this activity's caller and the activity closes.
 */
package me.jalnerel.jalnerel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.dialogfragments.PreSetupFragment
import me.jalnerel.jalnerel.fragments.HexagonPrePairingFragment
import me.jalnerel.jalnerel.fragments.HexagonsSetupFragment
import me.jalnerel.jalnerel.models.Accessory

/**
 * Acts as the listener for the hexagon setup fragments, so their buttons can drive the pager.
 */
class HexagonAssemblyActivity : ServiceBoundActivity(), HexagonsSetupFragment.HexagonsSetupFragmentListener {
    companion object {
        const val TAG = "HexagonAssemblyActivity"

        /**
         * getCount returns this value, so it must cover step indices 0 through 5.
         */
        const val NUMBER_OF_STEPS = 6

        // steps
        const val PREPARE_YOUR_SURFACE = 0
        const val CHOOSE_YOUR_LAYOUT_STEP = PREPARE_YOUR_SURFACE + 1
        const val MOUNTING_PLATE_STEP = CHOOSE_YOUR_LAYOUT_STEP + 1
        const val PRESS_LIGHT_PANELS_STEP = MOUNTING_PLATE_STEP + 1
        const val PLUG_POWER_STEP = PRESS_LIGHT_PANELS_STEP + 1
        /**
         * Index 5 is the final page, where forward navigation ends and pairing begins.
         */
        const val PRE_PAIRING_STEP = PLUG_POWER_STEP + 1
    }

    override fun onNextButtonPressed() {
        // Advances one page unless already on the pre-pairing page, so from 5 a press does
        // nothing.
        if (findViewById<ViewPager>(R.id.viewPagerHexagon).currentItem != PRE_PAIRING_STEP) {
            findViewById<ViewPager>(R.id.viewPagerHexagon).currentItem = findViewById<ViewPager>(R.id.viewPagerHexagon).currentItem + 1
        }
    }

    override fun onBackButtonPressed() {
        // Goes back one page unless already on the first page.
        if (findViewById<ViewPager>(R.id.viewPagerHexagon).currentItem != PREPARE_YOUR_SURFACE) {
            findViewById<ViewPager>(R.id.viewPagerHexagon).currentItem = findViewById<ViewPager>(R.id.viewPagerHexagon).currentItem - 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hexagons_assembly)

        val assemblyPagerAdapter = AssemblyPagerAdapter(supportFragmentManager)

        // Keeps up to four pages on each side attached, which with six pages leaves few pages to
        // rebuild while swiping.
        findViewById<ViewPager>(R.id.viewPagerHexagon).offscreenPageLimit = 4
        findViewById<ViewPager>(R.id.viewPagerHexagon).adapter = assemblyPagerAdapter
        findViewById<ViewPager>(R.id.viewPagerHexagon).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // The progress bar counts from 1, so the first page shows 1 and the pre-pairing
                // page shows 6.
                findViewById<ProgressBar>(R.id.progress_bar).progress = position + 1
                // The back arrow is shown only on pages 1 through 4; the first page has nothing
                // before it, and the last page offers pairing instead.
                findViewById<ImageView>(R.id.previousStepArrow).visibility = if (position == PREPARE_YOUR_SURFACE || position == PRE_PAIRING_STEP) View.GONE else View.VISIBLE
                findViewById<ImageView>(R.id.nextStepArrow).visibility = if (position == PRE_PAIRING_STEP) View.GONE else View.VISIBLE
                // The start-pairing button appears only on the pre-pairing page.
                findViewById<Button>(R.id.bStartPairing).visibility = if (position == PRE_PAIRING_STEP) View.VISIBLE else View.GONE
            }

            override fun onPageSelected(position: Int) {
            }
        })
        // Always opens on the first step.
        findViewById<ViewPager>(R.id.viewPagerHexagon).currentItem = 0

        findViewById<ImageView>(R.id.previousStepArrow).setOnClickListener {
            onBackButtonPressed()
        }
        findViewById<ImageView>(R.id.nextStepArrow).setOnClickListener {
            onNextButtonPressed()
        }
        findViewById<ImageView>(R.id.exitButtonHexagon).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.bStartPairing).setOnClickListener {
            val displayMetrics = DisplayMetrics()
            // If the window manager or display is null, the metrics stay at their zero defaults.
            windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            // Opens the pre-setup dialog for the ULP type with the screen size in pixels, tagged
            // with the ULP type name.
            PreSetupFragment.newInstance(Accessory.TYPE.ULP, displayMetrics.widthPixels, displayMetrics.heightPixels, false).show(supportFragmentManager, Accessory.TYPE.ULP.name)
        }
    }

    private inner class AssemblyPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Weak references let cached fragments be collected; getItem recreates any that are gone.
         */
        internal var fragmentsList = SparseArray<WeakReference<Fragment>>(NUMBER_OF_STEPS)
        override fun getItem(position: Int): Fragment {
            JalnerelLog.d("HexagonAssemblyFragment", "Adapter")
            // Reuses a cached fragment when one is still reachable.
            var fragment: Fragment? = fragmentsList[position]?.get()
            if (fragment == null) {
                if (position == PRE_PAIRING_STEP) {
                    fragment = HexagonPrePairingFragment.newInstance()
                } else {
                    // Passes the step index so the fragment shows the right step, and passes the
                    // activity as the listener for next and back.
                    fragment = HexagonsSetupFragment.newInstance(position).setFragmentListener(this@HexagonAssemblyActivity)
                }
                fragmentsList.put(position, WeakReference(fragment))
            }
            // Every branch above assigns a fragment, so the assertion holds.
            return fragment!!
        }

        override fun getCount(): Int {
            return NUMBER_OF_STEPS
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request code 52 closes the flow, and that OK is returned to this
        // activity's caller.
        if (requestCode == 52 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

}
