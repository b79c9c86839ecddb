/*
 * Supplies the host activity's default ViewModel factory when invoked, so view models built with
 * it are activity-scoped.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class ActivityViewModelFactoryProvider(private val fragment: Fragment) :
    Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        // Throws if the fragment is not attached to an activity.
        val activity = fragment.requireActivity()
        return activity.defaultViewModelProviderFactory
    }
}
