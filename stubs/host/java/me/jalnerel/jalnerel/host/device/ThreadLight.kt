// Host part (test class path, not a test): the stand-in light on a Thread network, a device that is not rebuilt (see below).
package me.jalnerel.jalnerel.host.device

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import com.mbed.coap.packet.Code
import com.mbed.coap.server.CoapExchange
import com.mbed.coap.server.CoapServer
import com.mbed.coap.transport.udp.DatagramSocketTransport
import com.mbed.coap.utils.CoapResource
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers
import me.jalnerel.jalnerel.homekitclient.networking.EncryptedSession
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Command
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection
import me.jalnerel.jalnerel.homekitclient.networking.thread.TlvHelpers
import me.jalnerel.jalnerel.homekitclient.tlv.Tlv
import me.jalnerel.jalnerel.host.cloud.CloudServer
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * The stand-in Thread light (an Essentials bulb on a Thread network), on this machine's address: it answers CoAP
 * /nlsecure (key exchange, setup code for a token, token, pairing removal) and /nlltpdu (the command list, each
 * endpoint read and written against the values it holds; th/tc keeps the network credentials written to it, th/tr
 * gives its role from them, ci is answered by its command interface, EssentialsCommands), and it is advertised to the phone's NsdManager as `_ltpdu._udp` (TXT eui64, md,
 * srcvers) and, once on a network, as that network's border router `_meshcop._udp` (TXT nn, vd, vo). Started new (as
 * `thread:start` does), it is a bulb out of its box: on no network, it is reached over Bluetooth alone (BleLight, under
 * its name, pairing id and setup code) until it is given a network there; then over Thread, with the token it gave.
 */
object ThreadLight {
    var name = ""; private set
    var pairingId = ""; private set
    var setupCode = ""; private set
    @Volatile var paired = false; private set
    /** The endpoint values (as on the wire, without error code). */
    val values = ConcurrentHashMap<String, ByteArray>()
    /** The network credentials TLV (type 2's value) written to th/tc, null when the light is on no network. */
    @Volatile var credentials: ByteArray? = null; private set
    /** Its command interface ("ci"): simple scenes, retain-off, provisioning. */
    var commandInterface = EssentialsCommands(); private set
    private var model = ""
    private var new = false
    private var token = ByteArray(0)
    private var server: CoapServer? = null
    /** One encrypted session per controller (its address and port), as each sets up its own. */
    private val sessions = ConcurrentHashMap<java.net.InetSocketAddress, EncryptedSession>()
    private fun session(exchange: CoapExchange) = sessions.getOrPut(exchange.request.remoteAddress) { EncryptedSession() }
    private val delivered = HashSet<Any>()

    val port get() = server!!.localSocketAddress.port

    /** The QR code on the bulb (version 2): its setup code, then its EUI-64 (bytes reversed) and the A19's product number, in base 36. */
    val setupPayload: String get() {
        val header = java.math.BigInteger.valueOf((2L shl 27) or setupCode.filter { it.isDigit() }.toLong()).toString(36)
        val payload = Helpers.hexStringToByteArray(pairingId).reversedArray() + Helpers.hexStringToByteArray("83c3404c") + ByteArray(2)
        return "X-HM://" + header.padStart(9, '0') + java.math.BigInteger(1, payload).toString(36).padStart(22, '0')
    }

