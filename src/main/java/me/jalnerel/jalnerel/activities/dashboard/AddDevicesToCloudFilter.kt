/*
 * Keeps an accessory unless it is essentials, invalid and already provisioned, all three at once.
 */
package me.jalnerel.jalnerel.activities.dashboard

import me.jalnerel.jalnerel.models.Accessory

private object AddDevicesToCloudFilter: Function1<Accessory, Boolean> {
    override fun invoke(it: Accessory): Boolean {
        return !it.isEssentials || it.isValid || !it.isProvisioned
    }
}
