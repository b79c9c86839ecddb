/*
 * Resumes a suspended caller with whether every CCT pair parsed from the JSON is nonzero in both
 * positions.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import org.json.JSONObject

internal class CctPaletteCheckResumer(val continuation: Continuation<Boolean>) : (JSONObject, List<Palette>) -> Unit {
    override fun invoke(o: JSONObject, paletteData: List<Palette>) {
        val cctPalettesFromJson = PaletteDAO.createCctPalettesFromJson(o)
        val invalidCccPalette = cctPalettesFromJson.flatten().firstOrNull {
            it.first == 0 || it.second == 0
        }
        // The empty cctPalettes array sent by ApproximateCctReadListener.readFailed flattens to
        // nothing, so that failure resumes with true.
        if (invalidCccPalette != null) continuation.resume(false)
        else continuation.resume(true)
    }
}
