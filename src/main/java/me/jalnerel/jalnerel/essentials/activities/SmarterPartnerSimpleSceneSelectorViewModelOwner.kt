/*
 * Builds a Koin ViewModelOwner for the scene selector, with the activity as both the store owner
 * and the saved-state owner.
 */
package me.jalnerel.jalnerel.essentials.activities

import androidx.activity.ComponentActivity
import org.koin.androidx.viewmodel.ViewModelOwner

internal class SmarterPartnerSimpleSceneSelectorViewModelOwner(private val activity: ComponentActivity) : Function0<ViewModelOwner> {
    override fun invoke() = ViewModelOwner.from(activity, activity)
}
