/*
 * Palette stores a colour palette in Realm as parallel per-colour lists: packed colour ints, hue
 * in whole degrees, saturation and brightness as whole percents, and an optional colour
 * temperature. Each constructor fills these lists in step from a different source: colour ints,
 * string maps, org.json arrays or Gson arrays. When an entry has a temperature, its colour is
 * derived from that temperature and its hue, saturation and brightness are then recomputed from
 * that colour. formattedArray turns the lists back into one JSON object per colour for a panel.
 * essentialsSupportPalette and the copy constructor build new unmanaged palettes, while the two
 * delete methods remove the stored object.
 */
package me.jalnerel.jalnerel.models

import android.graphics.Color
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID
import kotlin.math.min

/**
 * Every constructor shown assigns a fresh random uuid, so even a copy becomes a separate row
 * rather than replacing its source when saved.
 */
open class Palette : RealmObject {
    companion object {
        private const val TAG = "Palette"
        const val PALETTE_UUID_TAG = "PALETTE_UUID_TAG"
    }

    @PrimaryKey
    var uuid: String? = null
    /**
     * Weight of the first colour. For animation version "1.0", formattedArray emits it for entry 0
     * and splits what is left of 100 over the other colours.
     */
    var mainProbability: Float = 0.0f
    var cameFromAurora: Boolean = false
    var name: String? = null
    var imageName: String? = null
    /**
     * colours, hue, saturation and brightness are index-aligned, one entry per colour. The
     * int-based constructors leave cct empty, while the map and JSON constructors add one cct
     * entry per colour, null when the entry had none.
     */
    var colours: RealmList<Int>? = null
    var hue: RealmList<Int>? = null
    var saturation: RealmList<Int>? = null
    var brightness: RealmList<Int>? = null
    var cct: RealmList<Int?>? = null

    /**
     * Colours as an int array; empty when the list is missing or no longer valid.
     */
    val coloursArray: IntArray get() {
        // This return leaves the getter itself, not just the lambda, so a null or invalidated
        // list gives an empty array.
        val result = IntArray(colours.let {
            if (it == null || !it.isValid) {
                return intArrayOf()
            }
            it
        }.size)
        var i = 0
        colours?.size?.also {
            while (i < it) {
                // A null element becomes 0, so the array is always exactly as long as the list.
                result[i] = (colours?.get(i) ?: 0)
                i++
            }
        }
        return result
    }

    /**
     * The copy gets a new uuid, so saving it never replaces its source. The colours!! call throws
     * if the source has no colour list, while missing HSV or cct lists copy as empty. name is not
     * carried over, and cameFromAurora keeps its false default.
     */
    constructor(palette: Palette) {
        this.uuid = UUID.randomUUID().toString()
        this.colours = RealmList<Int>().apply { addAll(palette.colours!!) }
        this.hue = RealmList<Int>().apply { addAll(palette.hue ?: listOf()) }
        this.saturation = RealmList<Int>().apply { addAll(palette.saturation ?: listOf()) }
        this.brightness = RealmList<Int>().apply { addAll(palette.brightness ?: listOf()) }
        this.cct = RealmList<Int?>().apply { addAll(palette.cct ?: listOf()) }
        this.imageName = palette.imageName
        this.mainProbability = palette.mainProbability
    }

    /**
     * HSV is derived from each colour by truncation. For example, opaque pure red gives hsv [0, 1,
     * 1], which is stored as hue 0, saturation 100 and brightness 100. No cct entries are added.
     */
    constructor(name: String?, imageName: String?, colours: List<Int>, mainProbability: Float, cameFromAurora: Boolean) {
        this.name = name
        this.uuid = UUID.randomUUID().toString()
        this.imageName = imageName

        this.colours = RealmList<Int>()
        this.hue = RealmList<Int>()
        this.saturation = RealmList<Int>()
        this.brightness = RealmList<Int>()
        this.cct = RealmList<Int?>()

        for (colour in colours) {
            this.colours?.add(colour)

            val hsv = FloatArray(3)
            Color.colorToHSV(colour, hsv)

            this.hue?.add(hsv[0].toInt())
            this.saturation?.add((hsv[1] * 100).toInt())
            this.brightness?.add((hsv[2] * 100).toInt())
        }
        this.mainProbability = mainProbability
        this.cameFromAurora = cameFromAurora
    }

