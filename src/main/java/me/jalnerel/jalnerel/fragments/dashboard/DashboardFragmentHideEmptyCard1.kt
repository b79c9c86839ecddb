/*
 * Exposes a DashboardFragment's topLayout as a bound mutable property reference, so the layout can
 * be fetched or swapped through it.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.widget.RelativeLayout
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DashboardFragmentHideEmptyCard1(
    fragment: DashboardFragment
) : MutablePropertyReference0Impl (fragment, DashboardFragment::class.java, "topLayout",
        "getTopLayout()Landroid/widget/RelativeLayout;", 0) {
    override fun get() = (receiver as DashboardFragment).topLayout

    /**
     * Only a RelativeLayout passes the cast; anything else, null included, throws before topLayout
     * is touched.
     */
    override fun set(value: Any?) {
        (receiver as DashboardFragment).topLayout = value as RelativeLayout
    }
}
