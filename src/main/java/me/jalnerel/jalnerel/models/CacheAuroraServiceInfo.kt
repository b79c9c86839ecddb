/*
 * Persists the fields of a network scan result as a Realm record keyed by service name. Addresses
 * are stored as text and turned back into InetAddress objects whenever they are read. save writes
 * unmanaged instances asynchronously and replaces any existing record with the same name.
 */
package me.jalnerel.jalnerel.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.net.InetAddress
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult

open class CacheAuroraServiceInfo: RealmObject {
    @PrimaryKey
    var serviceName: String? = null
    var id: String? = null
    var md: String? = null
    var sf: String? = null
    var cHash: String? = null
    var sHash: String? = null
    var ci: String? = null
    var ff: String? = null
    var sh: String? = null
    var inet4AddressIp: String? = null
    var inet6AddressIp: String? = null

    /**
     * Resolved on every read; a null stored string gives a null address.
     */
    val inet4Address: InetAddress?
        get() = inet4AddressIp?.let { InetAddress.getByName(it) }

    val inet6Address: InetAddress?
        get() = inet6AddressIp?.let { InetAddress.getByName(it) }

    constructor() {}
    constructor( serviceInfo: IPScanResult ) {
        serviceName = serviceInfo.serviceName
        id = serviceInfo.id
        md = serviceInfo.md
        sf = serviceInfo.sf
        cHash = serviceInfo.getcHash()
        sHash = serviceInfo.getsHash()
        ci = serviceInfo.ci
        ff = serviceInfo.ff
        sh = serviceInfo.sh
        inet4AddressIp = serviceInfo.inet4Address?.hostAddress
        inet6AddressIp = serviceInfo.inet6Address?.hostAddress
    }

    fun save() {
        Realm.getDefaultInstance().use { realmNewFile ->
            if (!this.isManaged) {
                JalnerelLog.d("HubConnectionService", "saveCacheAuroraService $serviceName")
                realmNewFile.executeTransactionAsync {
                    // copyToRealmOrUpdate overwrites any record that shares this serviceName
                    // primary key.
                    it.copyToRealmOrUpdate(this)
                }
            }
        }
    }
}
