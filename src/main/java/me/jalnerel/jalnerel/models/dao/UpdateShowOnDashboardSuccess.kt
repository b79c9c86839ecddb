/*
 * Success callback for the dashboard update that invokes the optional callback when present.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm

internal class UpdateShowOnDashboardSuccess(private val callback: (() -> Unit)?): Realm.Transaction.OnSuccess {

    override fun onSuccess() {
        callback?.invoke()
    }
}
