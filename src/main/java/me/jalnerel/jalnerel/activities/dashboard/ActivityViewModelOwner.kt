/*
 * Supplies a Koin ViewModelOwner built from the activity, passing it as both arguments of
 * ViewModelOwner.from.
 */
package me.jalnerel.jalnerel.activities.dashboard

import androidx.activity.ComponentActivity
import org.koin.androidx.viewmodel.ViewModelOwner

private class ActivityViewModelOwner(private val activity: ComponentActivity) : Function0<ViewModelOwner> {
    override fun invoke(): ViewModelOwner = ViewModelOwner.from(activity, activity)
}