    /** Switches the light on and starts answering the phone's NsdManager searches (on the main looper, as the app's own work). */
    @Synchronized
    fun start(context: Context, name: String = "Essentials A19 5E3F", model: String = "NL45",
              pairingId: String = "00112233445566AA", setupCode: String = "111-22-333", new: Boolean = false): ThreadLight {
        stop()
        this.name = name; this.model = model; this.pairingId = pairingId; this.setupCode = setupCode; this.new = new
        token = DeviceCrypto.randomBytes(16); paired = false; credentials = null; values.clear(); commandInterface = EssentialsCommands()
        values["lb/0/oo"] = byteArrayOf(1); values["lb/0/pb"] = u16(100); values["lb/0/hu"] = u16(0)
        values["lb/0/sa"] = u16(0); values["lb/0/ct"] = u16(2700); values["ap"] = byteArrayOf(0)
        server = CoapServer(DatagramSocketTransport(0)).apply {
            addRequestHandler(ThreadConnection.EncryptionSetupUrl, Secure())
            addRequestHandler(ThreadConnection.ControlUrl, Control())
            start()
        }
        val nsd = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
        val main = Handler(Looper.getMainLooper())
        val s = server
        main.post(object : Runnable {
            override fun run() { if (server === s) { answer(nsd); main.postDelayed(this, 200) } }
        })
        if (new) BleLight.start(name, model, setupCode, threadLight = true)
        return this
    }

    @Synchronized
    fun stop() { if (new) BleLight.stop(); new = false; server?.stop(); server = null; delivered.clear(); sessions.clear() }

    /** A token it gave over Bluetooth: the phone then pairs with it over Thread too. */
    fun pair(token: ByteArray) { this.token = token; paired = true }

    /** A th/tc write (request type 1 write, with type 2 the credentials; 2 clear), over Thread or Bluetooth. */
    fun join(request: ByteArray) {
        val tlvs = Tlv.byteArrayToTlvArray(request)
        when (tlvs.firstOrNull()?.value?.firstOrNull()?.toInt()) {
            1 -> credentials = tlvs.getOrNull(1)?.value
            2 -> credentials = null
        }
    }

    private fun u16(v: Int) = ByteBuffer.allocate(2).putShort(v.toShort()).array()

    /** What this light advertises now: itself, and its network's border router while it is on one. */
    private fun services(): List<NsdServiceInfo> {
        val light = if (new && credentials == null) null else NsdServiceInfo().apply {
            serviceName = name; serviceType = "_ltpdu._udp"; host = CloudServer.address(); port = this@ThreadLight.port
            setAttribute("eui64", pairingId); setAttribute("md", model); setAttribute("srcvers", "3.5.0")
        }
        val network = credentials?.let { c -> Tlv.byteArrayToTlvArray(c).firstOrNull { it.type.value.toInt() == 1 } }
        val router = network?.let { NsdServiceInfo().apply {
            serviceName = "$name border router"; serviceType = "_meshcop._udp"; host = CloudServer.address(); port = 49191
            setAttribute("nn", String(it.value)); setAttribute("vd", "1.0.0")
        } }
        return listOfNotNull(light, router)
    }

    /** Each discovery listener of a type advertised hears of the service once; each resolve asked for one is answered. */
    private fun answer(nsd: NsdManager) {
        val shadow = Shadow.extract<ShadowNsdManager>(nsd)
        for (info in services()) {
            val type = info.serviceType
            for (l in shadow.getDiscoveryListeners(type).orEmpty()) if (delivered.add(l to info.serviceName)) {
                l.onServiceFound(NsdServiceInfo().apply { serviceName = info.serviceName; serviceType = type })
            }
            val found = NsdServiceInfo().apply { serviceName = info.serviceName; serviceType = type }
            for (r in shadow.getResolveListeners(found).orEmpty()) if (delivered.add(r)) r.onServiceResolved(info)
        }
    }

    private fun tlv(type: Int, value: ByteArray) = TlvHelpers.BuildTlvPayload(type.toShort(), value)

    private fun reply(exchange: CoapExchange, payload: ByteArray?) {
        if (payload != null) exchange.response.payload = payload
        exchange.setResponseCode(Code.C205_CONTENT)
        exchange.sendResponse()
    }

