/*
 * Drives a three-step bulb assembly walkthrough. A ViewPager shows one setup fragment per step,
 * and both the arrow buttons and the fragments' own callbacks move between pages. Page scrolling
 * updates the progress bar and decides which controls are visible. On the last step a pairing
 * dialog opens, sized to the screen. When a result with request code 52 and RESULT_OK arrives, the
 * activity hands the accessory UUID extra back to its caller and finishes.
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
import kotlinx.android.synthetic.main.activity_a19_assembly.*
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.dialogfragments.PreSetupFragment
import me.jalnerel.jalnerel.fragments.A19SetupFragment
import me.jalnerel.jalnerel.models.Accessory

class A19AssemblyActivity : ServiceBoundActivity(), A19SetupFragment.A19SetupFragmentListener {
    companion object {
        const val TAG: String = "A19AssemblyActivity"

        /**
         * Sets the adapter page count and the progress bar maximum; the constants below are page
         * indices 0 to 2.
         */
        const val NUMBER_OF_STEPS = 3

        const val TURN_OFF_LIGHT_SWITCH = 0
        const val SCREW_BULB = 1
        const val PAIR_BULB = 2
    }

    override fun onNextButtonPressed() {
        // The literal 2 is the last index (PAIR_BULB), so advancing stops at the final page.
        if (viewPagerA19.currentItem != 2) {
            viewPagerA19.currentItem = viewPagerA19.currentItem + 1
        }
    }

    override fun onBackButtonPressed() {
        // Going back stops at the first page.
        if (viewPagerA19.currentItem != 0) {
            viewPagerA19.currentItem = viewPagerA19.currentItem - 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_a19_assembly)

        // A limit of 4 is more than the three pages, so every page stays attached once it has been
        // created.
        viewPagerA19.offscreenPageLimit = 4

        val fragmentManager: FragmentManager = supportFragmentManager
        val adapter = AssemblyPagerAdapter(fragmentManager)

        viewPagerA19.adapter = adapter

        progress_bar.max = NUMBER_OF_STEPS
        viewPagerA19.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // During a drag, position is the leftmost visible page, so progress reads 1 to 3
                // for pages 0 to 2; for example, dragging from page 1 toward page 2 keeps progress
                // at 2.
                progress_bar.progress = position + 1

                // The back arrow is hidden on the first and last pages; on the last page the
                // pairing button appears instead.
                previousStepArrow.visibility = if (position == TURN_OFF_LIGHT_SWITCH || position == PAIR_BULB) View.GONE else View.VISIBLE
                nextStepArrow.visibility = if (position == PAIR_BULB) View.GONE else View.VISIBLE
                bStartPairing.visibility = if (position == PAIR_BULB) View.VISIBLE else View.GONE
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
            }
        })

        viewPagerA19.currentItem = TURN_OFF_LIGHT_SWITCH
        previousStepArrow.setOnClickListener {
            onBackButtonPressed()
        }
        nextStepArrow.setOnClickListener {
            onNextButtonPressed()
        }

        exitButtonA19.setOnClickListener {
            this.finish()
        }

        bStartPairing.setOnClickListener {
            // The screen size in pixels is passed to the dialog; if windowManager is null, the
            // metrics stay at zero.
            var dm = DisplayMetrics()
            windowManager?.defaultDisplay?.getMetrics(dm)

            PreSetupFragment.newInstance(Accessory.TYPE.A19, dm.widthPixels, dm.heightPixels, false)
                    .show(supportFragmentManager, Accessory.TYPE.A19.name)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 52 with a success result is forwarded; any other result is ignored.
        if (requestCode == 52 && resultCode == Activity.RESULT_OK) {
            val intent = Intent()
            if (data != null) {
                // If data is null, the caller still gets RESULT_OK, but with an intent that has no
                // UUID extra.
                intent.putExtra("ACCESSORY_UUID_TAG", data.extras?.getString("ACCESSORY_UUID_TAG"))
            }
            setResult(Activity.RESULT_OK, intent)

            finish()
        }
    }

    private inner class AssemblyPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Caches created fragments by position through weak references, so a cleared reference
         * simply leads to a new instance.
         */
        internal var fragmentsList: SparseArray<WeakReference<Fragment>> = SparseArray(NUMBER_OF_STEPS)

        override fun getItem(position: Int): Fragment {
            JalnerelLog.d("A19AssemblyFragment", "Adapter")

            var fragment: Fragment? = fragmentsList.get(position)?.get()
            if (fragment == null) {
                // Each new fragment gets this activity as its listener, so its next and back
                // buttons reach the paging methods above.
                fragment = A19SetupFragment.newInstance(position).setFragmentListener(this@A19AssemblyActivity)
                fragmentsList.put(position, WeakReference(fragment))
            }

            return fragment!!
        }

        override fun getCount(): Int {
            return NUMBER_OF_STEPS
        }
    }
}
