/*
 * Runs the canvas assembly guide as a pager of seven step fragments, which call back here when the
 * user picks a mounting solution or presses pair. The adapter records each step fragment it
 * builds, so that page selection can pass the stored choice to the step on screen while that
 * fragment and its view still exist. Picking a solution stores it and jumps past the choosing
 * step. Pairing opens a pre-setup dialog sized to the display, and a result for request code 52
 * with RESULT_OK closes the guide with RESULT_OK.
 */
package me.jalnerel.jalnerel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.dialogfragments.PreSetupFragment
import me.jalnerel.jalnerel.fragments.CanvasAssemblyFragment
import me.jalnerel.jalnerel.models.Accessory

/**
 * Canvas assembly guide: the seven CanvasAssemblyFragment steps. Step 3 picks tape or frame,
 * which steps 4 and 5 describe; step 6 holds the pair button.
 */
class CanvasAssemblyActivity : ServiceBoundActivity(), CanvasAssemblyFragment.CanvasAssemblyFragmentListener {
    companion object {
        const val TAG = "CanvasAssemblyActivity"
        const val NUMBER_OF_STEPS = 7
        /**
         * Index of the step that offers tape or frame; picking one moves the pager to index 4.
         */
        const val MOUNTING_SOLUTION_STEP = 3
    }

    /**
     * Held weakly so this map does not keep alive fragments the state adapter has let go; get()
     * may then return null.
     */
    private val fragmentsList = SparseArray<WeakReference<CanvasAssemblyFragment>>(NUMBER_OF_STEPS)
    /**
     * 0 is tape, 1 is frame; tape until the user picks.
     */
    private var mountingSolution = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_canvas_assembly)

        val pager = findViewById<ViewPager>(R.id.viewPagerCanvas)
        pager.adapter = AssemblyPagerAdapter(supportFragmentManager)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // Runs on every scroll frame, so progress and arrows follow the leftmost visible page:
            // position 0 hides the back arrow, position 6 hides the next arrow, and progress goes
            // from 1 to 7.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                findViewById<ProgressBar>(R.id.progress_bar).progress = position + 1
                findViewById<ImageView>(R.id.previousStepArrow).visibility = if (position == 0) View.GONE else View.VISIBLE
                findViewById<ImageView>(R.id.nextStepArrow).visibility = if (position == NUMBER_OF_STEPS - 1) View.GONE else View.VISIBLE
            }

            override fun onPageSelected(position: Int) {
                // The tape and frame steps show the text for the chosen mounting solution.
                fragmentsList[position]?.get()?.takeIf { it.view != null }?.setMountingSolution(mountingSolution)
            }
        })

        findViewById<ImageView>(R.id.previousStepArrow).setOnClickListener {
            if (pager.currentItem > 0) pager.currentItem = pager.currentItem - 1
        }
        findViewById<ImageView>(R.id.nextStepArrow).setOnClickListener {
            if (pager.currentItem < NUMBER_OF_STEPS - 1) pager.currentItem = pager.currentItem + 1
        }
        findViewById<ImageView>(R.id.exitButtonCanvas).setOnClickListener {
            finish()
        }
    }

    override fun onMountingSolutionSelected(mountingSolution: Int) {
        this.mountingSolution = mountingSolution
        // Moving to index 4 fires onPageSelected, which hands that step the value just stored.
        findViewById<ViewPager>(R.id.viewPagerCanvas).currentItem = MOUNTING_SOLUTION_STEP + 1
    }

    override fun onPairButtonPressed() {
        val displayMetrics = DisplayMetrics()
        // If windowManager is null, the dialog gets DisplayMetrics' default width and height.
        windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        PreSetupFragment.newInstance(Accessory.TYPE.CANVAS, displayMetrics.widthPixels, displayMetrics.heightPixels, false)
            .show(supportFragmentManager, Accessory.TYPE.CANVAS.name)
    }

    private inner class AssemblyPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // A fragment rebuilt for the same position replaces the old entry, so page changes
            // reach the newest one.
            val fragment = CanvasAssemblyFragment.newInstance(position).setFragmentListener(this@CanvasAssemblyActivity)
            fragmentsList.put(position, WeakReference(fragment))
            return fragment
        }

        override fun getCount(): Int {
            return NUMBER_OF_STEPS
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A finished pairing closes the guide and tells the caller.
        if (requestCode == 52 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
