/*
 * Holds circadian lighting settings as a Realm object: location, coordinates, timezone, a version
 * and two CircadianTLV configurations, one for sunrise/sunset and one for explicit times. Each
 * data-taking constructor builds its TLVs and writes them to the default Realm under the fixed
 * keys "AUTO_CONFIG" and "MANUAL_CONFIG", so a later instance replaces the configs stored by an
 * earlier one. The selected type is persisted through typeString, and toString serializes only the
 * config matching that type.
 */
package me.jalnerel.jalnerel.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import me.jalnerel.jalnerel.fragments.CircadianSettingsFragment

open class CircadianLighting : RealmObject {
    @PrimaryKey
    var uuid: String? = null

    var enabled: Boolean = false

    var version: Int = 0

    var location: String? = null
    var longitude: Float = 0f
    var latitude: Float = 0f
    var timezone: String? = null

    var sunriseSunset: CircadianTLV? = null
    var explicitConfig: CircadianTLV? = null

    var typeString: String? = null
    /**
     * Realm skips this field, so getType reads typeString instead; setType keeps the two fields in
     * step.
     */
    @Ignore
    private var type: CircadianSettingsFragment.TYPE? = null

    constructor() {
        location = ""
        timezone = ""
    }

    constructor(data: Map<String, String>, type: CircadianSettingsFragment.TYPE, longitude: Float, lat: Float, tz: String) {
        location = ""
        timezone = ""
        this.longitude = longitude
        this.latitude = lat
        this.timezone = tz
        this.version = 0
        val tlv = CircadianTLV(data, type)
        // AUTO fills only sunriseSunset and MANUAL fills only explicitConfig; the other config
        // stays null.
        when(type) {
            CircadianSettingsFragment.TYPE.AUTO -> {
                tlv.uuid = "AUTO_CONFIG"
                this.sunriseSunset = tlv
            }
            CircadianSettingsFragment.TYPE.MANUAL -> {
                tlv.uuid = "MANUAL_CONFIG"
                this.explicitConfig = tlv
            }
        }
        Realm.getDefaultInstance().use {
            it.copyToRealmOrUpdate(tlv)
        }
    }

    /**
     * Expects at least 23 entries: index 0 is the version, 1..11 the sunrise/sunset config and
     * 12..22 the explicit config. Shorter arrays make slice throw.
     */
    constructor(data: Array<String>, loc: String, longitude: Float, lat: Float, tz: String) {
        location = ""
        timezone = ""
        location = loc
        this.longitude = longitude
        this.latitude = lat
        this.timezone = tz
        // The text is parsed as a Long and then narrowed, so values outside the Int range wrap
        // around.
        this.version = data[0].toLong().toInt()
        val sunriseSunset = CircadianTLV(data.slice(1..11), SUNRISE_SUNSET_CONFIG, 10)
        sunriseSunset.uuid = "AUTO_CONFIG"
        this.sunriseSunset = sunriseSunset
        val explicitConfig = CircadianTLV(data.slice(12..22), EXPLICIT_TIME_CONFIG, 10)
        explicitConfig.uuid = "MANUAL_CONFIG"
        this.explicitConfig = explicitConfig
        Realm.getDefaultInstance().use { realm ->
            realm.copyToRealmOrUpdate(sunriseSunset)
            realm.copyToRealmOrUpdate(explicitConfig)
        }
    }

    fun getType(): CircadianSettingsFragment.TYPE? {
        return typeString?.let { CircadianSettingsFragment.TYPE.valueOf(it) }
    }

    fun setType(ttype: CircadianSettingsFragment.TYPE?) {
        type = ttype
        typeString = ttype?.name
    }

    /**
     * The string is only checked for null and is never stored. The object is saved inside an
     * already open transaction, or else inside a new one.
     */
    fun setStringValueAndSave(string: String?) {
        if (string != null) {
            Realm.getDefaultInstance().use { realm ->
                if (realm.isInTransaction) {
                    realm.copyToRealmOrUpdate(this)
                } else {
                    realm.executeTransaction { realm.copyToRealmOrUpdate(this) }
                }
            }
        }
    }

    override fun toString(): String {
        // Throws when typeString is null, because no type means no output.
        return getType()?.let { formattedOutput(it) }!!
    }

    /**
     * Two fixed two-character prefixes come before the chosen config's text: "02" then "20" for
     * AUTO, and "03" then "20" for MANUAL.
     */
    fun formattedOutput(type: CircadianSettingsFragment.TYPE): String {
        return when(type) {
            CircadianSettingsFragment.TYPE.AUTO -> {
                "02" + "20" + sunriseSunset.toString()
            }
            CircadianSettingsFragment.TYPE.MANUAL -> {
                "03" + "20" + explicitConfig.toString()
            }
        }
    }

    companion object {
        const val SUNRISE_SUNSET_CONFIG = "SUNRISE_SUNSET_CONFIG"
        const val EXPLICIT_TIME_CONFIG = "EXPLICIT_TIME_CONFIG"

        const val VERSION = "Version"

        const val UUID = "GLOBAL_CIRCADIAN_LIGHTING"
    }
}
