/*
 * Function object that lets a (JSONObject, List<Palette>) -> Unit parameter accept
 * PaletteDAO.parseCctPalettes as its implementation.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import org.json.JSONObject

object CctPaletteParser : (JSONObject, List<Palette>) -> Unit {
    override fun invoke(response: JSONObject, palettes: List<Palette>) {
        PaletteDAO.parseCctPalettes(response, palettes)
    }
}
