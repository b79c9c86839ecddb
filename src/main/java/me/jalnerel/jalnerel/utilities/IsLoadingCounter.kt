/*
 * Tracks in-progress operations as a synchronized set of string ids, added when work starts and
 * removed when it ends; after each change the optional listener receives the id and can query
 * isLoading or isLoadingId for the new state.
 */
package me.jalnerel.jalnerel.utilities

import java.util.Collections

class IsLoadingCounter (private var isLoadingChangedListener: IsLoadingChangedListener? = null) {

    private val isLoadingHashSet = Collections.synchronizedSet(LinkedHashSet<String>())

    interface IsLoadingChangedListener {
        fun isLoadingChanged(loadingId: String)
    }

    fun setIsLoadingChangedListener(isLoadingChangedListener: IsLoadingChangedListener) {
        this.isLoadingChangedListener = isLoadingChangedListener
    }

    fun addToLoading(loadingId: String? = null) {
        loadingId ?: return
        isLoadingHashSet.add(loadingId)
        // The listener is notified even if the id was already present.
        isLoadingChangedListener?.isLoadingChanged(loadingId)
    }

    fun removeFromLoading(loadingId: String?) {
        loadingId ?: return
        isLoadingHashSet.remove(loadingId)
        isLoadingChangedListener?.isLoadingChanged(loadingId)
    }

    fun isLoading() = isLoadingHashSet.isNotEmpty()

    fun isLoadingId(loadingId: String?) = loadingId != null && isLoadingHashSet.contains(loadingId)

    fun clearLoading() {
        // Copies and empties the set under its lock, then notifies outside that lock.
        val ids = synchronized(isLoadingHashSet) { isLoadingHashSet.toList().also { isLoadingHashSet.clear() } }
        ids.forEach { isLoadingChangedListener?.isLoadingChanged(it) }
    }
}
