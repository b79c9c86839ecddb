/*
 * Declares a Koin module whose viewModel factory builds ColorPickerViewModel, resolving its
 * constructor argument with get().
 */
package me.jalnerel.jalnerel.colorpicker.di

import me.jalnerel.jalnerel.colorpicker.viewmodels.ColorPickerViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val colorPickerModules = module {
    viewModel { ColorPickerViewModel(get()) }
}
