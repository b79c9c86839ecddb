/*
 * Resolves a GeoLocationViewModel for the activity. It passes its qualifier, state, owner and
 * parameters unchanged to the getViewModel extension, with GeoLocationViewModel::class as the
 * requested type. Null qualifier, state or parameters go through as null, and every invoke makes a
 * new call.
 */
package me.jalnerel.jalnerel.activities.dashboard

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import me.jalnerel.jalnerel.viewmodels.GeoLocationViewModel
import org.koin.androidx.viewmodel.ViewModelOwner
import me.jalnerel.jalnerel.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class GeoLocationViewModelProvider(private val activity: ComponentActivity,
                                           private val qualifier: Qualifier?,
                                           private val state: (() -> Bundle)?,
                                           private val owner: () -> ViewModelOwner,
                                           private val parameters: (() -> ParametersHolder)?): Function0<ViewModel> {
    override fun invoke(): ViewModel = activity.getViewModel(qualifier, state, owner, GeoLocationViewModel::class, parameters)
}
