/*
 * Persists one lighting scene in Realm and encodes it as two TLVs for an accessory. The first is
 * an effect metadata record whose byte layout depends on the effect type. The second is a palette
 * record of packed HSB colours that folds runs of equal colours together. toByteArray and toString
 * both build the metadata TLV first and then the palette TLV, so the scene needs a valid
 * effectType name and a non-null palette before either is called. getDrawable shows the same
 * palette colours on screen.
 */
package me.jalnerel.jalnerel.models

import android.graphics.Color
import android.graphics.drawable.Drawable
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import me.jalnerel.jalnerel.customui.ColourPaletteDrawable
import me.jalnerel.jalnerel.homekitclient.tlv.Tlv
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType
import me.jalnerel.jalnerel.models.utils.Ordered
import java.io.IOException

open class SimpleScene() : RealmObject(), Ordered {

    companion object {
        const val SIMPLE_SCENE_ID_TAG = "SIMPLE_SCENE_ID_TAG"
        const val SIMPLE_SCENE_UUID_TAG = "SIMPLE_SCENE_UUID_TAG"
        private const val TAG = "SimpleScene"
    }

    @PrimaryKey
    var uuid: String? = null

    var sceneId: Int? = null
    var name: String? = null
    var isFavorite = false

    var backgroundProbability = 80
    var direction: Int = 0
    /**
     * Holds an EffectType constant name; metaDataTlv resolves it with valueOf, so a null or
     * unmatched string makes encoding throw.
     */
    var effectType: String? = null
    var segment = 100
    var loop = true
    var transitTime: Int = 30

    var waitTime: Int = 0
    var palette: Palette? = null
    var accessoryUuid: String? = null

    var order: Int = 0

    /**
     * Maps the Ordered dashboard position onto the persisted order field.
     */
    override var dashboardOrder: Int
        get() {
            return order
        }
        set(dashboardOrder) {
            order = dashboardOrder
        }

    constructor(id: Int, name: String?, waitTime: Int,
                transitTime: Int, loop: Boolean = false, backgroundProbability: Int, direction: Int, segment: Int, palette: Palette?,
                effectType: EffectType, accessoryUuid: String?) : this() {
        this.name = name
        this.sceneId = id

        this.waitTime         = waitTime
        this.transitTime      = transitTime
        this.palette          = palette
        this.loop             = loop
        this.backgroundProbability = backgroundProbability
        this.direction        = direction
        this.segment          = segment

        this.effectType       = effectType.name

        this.accessoryUuid   = accessoryUuid

        // The primary key joins the scene id and the accessory uuid; for example, id 3 with
        // accessory "abc" gives "3abc", so equal scene ids on different accessories stay distinct.
        this.uuid             = id.toString() + accessoryUuid
    }

    fun getDrawable(isSmarterPartner: Boolean): Drawable {

        val colors = ArrayList<Int>()
        // With no palette, or a Realm palette object that is no longer valid, the drawable gets an
        // empty colour list.
        if (palette != null && palette!!.isValid) {
            for (color in palette!!.colours!!) {

                colors.add(color)
            }
        }

        return ColourPaletteDrawable(colors).apply { this.smarterPartner = isSmarterPartner }
    }

