package me.jalnerel.jalnerel.essentials.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import org.koin.androidx.viewmodel.ViewModelOwner

/**
 * Relies on ComponentActivity being both a ViewModelStoreOwner and a SavedStateRegistryOwner, so
 * both casts hold.
 */
private class EssentialsControlActivityViewModelOwner(
    private val activity: ComponentActivity
): () -> ViewModelOwner {
    override fun invoke() = ViewModelOwner.from(activity as ViewModelStoreOwner, activity as SavedStateRegistryOwner)
}
