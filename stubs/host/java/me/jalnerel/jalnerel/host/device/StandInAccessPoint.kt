// Host part (test class path, not a test): the stand-in light's configuration service while it is not yet on a home
// network (its own access point): `_jalnerel-wc._tcp` over mDNS with TXT deviceid/srcvers, and an HTTP service that
// answers `POST / "PK=" + Curve25519 key` with its own key ("PK=" + 32 bytes), then takes the AES-CTR encrypted
// network (key/IV = SHA1("AES-ANDROID-KEY\0"/"AES-ANDROID-IV\0" + shared)[0..16]) as TLV {1: 0, ssid; 2: 0, pass}.
// The network it was given is kept in `configured` (ssid to password); then the access point goes and onConfigured
// runs (the light joins that network).
package me.jalnerel.jalnerel.host.device

import com.sun.net.httpserver.HttpServer
import me.jalnerel.jalnerel.host.cloud.CloudServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import javax.jmdns.impl.ServiceInfoImpl

object StandInAccessPoint {
    const val SERVICE_TYPE = "_jalnerel-wc._tcp.local."

    @Volatile var configured: Pair<String, String>? = null; private set
    private var server: HttpServer? = null
    private var jmdns: JmDNS? = null

    @Synchronized
    fun start(name: String, pairingId: String, onConfigured: () -> Unit) {
        stop()
        configured = null
        val secret = DeviceCrypto.randomBytes(32)
        var shared: ByteArray? = null
        server = HttpServer.create(InetSocketAddress(CloudServer.address(), 0), 10).apply {
            createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes()
                val reply = if (body.size == 35 && String(body, 0, 3, Charsets.US_ASCII) == "PK=") {
                    shared = DeviceCrypto.xShared(secret, body.copyOfRange(3, 35))
                    "PK=".toByteArray() + DeviceCrypto.xPublic(secret)
                } else {
                    configured = network(decrypt(shared ?: ByteArray(32), body)); ByteArray(0)
                }
                exchange.sendResponseHeaders(200, if (reply.isEmpty()) -1 else reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
                if (configured != null) Thread { stop(); onConfigured() }.start()
            }
            start()
        }
        jmdns = JmDNS.create(CloudServer.address(), "standin-ap-" + CloudServer.address().hostAddress.replace('.', '-')).also {
            val info = ServiceInfo.create(SERVICE_TYPE, name, server!!.address.port, 0, 0, mapOf("deviceid" to pairingId, "srcvers" to "2.3.1"))
            it.registerService(info)
            (info as ServiceInfoImpl).waitForAnnounced(10_000)  // browsed before it is announced, it isn't found
        }
    }

    fun stop() {
        jmdns?.let { try { it.unregisterAllServices(); it.close() } catch (e: Exception) { } }
        jmdns = null
        server?.stop(0); server = null
    }

    private fun decrypt(shared: ByteArray, data: ByteArray): ByteArray {
        fun sha1(mask: String) = MessageDigest.getInstance("SHA1").digest(mask.toByteArray() + shared).copyOf(16)
        return Cipher.getInstance("AES/CTR/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(sha1("AES-ANDROID-KEY\u0000"), "AES"), IvParameterSpec(sha1("AES-ANDROID-IV\u0000")))
            doFinal(data)
        }
    }

    /** TLV items {type, length, 0x00, value}: 1 the SSID, 2 the password. */
    private fun network(tlv: ByteArray): Pair<String, String> {
        val items = HashMap<Int, String>()
        var i = 0
        while (i + 3 <= tlv.size) {
            val len = tlv[i + 1].toInt() and 0xFF
            items[tlv[i].toInt()] = String(tlv, i + 3, minOf(len, tlv.size - i - 3))
            i += 3 + len
        }
        return (items[1] ?: "") to (items[2] ?: "")
    }
}
