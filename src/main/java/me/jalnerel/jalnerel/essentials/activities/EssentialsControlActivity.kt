package me.jalnerel.jalnerel.essentials.activities

import me.jalnerel.jalnerel.colorpicker.di.colorPickerModules
import org.koin.core.context.loadKoinModules

private val colorPicker by lazy {
    loadKoinModules(colorPickerModules)
}

internal fun injectColorPicker() {
    // Reading the lazy property loads the Koin modules on the first call only.
    colorPicker
}
