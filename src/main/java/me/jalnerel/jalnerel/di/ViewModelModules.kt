/*
 * Registers Koin view-model factories, each building its view model from a repository or the
 * Application resolved from the graph.
 */
package me.jalnerel.jalnerel.di

import android.app.Application
import me.jalnerel.jalnerel.repository.EeroNetworkRepository
import me.jalnerel.jalnerel.repository.GeoLocationRepository
import me.jalnerel.jalnerel.viewmodels.GeoLocationViewModel
import me.jalnerel.jalnerel.viewmodels.ThreadSettingsViewModel
import me.jalnerel.jalnerel.viewmodels.device.DeviceSettingsViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val viewModelModule = module {
    viewModel { GeoLocationViewModel(get<GeoLocationRepository>()) }
    // Resolution fails unless an Application instance is bound in Koin.
    viewModel { DeviceSettingsViewModel(get<Application>()) }
    viewModel { ThreadSettingsViewModel(get<EeroNetworkRepository>()) }
}
