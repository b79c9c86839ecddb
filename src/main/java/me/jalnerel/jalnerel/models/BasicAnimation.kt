/*
 * Stores a named single-colour preset in Realm, set either by a colour integer or by a colour
 * temperature, and turns it into a static Animation or a preview drawable. The colour lives in the
 * first entry of an attached Palette, and a temperature of zero marks colour mode. setTemperature
 * and setColor both swap in a fresh Palette through updatePalette and then rewrite its colour
 * list.
 */
package me.jalnerel.jalnerel.models

import android.graphics.Color
import android.graphics.drawable.Drawable
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.customui.ColourPaletteDrawable
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import me.jalnerel.jalnerel.models.utils.Ordered

open class BasicAnimation: RealmObject, Ordered {

    companion object {
        const val BASICS_UUID_TAG = "BASICS_UUID_TAG"
        /**
         * Sentinel meaning the preset holds a plain colour rather than a Kelvin value;
         * getPaletteObject and updatePalette test for it to fall back to white.
         */
        const val NO_TEMPERATURE_SET = 0F
        private const val DEFAULT_TEMPERATURE_SET = 4000F
    }

    var name: String? = null
        set(value) {
            field = value
        }

    var isFav: Boolean = false

    var temperature: Float = NO_TEMPERATURE_SET
        private set

    var order: Int = 0

    /**
     * Dashboard ordering maps straight onto the persisted order field, so both names read and
     * write the same value.
     */
    override var dashboardOrder: Int
        get() = order
        set(value) {
            order = value
        }

    @PrimaryKey
    var uuid: String? = null
        private set

    var palette: Palette? = null

    val drawable: Drawable
        get() {
            val colours = ArrayList<Int>()

            // Uses only the first palette colour; a missing palette, empty list or null first
            // entry gives a white swatch.
            if (palette != null && palette!!.colours!!.size != 0 && palette!!.colours!![0] != null) {
                colours.add(palette!!.colours!![0]!!)
            } else {
                colours.add(Color.WHITE)
            }
            return ColourPaletteDrawable(colours)
        }

    /* Creation helpers */

    constructor()

    constructor(name: String, colorInt: Int) {
        uuid = UUID.randomUUID().toString()
        this.name = name
        // The palette stores the one given colour; temperature stays at the no-temperature
        // sentinel.
        this.palette = Palette("", null, intArrayOf(colorInt), 80f, false)
    }

    constructor(name: String, temperature: Float) {
        uuid = UUID.randomUUID().toString()
        this.name = name
        this.temperature = temperature
        this.palette = Palette("", null, intArrayOf(Helpers.colorFromTemperature(temperature)), 80f, false)
    }

    /* Actual helpers */

    val animation: Animation
        get() {
            // Throws when name or palette is unset; the palette returned to the Animation comes
            // from getPaletteObject.
            if (name == null || palette == null) {
                throw IllegalStateException("name and palette has not been set")
            }

            val animation = Animation()
            animation.name = name!!
            animation.setAnimationType(Constants.ANIMATION_TYPE.STATIC)
            animation.palette = getPaletteObject()
            return animation
        }

    val colorHSV: FloatArray
        get(){
            val hsv = FloatArray(3)
            // Expects a palette with at least one non-null colour, since each step uses a non-null
            // assertion.
            Color.colorToHSV(palette!!.colours!![0]!!, hsv)
            return hsv
        }

    fun setTemperature(temperature: Float) {
        // Clamped to the 1200 to 6500 range, so setTemperature(8000f) stores 6500.
        this.temperature = Helpers.clamp(temperature, 1200f, 6500f)
        updatePalette()
        palette?.colours?.deleteAllFromRealm()
        palette?.colours?.add(Helpers.colorFromTemperature(this.temperature))
    }

    fun setColor(colorInt: Int) {
        // Resetting to the sentinel makes updatePalette build a white placeholder, which the next
        // two lines replace with colorInt.
        temperature = NO_TEMPERATURE_SET
        updatePalette()
        palette?.colours?.deleteAllFromRealm()
        palette?.colours?.add(colorInt)
    }

    private fun updatePalette() {
        Realm.getDefaultInstance().use { realmNewFile ->
            val tempPalette = Palette("", null,
                intArrayOf(if (this.temperature == NO_TEMPERATURE_SET) Color.WHITE else Helpers.colorFromTemperature(this.temperature)),
                80f, false)

            // Joins a transaction already open on this thread; otherwise it opens its own. Either
            // way the old palette is deleted before the new one is copied in.
            if (realmNewFile.isInTransaction) {
                PaletteDAO.deleteFromRealm(palette)
                palette = realmNewFile.copyToRealmOrUpdate(tempPalette)
            } else {
                realmNewFile.executeTransaction {
                    PaletteDAO.deleteFromRealm(palette)
                    palette = realmNewFile.copyToRealmOrUpdate(tempPalette)
                }
            }
        }
    }

    fun getPaletteObject(): Palette? {
        // Returns the stored palette when it has a first colour; otherwise it returns a new
        // unmanaged palette that is white, or the temperature colour when a temperature is set.
        if (palette != null && palette?.colours?.size != 0 && palette?.colours?.get(0) != null) {
            return palette
        }
        return Palette("", null,
            intArrayOf(if (this.temperature == NO_TEMPERATURE_SET) Color.WHITE else Helpers.colorFromTemperature(this.temperature)),
            80f, false)
    }

    /* Realm Operation */

    fun delete() {
        palette?.deleteFromRealm()
        this.deleteFromRealm()
    }

    /**
     * Deletes the palette and then this object inside one transaction, and only while the object
     * is still valid.
     */
    fun deleteIfValid() {
        realm
        if (isValid) {
            Realm.getDefaultInstance().use { realmNewFile ->
                realmNewFile.executeTransaction {
                    delete()
                }
            }
        }
    }
}
