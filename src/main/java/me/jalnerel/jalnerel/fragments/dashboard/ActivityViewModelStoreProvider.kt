/*
 * Supplies the host activity's ViewModelStore when invoked, so fragments using it share view
 * models kept at activity scope.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStoreProvider(private val fragment: Fragment) :
    Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        val activity = fragment.requireActivity()
        return activity.viewModelStore
    }
}
