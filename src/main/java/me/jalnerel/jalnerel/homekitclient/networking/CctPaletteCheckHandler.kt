/*
 * Reports through callback whether every CCT pair parsed from the JSON is nonzero in both
 * positions. If no pairs parse, the answer is true.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import org.json.JSONObject

internal class CctPaletteCheckHandler(val callback: (complete: Boolean) -> Unit) : (JSONObject, List<Palette>) -> Unit {
    override fun invoke(o: JSONObject, paletteData: List<Palette>) {
        val cctPalettesFromJson = PaletteDAO.createCctPalettesFromJson(o)
        // Flattening merges all parsed palettes, so one zero anywhere makes the whole result
        // false.
        val invalidCccPalette = cctPalettesFromJson.flatten().firstOrNull {
            it.first == 0 || it.second == 0
        }
        if (invalidCccPalette != null) callback(false)
        else callback(true)
    }
}
