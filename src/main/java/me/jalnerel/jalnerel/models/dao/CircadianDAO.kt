/*
 * Stores and reads one circadian lighting record in the default Realm, kept under a fixed uuid so
 * each save replaces the last. Settings arrive either as a string array or as TLV bytes, which
 * deserialize unpacks into named hex-string fields. Both write paths build a CircadianLighting,
 * set its uuid, type and typeString, then copy it into Realm inside a transaction. Reads query the
 * same uuid and return its formatted output for a given TYPE, while mired converts a clamped
 * colour temperature to mireds.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import kotlin.io.use
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.fragments.CircadianSettingsFragment.TYPE
import me.jalnerel.jalnerel.homekitclient.tlv.Tlv
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType
import me.jalnerel.jalnerel.models.CircadianLighting

object CircadianDAO {
    const val TAG = "Circadian"

    /**
     * Bounds that mired clamps its input to.
     */
    const val MIN_TEMP = 2128f
    const val MAX_TEMP = 6535f

    /**
     * Clamps num into [MIN_TEMP, MAX_TEMP] before dividing, so results stay between about 153 and
     * 470: 4000 gives 250, 2000 is raised to 2128 and gives about 469.9, and 10000 is lowered to
     * 6535 and gives about 153.0.
     */
    fun mired(num: Float) = 1_000_000f / when {
        num < MIN_TEMP -> MIN_TEMP
        num > MAX_TEMP -> MAX_TEMP
        else -> num
    }

    /**
     * Returns null when no record with the fixed uuid exists; formattedOutput runs inside use,
     * before the Realm instance is closed.
     */
    fun getCircadianLightingSetting(type: TYPE) =
            Realm.getDefaultInstance().use {
                it.where(CircadianLighting::class.java)
                        .equalTo(CircadianLighting::uuid.name, "GLOBAL_CIRCADIAN_LIGHTING")
                        .findFirst()?.formattedOutput(type)
            }

    /**
     * location must not be null, since the !! below throws otherwise.
     */
    fun updateCircadianSetting(data: Array<String>, location: String?, type: TYPE, enabled: Boolean, longitude: Float, latitude: Float, timezone: String) {
        Realm.getDefaultInstance().use {
            it.executeTransaction { realm ->
                val lightingDb = CircadianLighting(data, location!!, longitude, latitude, timezone).apply {
                    uuid = "GLOBAL_CIRCADIAN_LIGHTING"
                    this.setType(type)
                    typeString = type.toString()
                    this.enabled = enabled
                }
                // With the uuid fixed, this overwrites any earlier record instead of adding a
                // second one.
                val copyToRealm = realm.copyToRealmOrUpdate(lightingDb)
                JalnerelLog.d(TAG, copyToRealm.uuid)
                JalnerelLog.d(TAG, lightingDb.toString())
            }
        }
    }

    fun deserialize(data: ByteArray?, timezone: String, longlat: FloatArray, location: String?, function: () -> Unit) {
        JalnerelLog.d(TAG, "Start deserialize")

        // The type of the second TLV tells automatic settings apart from explicit ones
        val tlvType = Tlv.byteArrayToTlvArray(data)[1].type
        // Insertion order of the TLV entries is kept by the LinkedHashMap; a repeated entry type
        // overwrites its key.
        val items = LinkedHashMap<String, String>()
        // The data must hold at least two top-level TLVs, and the second one's value is itself
        // parsed as a TLV list; each entry's integer is stored as lowercase hex, so 255 becomes
        // "ff", and unlisted entry types are skipped.
        for (entity in Tlv.byteArrayToTlvArray(Tlv.byteArrayToTlvArray(data)[1].value)) {
            if (tlvType == TlvType.SALT) {
                when (entity.type) {
                    TlvType.IDENTIFIER -> items["OFFSET_SUNRISE"] = entity.bigIntegerValue.toString(16)
                    TlvType.SALT -> items["OFFSET_SUNSET"] = entity.bigIntegerValue.toString(16)
                    TlvType.PUBLIC_KEY -> items["RISE_RAMP_TIME"] = entity.bigIntegerValue.toString(16)
                    TlvType.PROOF -> items["FALL_RAMP_TIME"] = entity.bigIntegerValue.toString(16)
                    TlvType.ENCRYPTED_DATA -> items["MORNING_RAMP_TIME"] = entity.bigIntegerValue.toString(16)
                    TlvType.STATE -> items["DAYLIGHT_CCT"] = entity.bigIntegerValue.toString(16).toString()
                    TlvType.ERROR -> items["MORNING_CCT"] = entity.bigIntegerValue.toString(16).toString()
                    TlvType.RETRY_DELAY -> items["EVENING_CCT"] = entity.bigIntegerValue.toString(16).toString()
                    else -> {
                    }
                }
            } else { // Explicit
                // Any outer type other than SALT takes this branch, which matches the mapping
                // above except that ERROR feeds EVENING_CCT and RETRY_DELAY feeds MORNING_CCT.
                when (entity.type) {
                    TlvType.IDENTIFIER -> items["EXPLICIT_RISE"] = entity.bigIntegerValue.toString(16)
                    TlvType.SALT -> items["EXPLICIT_FALL"] = entity.bigIntegerValue.toString(16)
                    TlvType.PUBLIC_KEY -> items["RISE_RAMP_TIME"] = entity.bigIntegerValue.toString(16)
                    TlvType.PROOF -> items["FALL_RAMP_TIME"] = entity.bigIntegerValue.toString(16)
                    TlvType.ENCRYPTED_DATA -> items["MORNING_RAMP_TIME"] = entity.bigIntegerValue.toString(16)
                    TlvType.STATE -> items["DAYLIGHT_CCT"] = entity.bigIntegerValue.toString(16).toString()
                    TlvType.ERROR -> items["EVENING_CCT"] = entity.bigIntegerValue.toString(16).toString()
                    TlvType.RETRY_DELAY -> items["MORNING_CCT"] = entity.bigIntegerValue.toString(16).toString()
                    else -> {
                    }
                }
            }
        }

        // Only SALT and PUBLIC_KEY yield a type, and the circadianType!! below requires one of
        // them.
        val circadianType: TYPE? = when (tlvType) {
            TlvType.SALT -> TYPE.AUTO
            TlvType.PUBLIC_KEY -> TYPE.MANUAL
            else -> null
        }

        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // longlat[0] is passed as longitude and longlat[1] as latitude, the same order
                // updateCircadianSetting uses.
                CircadianLighting(items, circadianType!!, longlat[0], longlat[1], timezone).also { circadianLighting ->
                    circadianLighting.location = location
                    circadianLighting.uuid = "GLOBAL_CIRCADIAN_LIGHTING"
                    circadianLighting.setType(circadianType)
                    circadianLighting.typeString = circadianType.toString()
                    circadianLighting.let { lighting ->
                        realm.copyToRealmOrUpdate(lighting).also {
                            JalnerelLog.d(TAG, "Finished deserialize auto cct $lighting")
                        }
                    }
                }
            }
        }
        // Runs only after the transaction has committed and the Realm instance is closed.
        function()
    }
}
