/*
 * Exposes the auroraPagerAdapter of one DashboardFragment as a bound mutable property reference,
 * so the pager adapter can be read or replaced through it.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DashboardFragmentUpdateAccessoryList3(
    fragment: DashboardFragment
) : MutablePropertyReference0Impl (fragment, DashboardFragment::class.java, "auroraPagerAdapter",
        "getAuroraPagerAdapter()Lme/jalnerel/jalnerel/fragments/dashboard/AuroraPagerAdapter;", 0) {
    override fun get() = (receiver as DashboardFragment).auroraPagerAdapter

    /**
     * The cast accepts only an AuroraPagerAdapter; null or another type throws before the
     * fragment's adapter is reassigned.
     */
    override fun set(value: Any?) {
        (receiver as DashboardFragment).auroraPagerAdapter = value as AuroraPagerAdapter
    }
}
