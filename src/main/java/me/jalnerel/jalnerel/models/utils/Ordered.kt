package me.jalnerel.jalnerel.models.utils

/**
 * An item with a position on the dashboard, sorted by DashboardOrderComparator.
 */
interface Ordered {
    var dashboardOrder: Int
}
