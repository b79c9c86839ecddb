package me.jalnerel.jalnerel.models.dao

import android.content.Context
import android.graphics.Color

import io.realm.Realm
import io.realm.RealmList
import io.realm.kotlin.where

import java.util.Arrays

import org.json.JSONObject

import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

object PaletteDAO {

    /**
     * Updates the palette with the matching uuid with the colours in the integer array
     * @param colorsArray the colours (encoded as integers) to set in the palette
     * @param uuid the uuid of the palette to be updated
     */
    fun updatePalette(colorsArray: IntArray, uuid: String) {
        // use closes the instance even if the transaction throws. executeTransaction cancels its
        // changes on an exception.
        Realm.getDefaultInstance()
            .use { realm ->
                realm.executeTransaction {
                    // An unknown uuid ends the transaction without changing anything.
                    val palette = it.where(Palette::class.java)
                        .equalTo("uuid", uuid)
                        .findFirst() ?: return@executeTransaction

                    // These four lists are filled together, so one index refers to the same colour
                    // in each.
                    val hslColors = RealmList<Int>()
                    val hsbComponents = RealmList<Int>()
                    val hsbBrightness = RealmList<Int>()
                    val ints = RealmList<Int>()
                    for (rgbColor in colorsArray) {
                        val hsl = FloatArray(3) // hue, saturation, brightness
                        // colorToHSV yields hue in 0..360 and saturation and value in 0..1. The
                        // last two are scaled to 0..100 and truncated, so #ff8000 stores hue 30
                        // (from about 30.1), saturation 100 and brightness 100.
                        Color.colorToHSV(rgbColor, hsl)
                        hslColors.add(hsl[0].toInt()) // Hue
                        hsbComponents.add((hsl[1] * 100).toInt()) // Saturation
                        hsbBrightness.add((hsl[2] * 100).toInt()) // Brightness
                        ints.add(rgbColor)
                    }
                    // The old lists are replaced whole. An empty array leaves the palette with
                    // four empty lists.
                    palette.colours = ints
                    palette.hue = hslColors
                    palette.saturation = hsbComponents
                    palette.brightness = hsbBrightness
                }
            }
    }

    /**
     * Safely saves the palette in Realm asynchronously.
     */
    suspend fun savePalette(realm: Realm, palette: Palette?) {
        // A null palette opens no transaction at all.
        palette?.run { realm.executeTransactionCoroutine { it.copyToRealmOrUpdate(this) } }
    }


    /**
     * Deletes nested managed elements before deleting the palette
     * Note: The Realm instance for this the palette should be run in a transaction
     */
    fun deleteFromRealm(palette: Palette?) {
        palette?.run {
            // Nested colours are removed only for a managed, valid palette. It must run inside a
            // transaction.
            if (isManaged && isValid) {
                colours?.deleteAllFromRealm()
            }
            deleteFromRealm()
        }
    }

    /**
     * Sets the last palette a user used that they created/edited in the palette editor page.
     *
     * @param context The context used to store the uuid of the palette
     * @param lastUsedPalette The palette the user last edited/created
     */
    fun setLastUsedPalette(context: Context, lastUsedPalette: Palette) {
        // A palette with a null uuid stores nothing and keeps the previous value.
        lastUsedPalette.uuid?.let {
            SharedPreferenceHelpers.putLastPaletteUsed(context, it)
        }
    }


    /**
     * Note: This uses the supplied Realm instance, so it can only be used on the thread
     * that instance belongs to.
     *
     * Returns the "Google" color palette, which looks like (always in this order):
     * Red, Orange, Yellow, Green and Blue.
     * If the palette already exists, this exiting palette will be returned, otherwise a new
     * palette is created and returned.
     */
    fun getDefaultCustomPalette(realm: Realm): Palette {
        return realm.where<Palette>()
            .equalTo("name", "Google")
            .findFirst() ?: run {
            // The palette is only created when none is named "Google". This write needs a
            // transaction already open on the supplied realm.
            realm.copyToRealmOrUpdate(
                Palette(
                    "Google",
                    null,
                    Arrays.asList(
                        Color.parseColor("#f23c0e"),
                        Color.parseColor("#ff970f"),
                        Color.parseColor("#ffd42b"),
                        Color.parseColor("#b1d642"),
                        Color.parseColor("#2a87ea")
                    ),
                    80f,
                    false
                )
            )
        }
    }

    /**
     * CAUTION: This is the thread-safe version of its overload that takes in a Realm object but
     * gets it's own Realm instance from the default configuration. Also, the Realm it opens
     * it closes.
     *
     * Returns a copy of the "Google" color palette, which looks like (always in this order):
     * Red, Orange, Yellow, Green and Blue.
     * If the palette already exists, a copy of this existing palette will be returned, otherwise
     * a new unmanaged palette is returned.
     */
    val defaultCustomPaletteCopy: Palette get() {
        // copyFromRealm detaches the result, so it stays usable after use closes the instance. A
        // newly built palette is not saved.
        return Realm.getDefaultInstance().use {
            it.where<Palette>()
                .equalTo("name", "Google")
                .findFirst()
                ?.let { existing ->
                    it.copyFromRealm(existing)
                } ?: Palette(
                "Google",
                null,
                Arrays.asList(
                    Color.parseColor("#f23c0e"),
                    Color.parseColor("#ff970f"),
                    Color.parseColor("#ffd42b"),
                    Color.parseColor("#b1d642"),
                    Color.parseColor("#2a87ea")
                ),
                80f,
                false
            )
        }
    }


