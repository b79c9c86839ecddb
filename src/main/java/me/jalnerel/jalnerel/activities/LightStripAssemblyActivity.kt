/*
 * Walks the user through light strip assembly as a four-page ViewPager of LightStripSetupFragment
 * steps. The arrow buttons and the fragments' own callbacks both move the pager one page at a time
 * through onNextButtonPressed and onBackButtonPressed. A page listener keeps the progress bar, the
 * arrows and the pairing button in step with the current page. On the last page, the pairing
 * button opens a PreSetupFragment dialog. A result of RESULT_OK for request code 52 closes the
 * activity with that result.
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
import kotlinx.android.synthetic.main.activity_light_strip_assembly.*
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.dialogfragments.PreSetupFragment
import me.jalnerel.jalnerel.fragments.LightStripSetupFragment
import me.jalnerel.jalnerel.models.Accessory

class LightStripAssemblyActivity : ServiceBoundActivity(), LightStripSetupFragment.LightStripSetupFragmentListener {

    override fun onNextButtonPressed() {
        // Stops at the last page index (3), so next on the final step does nothing.
        if (viewPagerLightStrip.currentItem != (NUMBER_OF_STEPS - 1)) {
            viewPagerLightStrip.currentItem += 1
        }
    }

    override fun onBackButtonPressed() {
        if (viewPagerLightStrip.currentItem != 0) {
            viewPagerLightStrip.currentItem = viewPagerLightStrip.currentItem - 1
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_light_strip_assembly)

        // A limit of 4 covers every page, so all step fragments stay alive instead of being
        // destroyed and rebuilt while paging.
        viewPagerLightStrip.offscreenPageLimit = NUMBER_OF_STEPS

        val adapter = AssemblyPagerAdapter(this.supportFragmentManager)
        viewPagerLightStrip.adapter = adapter

        progress_bar.max = NUMBER_OF_STEPS

        viewPagerLightStrip.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Progress runs from 1 to max, so the first page shows 1 of 4 and the GESTURES
                // page shows 4 of 4.
                progress_bar.progress = position + 1
                // onPageScrolled reports the leftmost visible page and fires throughout a swipe.
                // The controls therefore follow that page: no back arrow on the first or last
                // step, and no next arrow on the last.
                previousStepArrow.visibility = if (position == MEASURE || position == GESTURES) View.GONE else View.VISIBLE
                nextStepArrow.visibility = if (position == GESTURES) View.GONE else View.VISIBLE

                // Pairing can start only from the final GESTURES step.
                bStartPairing.visibility = if (position == GESTURES) View.VISIBLE else View.GONE
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageSelected(position: Int) {

            }
        })

        viewPagerLightStrip.currentItem = 0


        previousStepArrow.setOnClickListener { onBackButtonPressed() }
        nextStepArrow.setOnClickListener {  onNextButtonPressed() }

        exitButtonLightStrip.setOnClickListener {
            finish()
        }


        bStartPairing.setOnClickListener {
            val metrics = DisplayMetrics()
            // The screen's pixel size is measured here and passed to PreSetupFragment along with
            // the light strip type.
            windowManager?.defaultDisplay?.getMetrics(metrics)

            val fragment = PreSetupFragment.newInstance(
                Accessory.TYPE.LIGHT_STRIPS, metrics.widthPixels,
                metrics.heightPixels, false
            )
            fragment.show(supportFragmentManager, Accessory.TYPE.LIGHT_STRIPS.name)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 52) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private inner class AssemblyPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        /**
         * Weak references let step fragments be garbage-collected. When a reference is empty,
         * getItem builds a new fragment and stores it again.
         */
        internal var fragmentsList: SparseArray<WeakReference<Fragment>> = SparseArray(NUMBER_OF_STEPS)

        override fun getItem(position: Int): Fragment {
            JalnerelLog.d("LightStripAssemblyFragment", "Adapter")
            var fragment: Fragment? = fragmentsList[position]?.get()
            if (fragment == null) {
                // setFragmentListener returns the fragment, so the new instance is stored with
                // this activity already attached as its listener.
                fragment = LightStripSetupFragment.newInstance(position).setFragmentListener(this@LightStripAssemblyActivity)
                fragmentsList.put(position, WeakReference<Fragment>(fragment))
            }
            // The fragment is never null here, because the branch above assigns it whenever the
            // cache lookup gives null.
            return fragment!!
        }

        override fun getCount(): Int {
            return NUMBER_OF_STEPS
        }
    }

    companion object {

        const val TAG = "LightStripAssemblyActivity"

        /**
         * Must match the pager's page count, the offscreen limit and the progress bar max. The
         * step constants below are pager positions 0 to 3.
         */
        const val NUMBER_OF_STEPS = 4

        const val MEASURE = 0

        const val CUT = 1

        const val PAIR_STRIP = 2

        const val GESTURES = 3
    }


}
