package me.jalnerel.jalnerel.layoutassistant.activities

import me.jalnerel.jalnerel.layoutassistant.di.layoutFeatureModule
import org.koin.core.context.loadKoinModules

// Loads the layout feature Koin modules only once, on first access.
private val loadFeatures by lazy {
    loadKoinModules(layoutFeatureModule)
}

/**
 * Reading the lazy value triggers the load; later calls do nothing.
 */
internal fun injectFeatures() = loadFeatures