    /**
     * TLV txValue for the scene metadata tlv
     */
    private fun metaDataTlv() = when (EffectType.valueOf(effectType!!)) {
        // Every layout starts with the scene id byte and the effect type byte; the other fields
        // are cut to their low byte, so a transitTime of 300 is sent as 44.
        EffectType.HIGHLIGHT -> Tlv(TlvType.EFFECT_META_DATA, byteArrayOf(
                sceneId!!.toByte(),
                EffectType.valueOf(effectType!!).type,
                (transitTime and 0xFF).toByte(),
                (waitTime and 0xFF).toByte(),
                (backgroundProbability and 0xFF).toByte()
        ))
        EffectType.FADE -> Tlv(TlvType.EFFECT_META_DATA, byteArrayOf(
                sceneId!!.toByte(),
                EffectType.valueOf(effectType!!).type,
                (transitTime and 0xFF).toByte(),
                (waitTime and 0xFF).toByte(),
                loopByte()
        ))
        EffectType.STREAM_CONTROL -> Tlv(TlvType.EFFECT_META_DATA, byteArrayOf(
                sceneId!!.toByte(),
                EffectType.valueOf(effectType!!).type
        ))
        EffectType.RANDOM -> Tlv(TlvType.EFFECT_META_DATA, byteArrayOf(
                sceneId!!.toByte(),
                EffectType.valueOf(effectType!!).type,
                (transitTime and 0xFF).toByte(),
                (waitTime and 0xFF).toByte()
        ))
        EffectType.FLOW -> Tlv(TlvType.EFFECT_META_DATA, byteArrayOf(
                sceneId!!.toByte(),
                EffectType.valueOf(effectType!!).type,
                (transitTime and 0xFF).toByte(),
                (waitTime and 0xFF).toByte(),
                (direction and 0xFF).toByte(),
                loopByte()
        ))
        EffectType.STRIPES -> Tlv(TlvType.EFFECT_META_DATA, byteArrayOf(
                sceneId!!.toByte(),
                EffectType.valueOf(effectType!!).type,
                (transitTime and 0xFF).toByte(),
                (direction and 0xFF).toByte(),
                (segment and 0xFF).toByte()
        ))
    }

    /**
     * TLV txValue for the palette tlv
     */
    private fun paletteTlv(): Tlv? {
        if (palette != null) {
            val array = mutableListOf<Byte>()
            // The first byte is the total colour count including repeats, not the number of
            // entries written.
            array.add((palette!!.colours!!.size and 0xFF).toByte())

            var i = 0

            while (i < palette!!.colours!!.size) {

                // Append repeatflag bit and 23 hsb bits
                // Repeat flag is the first bit. 1 = we are repeating the same color, 0 = not.
                val rf_hsb = (if (repeatPalettes(i) > 1) 1 else 0) shl 23
                var hue = 0
                var sat = 0
                var bright = 100
                if (palette!!.colours!!.count() > 0) {
                    if (i < palette!!.colours!!.count()) {
                        val hsv = FloatArray(3)
                        Color.colorToHSV(palette?.colours!![i], hsv)
                        hue = hsv[0].toInt()
                        sat = (hsv[1] * 100).toInt()
                        bright = (hsv[2] * 100).toInt()
                    }
                } else {
                    hue = palette?.hue!![i]
                    sat = palette?.saturation!![i]
                    bright = palette?.brightness!![i]
                }
                // Hue (0 to 360) fills bits 14 to 22, and saturation and brightness (0 to 100)
                // take seven bits each; pure red gives 0, 100, 100 and hsb 12900, which with the
                // repeat flag set packs to 0x803264, sent as bytes 0x80, 0x32, 0x64.
                val hsb = (hue shl 14) + (sat shl 7) + (bright shl 0)
                val packed = rf_hsb + hsb

                // Add each byte
                array.add(((packed shr 16) and 0xFF).toByte())
                array.add(((packed shr 8) and 0xFF).toByte())
                array.add((packed and 0xFF).toByte())

                // if repeatFlag
                if (repeatPalettes(i) > 1) {
                    array.add((repeatPalettes(i) and 0xFF).toByte())
                    i += repeatPalettes(i) + 1
                } else {
                    i++
                }
            }

            return Tlv(TlvType.PALETTE, array.toByteArray())
        } else {
            return  null
        }
    }

    /**
     * Number of repeator colours in palette
     */
    private fun repeatPalettes(startingColor: Int): Int {
        // Counts consecutive equal colours after startingColor, stopping at the first different
        // one or at the list end; the last colour gives 0.
        var i = startingColor + 1
        var count = 0
        while (i < palette!!.colours!!.size && (palette!!.colours!![startingColor] == palette!!.colours!![i])) {
            count++
            i++
        }
        return count
    }

    private fun loopByte() = if (loop) 1.toByte() else 0.toByte()

    @Throws(IOException::class)
    fun toByteArray(): ByteArray {
        // The metadata TLV comes before the palette TLV; a null palette makes paletteTlv return
        // null, and the !! then throws NullPointerException.
        return metaDataTlv().formattedByteArray() + paletteTlv()!!.formattedByteArray()
    }

    override fun toString(): String {
        // Uses the same order as toByteArray, joining each TLV's string form.
        return metaDataTlv().formattedString() + paletteTlv()!!.formattedString()
    }
}
