/*
 * Builds the Koin ViewModelOwner for an activity, using that activity both as the view model store
 * owner and as the saved-state owner.
 */
package me.jalnerel.jalnerel.colorpicker.activities

import androidx.activity.ComponentActivity
import org.koin.androidx.viewmodel.ViewModelOwner

class BasicSceneCreatorActivityViewModelOwnerProvider(private val activity: ComponentActivity) :
    () -> ViewModelOwner {

    override fun invoke(): ViewModelOwner {
        return ViewModelOwner.from(activity, activity)
    }
}
