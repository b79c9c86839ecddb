/*
 * Sorts Ordered items ascending by dashboardOrder, the same comparison DashboardOrderComparator
 * makes.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import me.jalnerel.jalnerel.models.utils.Ordered

class RefreshDashboardOrderComparator : Comparator<Ordered> {
    override fun compare(o1: Ordered, o2: Ordered): Int {
        return compareValues(o1.dashboardOrder, o2.dashboardOrder)
    }
}