    /** /nlsecure: a plain key exchange (257), then encrypted: the setup code (259) for the token (260), the token (260), or removal (262). */
    private class Secure : CoapResource() {
        override fun get(exchange: CoapExchange) = reply(exchange, null)
        override fun put(exchange: CoapExchange) {
            val payload = exchange.request.payload
            if (TlvHelpers.ExtractTypeFromPayload(payload) == 257.toShort() && payload.size == 4 + 32) {
                val session = EncryptedSession().also { sessions[exchange.request.remoteAddress] = it }
                val key = session.generatePublicAndPrivateKey()
                session.initializeCiphers(TlvHelpers.ExtractValueFromPayload(257, payload))
                return reply(exchange, tlv(257, key))
            }
            val session = session(exchange)
            val request = session.decrypt(payload)
            val answer = when (TlvHelpers.ExtractTypeFromPayload(request).toInt()) {
                259 -> if (String(TlvHelpers.ExtractValueFromPayload(259, request)) == setupCode.filter { it.isDigit() }) {
                    paired = true; tlv(260, token)
                } else tlv(0x01F1, byteArrayOf(4))
                260 -> if (paired && TlvHelpers.ExtractValueFromPayload(260, request).contentEquals(token)) tlv(497, byteArrayOf(0))
                    else tlv(0x01F1, byteArrayOf(4))
                262 -> { paired = false; token = DeviceCrypto.randomBytes(16); tlv(497, byteArrayOf(0)) }
                else -> tlv(0x01F1, byteArrayOf(5))
            }
            reply(exchange, session.encrypt(answer))
        }
    }

    /** /nlltpdu: GET reads the endpoints named, PUT writes the values given; each answered with its error code and value. */
    private class Control : CoapResource() {
        override fun get(exchange: CoapExchange) = handle(exchange, false)
        override fun put(exchange: CoapExchange) = handle(exchange, true)

        private fun handle(exchange: CoapExchange, write: Boolean) {
            if (!paired) return reply(exchange, byteArrayOf(0, 1, 0, 0, 0, 3, 0, 1, 1))
            val session = session(exchange)
            val buffer = ByteBuffer.wrap(session.decrypt(exchange.request.payload))
            val answers = ArrayList<Command>()
            while (buffer.remaining() >= 4) {
                buffer.short
                val endpoint = String(ByteArray(buffer.short.toInt()).also { buffer.get(it) }, Charsets.US_ASCII)
                var value: ByteArray? = null
                if (buffer.remaining() >= 4 && buffer.getShort(buffer.position()) == 2.toShort()) {
                    buffer.short; value = ByteArray(buffer.short.toInt()).also { buffer.get(it) }
                }
                answers += if (write && value != null) write(endpoint, value) else read(endpoint)
            }
            reply(exchange, session.encrypt(answers.fold(ByteArray(0)) { all, c -> all + c.toByteArray(true) }))
        }

        private fun read(endpoint: String): Command = when (endpoint) {
            // the credentials as the light reports them: the channel in two bytes, low first
            "th/tc" -> Command(endpoint, Command.ErrorCodeSuccess, credentials?.let { c ->
                val held = Tlv.byteArrayToTlvArray(c).map { t -> val type = t.type.value.toInt()
                    Tlv(type, if (type == 2) byteArrayOf(t.value[0], 0) else t.value) }
                Tlv.tlvArrayToByteArrayWithIntType(listOf(Tlv(2, Tlv.tlvArrayToByteArrayWithIntType(held))))
            } ?: ByteArray(0))
            // Child once on a network, Disabled before
            "th/tr" -> Command(endpoint, Command.ErrorCodeSuccess, u16(if (credentials != null) 0x08 else 0))
            else -> values[endpoint]?.let { Command(endpoint, Command.ErrorCodeSuccess, it) }
                ?: Command(endpoint, Command.ErrorCodeInvalidEndpoint, ByteArray(0))
        }

        private fun write(endpoint: String, value: ByteArray): Command {
            if (endpoint == "th/tc") { join(value); return read(endpoint) }
            values[endpoint] = if (endpoint == "ci") commandInterface.answer(value) else value
            return Command(endpoint, Command.ErrorCodeSuccess, values[endpoint])
        }
    }
}