    /**
     * The defaults of 80 and false apply only when an argument is omitted. An explicit null leaves
     * the field at its declared default of 0.0f or false. A null array gives empty lists.
     */
    constructor(
            name: String?,
            imageName: String?,
            colours: IntArray?,
            mainProbability: Float? = 80.0f,
            cameFromAurora: Boolean? = false
    ) {
        this.name = name
        this.uuid = UUID.randomUUID().toString()
        this.imageName = imageName

        this.colours = RealmList<Int>()
        this.hue = RealmList<Int>()
        this.saturation = RealmList<Int>()
        this.brightness = RealmList<Int>()
        this.cct = RealmList<Int?>()

        (colours?.toList() ?: arrayListOf<Int>()).run {
            var i = 0
            while (i < this.size) {
                this@Palette.colours?.add(this[i])

                val hsv = FloatArray(3)
                Color.colorToHSV(this[i], hsv)

                this@Palette.hue?.add(hsv[0].toInt())
                this@Palette.saturation?.add((hsv[1] * 100).toInt())
                this@Palette.brightness?.add((hsv[2] * 100).toInt())
                i++
            }
        }

        mainProbability?.run { this@Palette.mainProbability = this }
        cameFromAurora?.run { this@Palette.cameFromAurora = this }
    }

    /**
     * Every value arrives as a string and is parsed with toFloat or toInt, so a non-numeric value
     * throws NumberFormatException out of the constructor. Only the first entry's "probability" is
     * read.
     */
    constructor(array: List<Map<String, String>>) {
        this.colours = RealmList<Int>()
        this.hue = RealmList<Int>()
        this.saturation = RealmList<Int>()
        this.brightness = RealmList<Int>()
        this.cct = RealmList<Int?>()
        this.uuid = UUID.randomUUID().toString()

        for (i in 0 until array.size) {
            var hueAmt: Float?
            var brightness: Float?
            var saturation: Float?
            val cct: Int?
            var colour: Int?

            hueAmt = if (array[i].containsKey("hue")) array[i].getValue("hue").toFloat() else null

            brightness = if (array[i].containsKey("brightness")) array[i].getValue("brightness").toFloat() else null

            saturation = if (array[i].containsKey("saturation")) array[i].getValue("saturation").toFloat() else null

            cct = if (array[i].containsKey("cct")) array[i].getValue("cct").toInt() else null

            array[i]["probability"]?.also {
                if (i == 0) this.mainProbability = it.toFloat()
            }

            // cct wins over hue, saturation and brightness when both are present. An entry with
            // neither is stored as black with zeroed HSV, which also keeps the !! calls below from
            // throwing.
            colour = when {
                cct != null -> Helpers.colorFromTemperature(cct.toFloat())
                hueAmt != null && saturation != null && brightness != null ->
                    Color.HSVToColor(floatArrayOf(hueAmt, saturation / 100, brightness / 100))
                else -> {
                    JalnerelLog.e(TAG, "colorType neither HSB nor CCT")
                    hueAmt = 0f
                    saturation = 0f
                    brightness = 0f
                    Color.BLACK
                }
            }

            // For a temperature entry, the HSV lists are refilled from the derived colour, so all
            // the lists describe the same colour.
            if (cct != null) {
                val hsv = FloatArray(3)
                Color.colorToHSV(colour, hsv)

                hueAmt = hsv[0]
                saturation = hsv[1] * 100
                brightness = hsv[2] * 100
            }

            this.colours?.add(colour)
            this.hue?.add(hueAmt!!.toInt())
            this.saturation?.add(saturation!!.toInt())
            this.brightness?.add(brightness!!.toInt())
            this.cct?.add(cct)
        }
    }

