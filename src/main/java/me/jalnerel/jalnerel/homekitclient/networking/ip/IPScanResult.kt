/*
 * Builds a scan result for an accessory found over IP from one of four sources: explicit values,
 * an rxdnssd Bonjour record, an Android NsdServiceInfo, or a cached service record. Each
 * constructor copies the service name, IPv4/IPv6 address and the TXT keys md, id, sf, c#, s#, ci,
 * ff and sh into read-only fields, and only the Bonjour and NSD paths also fill deviceid and
 * srcvers. The AccessoryScanResult overrides then answer from those fields: pairing state from sf,
 * identity from id plus IPv4 address, and accessory type from md. Nothing changes after
 * construction.
 */
package me.jalnerel.jalnerel.homekitclient.networking.ip

import android.net.nsd.NsdServiceInfo
import com.github.druk.rxdnssd.BonjourService
import java.net.Inet4Address
import java.net.Inet6Address
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScanResult
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.CacheAuroraServiceInfo

class IPScanResult : AccessoryScanResult {
    val serviceName: String
    /**
     * Only the NSD constructor guarantees that at most one of the two addresses is set; the other
     * sources may fill both or neither.
     */
    val inet4Address: Inet4Address?
    val inet6Address: Inet6Address?
    private val ssid: String?
    val md: String? // model
    val id: String?
    val deviceid: String?
    val srcvers: String?
    val sf: String? // setup hash: if null, the device is paired
    private val cHash: String? // configuration hash
    private val sHash: String? // state hash
    val ci: String? // Category Identifier
    val ff: String? // Feature Flags
    val sh: String?
    val unconfiguredPort: Int

    companion object {
        /**
         * Used as unconfiguredPort by the explicit and cached constructors, and always returned by
         * port.
         */
        private const val DEFAULT_PORT = 6517
    }

    /**
     * Every parameter is non-null, so every field except deviceid and srcvers ends up set,
     * including sf, which makes isPaired false for these results.
     */
    constructor(
        serviceName: String,
        inet4Address: Inet4Address, inet6Address: Inet6Address,
        id: String, md: String,
        sf: String,
        cHash: String, sHash: String,
        ci: String, ff: String, sh: String,
        ssid: String
    ) {
        this.serviceName = serviceName
        this.inet4Address = inet4Address
        this.inet6Address = inet6Address
        this.ssid = ssid
        deviceid = null
        srcvers = null

        this.md = md
        this.id = id
        this.sf = sf
        this.cHash = cHash
        this.sHash = sHash
        this.ci = ci
        this.ff = ff
        this.sh = sh
        this.unconfiguredPort = DEFAULT_PORT
    }

    /**
     * txtRecords lookups give null for absent keys, so any missing TXT entry leaves its field
     * null; the port comes from the record itself.
     */
    constructor(bonjourService: BonjourService) {
        this.serviceName = bonjourService.serviceName
        this.inet4Address = bonjourService.inet4Address
        this.inet6Address = bonjourService.inet6Address
        this.ssid = null

        this.md = bonjourService.txtRecords["md"]
        this.deviceid = bonjourService.txtRecords["deviceid"]
        this.srcvers = bonjourService.txtRecords["srcvers"]
        this.id = bonjourService.txtRecords["id"]
        this.sf = bonjourService.txtRecords["sf"]
        this.cHash = bonjourService.txtRecords["c#"]
        this.sHash = bonjourService.txtRecords["s#"]
        this.ci = bonjourService.txtRecords["ci"]
        this.ff = bonjourService.txtRecords["ff"]
        this.sh = bonjourService.txtRecords["sh"]
        this.unconfiguredPort = bonjourService.port
    }

