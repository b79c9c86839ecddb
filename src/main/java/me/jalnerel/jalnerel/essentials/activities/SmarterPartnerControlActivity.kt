package me.jalnerel.jalnerel.essentials.activities

import org.koin.core.context.loadKoinModules
import me.jalnerel.jalnerel.colorpicker.di.colorPickerModules
import me.jalnerel.jalnerel.essentials.di.essentialsModules

/**
 * lazy runs each loadKoinModules at most once, synchronized by default, so repeated inject calls
 * do not reload modules.
 */
private val colorPickerDelegate = lazy { loadKoinModules(colorPickerModules) }
private val essentialsDelegate = lazy { loadKoinModules(essentialsModules) }

@Suppress("unused")
internal fun injectColorPicker() = colorPickerDelegate.value

@Suppress("unused")
internal fun injectEssentialsViewModels() = essentialsDelegate.value