    @JvmOverloads
    constructor(array: JSONArray, mainProbability: Float = -1.0f) {
        this.colours = RealmList<Int>()
        this.hue = RealmList<Int>()
        this.saturation = RealmList<Int>()
        this.brightness = RealmList<Int>()
        this.cct = RealmList<Int?>()
        this.uuid = UUID.randomUUID().toString()

        try {
            for (i in 0 until array.length()) {
                val obj : JSONObject = array.getJSONObject(i)
                var hueAmt: Float?
                var brightness: Float?
                var saturation: Float?
                val cct: Int?
                var colour: Int?

                hueAmt = if (obj.has("hue")) obj.getDouble("hue").toFloat() else null
                brightness = if (obj.has("brightness")) obj.getDouble("brightness").toFloat() else null
                saturation = if (obj.has("saturation")) obj.getDouble("saturation").toFloat() else null
                cct = if (obj.has("cct")) obj.getInt("cct") else null
                if (i == 0) {
                    when {
                        // For example, an argument of 50 wins over an entry probability of 70. An
                        // argument of -1 with an entry probability of 70 gives 70. With neither,
                        // the value is 80.
                        mainProbability >= 0 -> this.mainProbability = mainProbability
                        obj.has("probability") -> this.mainProbability = obj.getDouble("probability").toFloat()
                        else -> this.mainProbability = 80f
                    }
                }

                colour = when {
                    cct != null -> Helpers.colorFromTemperature(cct.toFloat())
                    hueAmt != null && saturation != null && brightness != null ->
                        Color.HSVToColor(floatArrayOf(hueAmt, saturation / 100, brightness / 100))
                    else -> {
                        JalnerelLog.e(TAG, "colorType neither HSB nor CCT")
                        hueAmt = 0f
                        saturation = 0f
                        brightness = 0f
                        Color.BLACK
                    }
                }

                if (cct != null) {
                    val hsv = FloatArray(3)
                    Color.colorToHSV(colour, hsv)

                    hueAmt = hsv[0]
                    saturation = hsv[1] * 100
                    brightness = hsv[2] * 100
                }

                this.hue?.add(hueAmt!!.toInt())
                this.saturation?.add(saturation!!.toInt())
                this.brightness?.add(brightness!!.toInt())
                this.cct?.add(cct)
                this.colours?.add(colour)
            }
        }catch (e: JSONException){
            Log.e("Palette", "Could not intialize Palette: ${e.message}")
        }
    }

    /**
     * This follows the same rules as the org.json constructor, reading through Gson's JsonObject
     * accessors instead.
     */
    constructor(array: JsonArray, mainProbability: Float = -1.0f) {
        this.colours = RealmList<Int>()
        this.hue = RealmList<Int>()
        this.saturation = RealmList<Int>()
        this.brightness = RealmList<Int>()
        this.cct = RealmList<Int?>()
        this.uuid = UUID.randomUUID().toString()

        try {
            for (i in 0 until array.size()) {
                val obj : JsonObject = array[i].asJsonObject
                var hueAmt: Float?
                var brightness: Float?
                var saturation: Float?
                val cct: Int?
                var colour: Int?

                hueAmt = if (obj.has("hue")) obj.get("hue").asDouble.toFloat() else null
                brightness = if (obj.has("brightness")) obj.get("brightness").asDouble.toFloat() else null
                saturation = if (obj.has("saturation")) obj.get("saturation").asDouble.toFloat() else null
                cct = if (obj.has("cct")) obj.get("cct").asInt else null
                if (i == 0) {
                    when {
                        mainProbability >= 0 -> this.mainProbability = mainProbability
                        obj.has("probability") -> this.mainProbability = obj.get("probability").asDouble.toFloat()
                        else -> this.mainProbability = 80f
                    }
                }

                colour = when {
                    cct != null -> Helpers.colorFromTemperature(cct.toFloat())
                    hueAmt != null && saturation != null && brightness != null ->
                        Color.HSVToColor(floatArrayOf(hueAmt, saturation / 100, brightness / 100))
                    else -> {
                        JalnerelLog.e(TAG, "colorType neither HSB nor CCT")
                        hueAmt = 0f
                        saturation = 0f
                        brightness = 0f
                        Color.BLACK
                    }
                }

                if (cct != null) {
                    val hsv = FloatArray(3)
                    Color.colorToHSV(colour, hsv)

                    hueAmt = hsv[0]
                    saturation = hsv[1] * 100
                    brightness = hsv[2] * 100
                }

                this.hue?.add(hueAmt!!.toInt())
                this.saturation?.add(saturation!!.toInt())
                this.brightness?.add(brightness!!.toInt())
                this.cct?.add(cct)
                this.colours?.add(colour)
            }
        }catch (e: JSONException){
            Log.e("Palette", "Could not intialize Palette: ${e.message}")
        }
    }