    /**
     * CAUTION: This get its own Realm instance from the default configuration. Also, the Realm it opens
     * it closes.
     */
    fun getPaletteCopyFromUUID(Uuid: String): Palette? {
        // Returns null when no palette has this uuid. The detached copy outlives the closed
        // instance.
        return Realm.getDefaultInstance().use {
            it.where<Palette>()
                .equalTo("uuid", Uuid)
                .findFirst()
                ?.let { palette ->
                    it.copyFromRealm(palette)
                }
        }
    }

    /**
     * Finds a palette with the specified uuid, renames it and saves it in Realm asynchronously.
     */
    suspend fun renameAndSave(uuid: String, name: String) {

        Realm.getDefaultInstance().use {
            // An unknown uuid renames nothing.
            it.executeTransactionCoroutine { realm ->
                realm.where<Palette>()
                    .equalTo("uuid", uuid)
                    .findFirst()
                    ?.also { palette ->
                        palette.name = name
                    }
            }
        }
    }

    /**
     * Returns true if no palette with the provided name exists.
     */
    fun nameIsUnique(name: String): Boolean {
        // equalTo matches the name exactly, with case sensitivity.
        return Realm.getDefaultInstance().use { realm ->
            realm
                .where<Palette>()
                .equalTo("name", name)
                .findAll().size == 0
        }
    }

    /**
     * For a given palette, get the number of times it is used in the simple scenes
     * and animations.
     *
     * WARNING: This does a *content* comparison instead of instance comparison!
     */
    fun numUsesOfPalette(realm: Realm, scenePalette: Palette?): Int {

        // Null palettes from scenes or animations are not counted. Matches compare content, so
        // equal copies each count once.
        return arrayListOf<Palette?>().apply {
            addAll(SimpleSceneDAO.getAllSimpleScenesRealmResult().map { it.palette })
            addAll(
                AnimationDAO.getAllAnimationsRealmResult(realm, null).map {
                    it.palette
                }
            )
        }.count { it != null && it.hasSamePaletteContent(scenePalette) }
    }


    /**
     * Parses cct palettes from the supplied JSONObject if available and sets that to Realm
     */
    fun parseCctPalettes(response: JSONObject, palettesToConvert: List<Palette>) {

        createCctPalettesFromJson(response).forEachIndexed { i, pairs ->
            pairs.forEachIndexed { j, cctBrightnessPair ->

                if (cctBrightnessPair.first != 0 && cctBrightnessPair.second != 0) {
                    // palettesToConvert must have at least as many entries as the "cctPalettes"
                    // array, or this index throws.
                    val cctPalette = palettesToConvert[i].cct ?: RealmList()

                    // An existing slot at position j is overwritten. Otherwise the value is
                    // appended to the end.
                    if (cctPalette.isNotEmpty() && cctPalette.size > j) {
                        cctPalette[j] = cctBrightnessPair.first
                    } else {
                        cctPalette.add(cctBrightnessPair.first)
                    }
                    palettesToConvert[i].cct = cctPalette
                }
            }
        }

        // The palettes are changed above, before this transaction opens. Realm only allows that on
        // unmanaged objects, so callers must pass unmanaged copies.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.copyToRealmOrUpdate(palettesToConvert)
            }
        }
    }

    /**
     * Returns the cct and brightness pairs of every palette in the "cctPalettes" array of the
     * supplied JSONObject. Palettes without a "cctPalette" array get an empty list.
     */
    fun createCctPalettesFromJson(response: JSONObject): List<List<Pair<Int, Int>>> {
        return arrayListOf<List<Pair<Int, Int>>>().apply {

            // getJSONArray and getInt throw a JSONException when the key is missing or has the
            // wrong type, so one malformed entry aborts the whole parse.
            val palettes = response.getJSONArray("cctPalettes")
            for (i in 0 until palettes.length()) {
                val palette = palettes.getJSONObject(i)

                this.add(arrayListOf<Pair<Int, Int>>().apply {
                    if (palette.has("cctPalette")) {
                        val colours = palette.getJSONArray("cctPalette")
                        for (j in 0 until colours.length()) {
                            colours.getJSONObject(j).apply {
                                val cct = getInt("cct")
                                val brightness = getInt("brightness")
                                add(Pair(cct, brightness))
                            }
                        }
                    }
                })

            }
        }
    }


    /**
     * Creates a palette with a single colour from the given hue, saturation and brightness
     * and returns this object.
     */

    fun createOneFillPalette(hue: Float, sat: Float, brightness: Float): Palette {
        // Values are stored as strings from Float.toString, so 120f becomes "120.0".
        val colorMap = mapOf(
            "hue" to hue.toString(),
            "saturation" to sat.toString(),
            "brightness" to brightness.toString()
        )
        return Palette(listOf(colorMap))
    }
}
