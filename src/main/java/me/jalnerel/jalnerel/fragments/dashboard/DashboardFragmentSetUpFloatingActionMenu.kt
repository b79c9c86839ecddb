/*
 * Makes floatingActionMenu close on outside touches and toggle open or closed, with animation,
 * whenever its menu button is tapped.
 */
package me.jalnerel.jalnerel.fragments.dashboard

suspend fun DashboardFragment.setUpFloatingActionMenu() {
        with (floatingActionMenu) {
                setClosedOnTouchOutside(true)
                setOnMenuButtonClickListener {
                        toggle(true)
                        clearAnimation()
                }
        }
}
