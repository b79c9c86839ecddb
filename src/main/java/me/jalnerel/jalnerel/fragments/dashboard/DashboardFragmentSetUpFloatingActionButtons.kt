/*
 * Wires the dashboard's scroll view and floating action buttons once the fragment has a view.
 * Scrolling hides the floating action menu when the content can no longer move down and shows it
 * again otherwise. The four create buttons all report to the fragment's shared onClickListener.
 * Every lookup goes through view!!, so calling this before the view exists or after it is
 * destroyed throws.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import androidx.core.widget.NestedScrollView
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.dashboard.LockableNestedScrollView

suspend fun DashboardFragment.setUpFloatingActionButtons() {
        view!!.findViewById<LockableNestedScrollView>(R.id.scrollView)?.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
                if (!view!!.findViewById<LockableNestedScrollView>(R.id.scrollView).canScrollVertically(1)) {
                        val nestedScrollView = view!!.findViewById<FloatingActionMenu>(R.id.fab)
                        // The isMenuHidden checks avoid repeated hide or show calls on every
                        // scroll event; false switches off the animation.
                        if (!nestedScrollView.isMenuHidden) {
                                view!!.findViewById<FloatingActionMenu>(R.id.fab).hideMenu(false)
                        }
                } else {
                        val nestedScrollView = view!!.findViewById<FloatingActionMenu>(R.id.fab)
                        if (nestedScrollView.isMenuHidden) {
                                view!!.findViewById<FloatingActionMenu>(R.id.fab).showMenu(false)
                        }
                }
        })

        // One listener serves all four buttons, and onClick receives the tapped view, which is how
        // it can tell them apart; missing ids are skipped by the safe call.
        view!!.findViewById<FloatingActionButton>(R.id.fab_create_basic_scene)?.setOnClickListener(onClickListener)
        view!!.findViewById<FloatingActionButton>(R.id.fab_create_paint_scene)?.setOnClickListener(onClickListener)
        view!!.findViewById<FloatingActionButton>(R.id.fab_create_dynamic_scene)?.setOnClickListener(onClickListener)
        view!!.findViewById<FloatingActionButton>(R.id.fab_create_playlist)?.setOnClickListener(onClickListener)
}