    constructor(nsdService: NsdServiceInfo) {
        JalnerelLog.d("nsdDiscover",
                "create AuroraServiceInfo with id " + nsdService.attributes)
        this.serviceName = nsdService.serviceName
        var iPv4Address: Inet4Address? = null
        var iPv6Address: Inet6Address? = null
        // A null host leaves both addresses null. Otherwise the IPv4 cast is tried first, and the
        // ClassCastException handler treats any other host as IPv6. For example, an fe80:: host
        // fails the first cast and lands in iPv6Address.
        nsdService.host?.let {
            try {
                iPv4Address = it as Inet4Address
            } catch (e: ClassCastException) {
                iPv6Address = it as Inet6Address
            }
        }
        this.inet4Address = iPv4Address
        this.inet6Address = iPv6Address
        this.ssid = null

        // NSD attributes are raw byte arrays, so each present key is decoded as UTF-8 and each
        // absent key gives null. The same pattern repeats for every TXT key below.
        if (nsdService.attributes["md"] != null) {
            this.md = String(nsdService.attributes["md"]!!, Charsets.UTF_8)
        } else {
            this.md = null
        }

        if (nsdService.attributes["id"] != null) {
            this.id = String(nsdService.attributes["id"]!!, Charsets.UTF_8)
        } else {
            this.id = null
        }

        if (nsdService.attributes["deviceid"] != null) {
            this.deviceid = String(nsdService.attributes["deviceid"]!!, Charsets.UTF_8)
        } else {
            this.deviceid = null
        }

        if (nsdService.attributes["srcvers"] != null) {
            this.srcvers = String(nsdService.attributes["srcvers"]!!, Charsets.UTF_8)
        } else {
            this.srcvers = null
        }

        if (nsdService.attributes["sf"] != null) {
            this.sf = String(nsdService.attributes["sf"]!!, Charsets.UTF_8)
        } else {
            this.sf = null
        }

        if (nsdService.attributes["c#"] != null) {
            this.cHash = String(nsdService.attributes["c#"]!!, Charsets.UTF_8)
        } else {
            this.cHash = null
        }

        if (nsdService.attributes["s#"] != null) {
            this.sHash = String(nsdService.attributes["s#"]!!, Charsets.UTF_8)
        } else {
            this.sHash = null
        }

        if (nsdService.attributes["ci"] != null) {
            this.ci = String(nsdService.attributes["ci"]!!, Charsets.UTF_8)
        } else {
            this.ci = null
        }

        if (nsdService.attributes["ff"] != null) {
            this.ff = String(nsdService.attributes["ff"]!!, Charsets.UTF_8)
        } else {
            this.ff = null
        }

        if (nsdService.attributes["sh"] != null) {
            this.sh = String(nsdService.attributes["sh"]!!, Charsets.UTF_8)
        } else {
            this.sh = null
        }

        this.unconfiguredPort = nsdService.port
    }

    constructor(cachedInfo: CacheAuroraServiceInfo) {
        // A missing cached name becomes the literal text "null", so name() and toString() never
        // return a null value.
        this.serviceName = cachedInfo.serviceName ?: "null"
        // The type checks keep a cached address only when it matches the expected family and drop
        // it otherwise.
        inet4Address = if (cachedInfo.inet4Address is Inet4Address) {
            cachedInfo.inet4Address as Inet4Address
        } else {
            null
        }
        inet6Address = if (cachedInfo.inet6Address is Inet6Address) {
            cachedInfo.inet6Address as Inet6Address
        } else {
            null
        }
        ssid = null
        md = cachedInfo.md
        id = cachedInfo.id
        sf = cachedInfo.sf
        cHash = cachedInfo.cHash
        sHash = cachedInfo.sHash
        ci = cachedInfo.ci
        ff = cachedInfo.ff
        sh = cachedInfo.sh

        deviceid = null
        srcvers = null
        this.unconfiguredPort = DEFAULT_PORT

    }

    fun getcHash(): String? {
        return cHash
    }

    fun getsHash(): String? {
        return sHash
    }

    override fun toString(): String {
        return serviceName
    }

    /**
     * A Bonjour or NSD record with no sf key counts as paired.
     */
    override fun isPaired(): Boolean {
        return sf == null
    }

    /**
     * Both ids must be non-null and equal, and the IPv4 addresses must match. Two results that
     * both lack an IPv4 address compare equal on that part. A result with the same id seen once
     * over IPv4 and once over IPv6 only does not match.
     */
    override fun equals(accessoryScanResult: AccessoryScanResult): Boolean {
        if (accessoryScanResult is IPScanResult) {
            if (accessoryScanResult.id != null &&
                    this.id != null &&
                    accessoryScanResult.id == this.id &&
                    accessoryScanResult.inet4Address == this.inet4Address)
                return true
        }
        return false
    }

    override fun accessoryType(): Accessory.TYPE {
        // A missing model is passed as an empty string instead of null.
        return Accessory.getAccessoryTypeFromServiceName(this.md ?: "")
    }

    override fun name(): String {
        return serviceName
    }

    override fun modelName(): String? {
        return md
    }

    override fun accessoryPairingId(): String? {
        return id
    }

    /**
     * The identifier comes from the sh TXT value, not from id or deviceid.
     */
    override fun identifier(): String? {
        return sh
    }

    /**
     * Codes for other models, and codes shorter than 9 characters for these two models, fall
     * through to the inherited check.
     */
    override fun validatePairingCode(pairingCode: String?): Boolean {
        // NL29 and NL42 accept any code of at least 9 characters
        if (md == "NL29" || md == "NL42") {
            if (pairingCode?.length!! >= 9) {
                return true
            }
        }
        return super.validatePairingCode(pairingCode)
    }

    override fun formattedFirmwareVersionString(): String? {
        return null
    }

    override fun formattedHardwareVersionString(): String? {
        return null
    }

    /**
     * This ignores unconfiguredPort, which holds the discovered port for Bonjour and NSD results.
     */
    val port: Int get() {
        return DEFAULT_PORT
    }

    /**
     * ssid is set only by the first constructor, so results built from Bonjour, NSD or the cache
     * always get "_jalnerel-wc._tcp".
     */
    val regType: String get() {
        if (ssid != null) {
            return "_nanoleafms._tcp"
        }
        return "_jalnerel-wc._tcp"
    }

    /**
     * Callers use this class to choose how to open a connection to the accessory.
     */
    override fun accessoryConnectionClass(): Class<*> {
        return IPConnection::class.java
    }
}
