/*
 * Registers three view model definitions in a Koin module. Each constructor gets one argument
 * through get(), resolved from definitions elsewhere in the Koin setup.
 */
package me.jalnerel.jalnerel.essentials.di

import me.jalnerel.jalnerel.essentials.viewmodels.EssentialsControlViewModel
import me.jalnerel.jalnerel.viewmodels.dashboard.SimpleSceneSelectorViewModel
import me.jalnerel.jalnerel.viewmodels.dashboard.SmarterPartnerSimpleSceneSelectorViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * This module must be loaded into Koin before any of these view models is requested.
 */
val essentialsModules = module {

    viewModel {
        EssentialsControlViewModel(
            get()
        )
    }

    viewModel {
        SimpleSceneSelectorViewModel(
            get()
        )
    }

    viewModel {
        SmarterPartnerSimpleSceneSelectorViewModel(
            get()
        )
    }

}
