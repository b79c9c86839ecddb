package me.jalnerel.jalnerel.essentials.activities

import androidx.activity.ComponentActivity
import org.koin.androidx.viewmodel.ViewModelOwner

/**
 * Relies on ComponentActivity being both a ViewModelStoreOwner and a SavedStateRegistryOwner.
 */
private class EssentialsControlActivityViewModelOwner(
    private val activity: ComponentActivity
): () -> ViewModelOwner {
    override fun invoke() = ViewModelOwner.from(activity, activity)
}
