package me.jalnerel.jalnerel.scenecreator.utils

import android.content.Context

import io.realm.Realm

import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

/**
 * Utility helpers for Scene Creator
 */
object Utils {
    
    /**
     * Get the last used palette from shared preferences or default
     */
    fun getLastUsedPalette(context: Context): Palette? {
        // The Realm instance is closed when this block exits, including on the early return below.
        Realm.getDefaultInstance().use { realm ->
            val lastUsedPaletteUuid = SharedPreferenceHelpers.getLastPaletteUsed(context)
            
            // A saved uuid that matches no stored palette falls through to the fallback.
            var palette = realm.where(Palette::class.java)
                .equalTo("uuid", lastUsedPaletteUuid)
                .findFirst()
            
            // Fallback to first available palette if last used not found
            if (palette == null) {
                palette = realm.where(Palette::class.java).findFirst()
            }
            
            // Null only when no Palette is stored at all.
            return palette?.let { realm.copyFromRealm(it) }
        }
    }
}