    // Realm requires a public no-argument constructor
    constructor() {
        // As in every other constructor, a random uuid is assigned, and each list starts as an
        // empty, non-null list.
        this.uuid = UUID.randomUUID().toString()
        this.colours = RealmList<Int>()
        this.hue = RealmList<Int>()
        this.saturation = RealmList<Int>()
        this.brightness = RealmList<Int>()
        this.cct = RealmList<Int?>()
    }

    /**
     * Two palettes are equal when their cameFromAurora flags match and hasSamePaletteContent
     * holds, so uuid and imageName play no part.
     */
    override fun equals(other: Any?): Boolean {
        return (other is Palette && this.cameFromAurora == other.cameFromAurora &&
                hasSamePaletteContent(other))
    }

    /**
     * Equal palettes always have equal names, because hasSamePaletteContent compares names, so
     * hashing by name alone agrees with equals. A null name hashes to 0.
     */
    override fun hashCode(): Int = name.hashCode()

    /**
     * Palettes match when their names are equal, their hue, saturation, brightness and colours
     * lists have the same sizes, and those lists match element by element. cct, imageName and
     * mainProbability are not compared. If both sides have a null list, the null sizes compare
     * equal and that list is skipped.
     */
    fun hasSamePaletteContent(otherPalette: Palette?): Boolean {
        if (otherPalette == null) return false

        if (this.hue?.size == otherPalette.hue?.size
                && this.saturation?.size == otherPalette.saturation?.size
                && this.brightness?.size == otherPalette.brightness?.size
                && this.name == otherPalette.name
                && this.colours?.size == otherPalette.colours?.size) {

            // forEachIndexed is inline, so this return false leaves hasSamePaletteContent itself
            // on the first mismatch.
            this.hue?.forEachIndexed { index, value -> if (value != otherPalette.hue?.get(index)) {return false} }
            this.saturation?.forEachIndexed { index, value -> if (value != otherPalette.saturation?.get(index)) {return false} }
            this.brightness?.forEachIndexed { index, value -> if (value != otherPalette.brightness?.get(index)) {return false} }
            this.colours?.forEachIndexed { index, value -> if (value != otherPalette.colours?.get(index)) {return false} }
            return true
        }

        return false
    }

    // Method to get correctly formatted array for Panel.
    @Throws(JSONException::class)
    fun formattedArray(animationVersion: String): JSONArray {
        // When both hue and cct are missing or empty, HSV is rebuilt from colours into local
        // lists, and the stored fields are not changed. If colours is empty too, the method
        // throws.
        val results = JSONArray()
        var hue : MutableList<Int>? = this.hue
        var sat : MutableList<Int>? = this.saturation
        var brightness : MutableList<Int>? = this.brightness

        if (hue.isNullOrEmpty() && cct.isNullOrEmpty()) {
            if (colours.isNullOrEmpty()) {
                throw JSONException("No Hue or cct")
            } else {
                hue = RealmList()
                sat = RealmList()
                brightness = RealmList()

                for (c in colours!!) {
                    val hsv = FloatArray(3)
                    Color.colorToHSV(c, hsv)

                    hue.add(hsv[0].toInt())
                    sat.add((hsv[1] * 100).toInt())
                    brightness.add((hsv[2] * 100).toInt())
                }
            }
        }

        // A palette with cct entries but a null hue list still ends up here and throws.
        if (hue == null) {
            throw JSONException("No Hue or cct")
        }

        if (sat == null || hue.size != sat.size ||
                brightness == null || hue.size != brightness.size) {
            throw JSONException("HSV not same size")
        }

        var i = 0
        // One JSON object is emitted per hue entry. A key is written only when its list is long
        // enough, and a null cct element is put as null, which JSONObject treats as removing the
        // key.
        while (i < hue.size) {

            val panelObj = JSONObject()
            if (brightness.isNotEmpty() && (i < brightness.size)) { panelObj.put("brightness", brightness[i])}
            if (hue.isNotEmpty() && (i < hue.size)) { panelObj.put("hue", hue[i])}
            if (sat.isNotEmpty() && (i < sat.size)) { panelObj.put("saturation", sat[i])}
            if ((cct?.isNotEmpty() == true) && (i < cct!!.size)) { panelObj.put("cct", cct!![i])}
            // Only version "1.0" adds probabilities. Any other version string yields objects
            // without that key.
            when (animationVersion) {
                "1.0" -> if (i == 0) {
                    panelObj.put("probability", this.mainProbability.toDouble())
                } else {
                    // The remaining probability is split evenly over the other colours, truncated to two decimals
                    val rem = ((100.0f - this.mainProbability) / (colours!!.size - 1) * 100.0f)
                    panelObj.put(
                            "probability",
                            (Math.floor(rem.toDouble()).toFloat() / 100.0f).toDouble()
                    )
                }
            }
            results.put(panelObj)
            i++
        }
        return results
    }

