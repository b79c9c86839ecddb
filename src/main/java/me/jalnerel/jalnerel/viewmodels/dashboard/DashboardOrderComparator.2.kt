package me.jalnerel.jalnerel.viewmodels.dashboard

import me.jalnerel.jalnerel.models.utils.Ordered

/**
 * Elements must implement Ordered, otherwise the cast throws ClassCastException.
 */
class DashboardOrderComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as Ordered).dashboardOrder, (o2 as Ordered).dashboardOrder)
    }

}
