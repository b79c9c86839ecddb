/*
 * No-argument action that starts a home sync by calling homesync(false) on the HomeSyncV2 instance
 * for its context; with a null context it does nothing.
 */
package me.jalnerel.jalnerel.models.dao

import android.content.Context
import kotlin.coroutines.Continuation
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2

private class DeleteHomeSyncAction(
    private val continuation: Continuation<Unit>,
    private val accessoryUUID: String,
    private val context: Context?,
    private val delete: Boolean
) : () -> Unit {
    override fun invoke() {
        context?.let { HomeSyncV2.getInstance(it).homesync(false) }
    }
}