    /**
     * deleteFromRealm needs an open write transaction, so the caller must already be inside one.
     * An unmanaged palette is left alone.
     */
    fun deleteWithinTransaction() {
        if (this.isManaged) {
            this.deleteFromRealm()
        }
    }

    /**
     * Only a palette that is stored in Realm is deleted. The uuid is read into a local first,
     * because a managed Realm object is bound to its thread and cannot be read inside the
     * background transaction. The stored row is found again by primary key there, and nothing
     * happens if it is already gone.
     */
    fun delete() {
        if (this.isManaged) {
            Realm.getDefaultInstance().use { realm ->
                val realmUuid = this.uuid
                realm.executeTransactionAsync { realmAsync -> realmAsync.where(Palette::class.java).equalTo("uuid", realmUuid).findFirst()?.deleteFromRealm() }
            }
        }
    }

    // Copy of this palette limited to its first 7 colours.
    fun essentialsSupportPalette(): Palette {
        // Each list is cut to at most 7 entries on its own, and addAll copies the subList view
        // into a new list. The result is a new unmanaged palette with its own uuid, and it keeps
        // the name, probability, image and cameFromAurora flag.
        var newHue = RealmList<Int>()
        var newSaturation = RealmList<Int>()
        var newBrightness = RealmList<Int>()
        var newColours = RealmList<Int>()
        var newCct = RealmList<Int?>()

        if (this.colours != null) {
            if (this.colours!!.size > 0) {
                newColours.addAll(this.colours!!.subList(0, min(this.colours!!.size, 7)))
            }
        }

        if (this.hue != null) {
            if (this.hue!!.size > 0) {
                newHue.addAll(this.hue!!.subList(0, min(this.hue!!.size, 7)))
            }
        }

        if (this.saturation != null) {
            if (this.saturation!!.size > 0) {
                newSaturation.addAll(this.saturation!!.subList(0, min(this.saturation!!.size, 7)))
            }
        }

        if (this.brightness != null) {
            if (this.brightness!!.size > 0) {
                newBrightness.addAll(this.brightness!!.subList(0, min(this.brightness!!.size, 7)))
            }
        }

        if (this.cct != null) {
            if (this.cct!!.size > 0) {
                newCct.addAll(this.cct!!.subList(0, min(this.cct!!.size, 7)))
            }
        }

        val newPalette = Palette()
        newPalette.colours = newColours
        newPalette.hue = newHue
        newPalette.saturation = newSaturation
        newPalette.brightness = newBrightness
        newPalette.cct = newCct
        newPalette.name = this.name
        newPalette.mainProbability = this.mainProbability
        newPalette.imageName = this.imageName
        newPalette.cameFromAurora = this.cameFromAurora

        return newPalette
    }

    /**
     * This is true when cct exists and holds no null entries, because a null element fails the is
     * Number check. An empty cct list also gives true, since all over no elements holds.
     */
    val isCctPalette: Boolean get() {
        return this.cct?.all { it is Number } == true
    }
}
