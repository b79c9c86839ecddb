package me.jalnerel.jalnerel.colorpicker.activities

import me.jalnerel.jalnerel.colorpicker.di.colorPickerModules
import org.koin.core.context.loadKoinModules

// Loads the color picker Koin modules once, on first access
private val colorPicker by lazy { loadKoinModules(colorPickerModules) }

/**
 * Safe to call repeatedly; the modules are loaded only once.
 */
internal fun injectColorPicker() {
    colorPicker
}
