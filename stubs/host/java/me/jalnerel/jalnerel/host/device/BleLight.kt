// Host part (test class path): the stand-in light over Bluetooth LE ("LightTalk"), for the phone's Bluetooth as Robolectric
// shadows it. It advertises the vendor's manufacturer data to the phone's LE scanner, and answers the app's GATT client
// (RxAndroidBle) through the shadow GATT's callbacks: the Curve25519 key exchange and AES-CTR session (the app's own
// EncryptedSession), the setup code (a new auth token) or a stored token, the encrypted CoAP /nlltpdu command lists read
// and written against the endpoint values it holds, pairing removal, and a firmware upload on the firmware characteristics.
package me.jalnerel.jalnerel.host.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.mbed.coap.packet.CoapPacket
import com.mbed.coap.packet.Code
import com.mbed.coap.packet.MessageType
import com.mbed.coap.packet.Method
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers
import me.jalnerel.jalnerel.homekitclient.networking.EncryptedSession
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.Command
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

object BleLight {
    private const val COMPANY_ID = 0x080b
    private val ENCRYPTED = UUID.fromString("6D2ADDA0-9AEA-11EA-BB37-0242AC130002")
    private val SETUP = UUID.fromString("6D2ADFDA-9AEA-11EA-BB37-0242AC130002")
    private val FIRMWARE_DATA = UUID.fromString("0919921c-c4e7-8c94-504b-d04a146b8157")
    private val FIRMWARE_CONTROL = UUID.fromString("135634e6-3cc1-05b8-0d49-4842ad5f93c9")
    private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /** GATT statuses the app maps to its errors (BluetoothConnection) */
    private const val INVALID_PASSWORD = 129; private const val INVALID_AUTHENTICATION = 130; private const val NO_MORE_PAIRINGS = 134
    private const val MAX_PAIRINGS = 8

    var name = ""; private set
    var model = ""; private set
    /** the 8 address bytes the app takes as the light's pairing id, as its hex string */
    var pairingId = ""; private set
    var setupCode = ""; private set
    @Volatile var firmware = ""; private set
    private var address = ByteArray(8)
    private var mac = ""
    private val tokens = CopyOnWriteArrayList<ByteArray>()
    /** the light's state: each endpoint's value bytes, as read and written over /nlltpdu (the Thread light's, as its Bluetooth) */
    private val own = ConcurrentHashMap<String, ByteArray>()
    private val values get() = if (threadLight) ThreadLight.values else own
    /** the endpoints written, in order */
    val commands = CopyOnWriteArrayList<String>()
    /** Its command interface ("ci"): simple scenes, retain-off, provisioning. */
    var commandInterface = EssentialsCommands(); private set
    private val sessions = CopyOnWriteArrayList<Session>()
    @Volatile var on = false; private set
    /** how long the light takes to hand over an answer, in ms (a slow light's) */
    @Volatile var answerDelay = 0L
    @Volatile private var runs = 0
    private var threadLight = false

    val isPaired get() = tokens.isNotEmpty()

    /** Switches the light on under [name] (the model's 4 letters, e.g. NL45 an A19 bulb, or NLM1 a partner light with
     *  [partner] its model), advertising to the phone's LE scanner; as [threadLight], the Bluetooth of the new stand-in
     *  Thread light: under its pairing id, with its state, the tokens it gives and the network written to it handed to that light. */
    fun start(name: String = "Bulb B1E7", model: String = "NL45", setupCode: String = "1112-2333", firmware: String = "1.6.3",
              partner: String = "", threadLight: Boolean = false) {
        stop()
        this.name = name; this.model = model; this.setupCode = setupCode; this.firmware = firmware; this.threadLight = threadLight
        address = if (threadLight) Helpers.hexStringToByteArray(ThreadLight.pairingId)
            else ByteArray(8) { i -> (name.hashCode() shr (i % 4 * 8)).toByte() }.also { it[0] = 0x4A }
        pairingId = address.joinToString("") { "%02X".format(it) }
        mac = address.takeLast(6).joinToString(":") { "%02X".format(it) }
        values.clear(); commands.clear(); tokens.clear(); commandInterface = if (threadLight) ThreadLight.commandInterface else EssentialsCommands()
        values["lb/0/oo"] = byteArrayOf(1); values["lb/0/pb"] = u16(80); values["lb/0/hu"] = u16(0); values["lb/0/sa"] = u16(0)
        values["lb/0/ct"] = u16(2700); values["ac/en"] = byteArrayOf(0); values["ap"] = byteArrayOf(0); values["th/tr"] = u16(0)
        this.partner = partner
        answerDelay = 0
        on = true
        advertise()
        // as a light does, it advertises again and again while no phone is connected to it
        val run = ++runs
        Thread { while (on && run == runs) { Thread.sleep(1000); if (on && run == runs && sessions.none { it.connected }) advertise() } }.apply { isDaemon = true; start() }
    }

    fun stop() {
        if (!on) return
        on = false
        sessions.forEach { it.drop() }; sessions.clear()
        adapters.forEach { a -> results(a)?.removeIf { it.device.address == mac } }
    }

    /** An endpoint's stored value, e.g. "lb/0/pb" -> 80 (an unsigned 16-bit number, a flag or the bytes). */
    fun value(endpoint: String): Any? = values[endpoint]?.let { v ->
        when (v.size) { 1 -> v[0].toInt() != 0; 2 -> ByteBuffer.wrap(v).short.toInt() and 0xFFFF; else -> v }
    }

    private fun u16(n: Int) = ByteBuffer.allocate(2).putShort(n.toShort()).array()

    /** 37 bytes: hardware version [0,10), firmware [10,18), serial [18,29) */
    private fun deviceInformation() = ByteArray(37).also { b ->
        "1.0.4".toByteArray().copyInto(b, 0); firmware.toByteArray().copyInto(b, 10)
        ("S" + pairingId.takeLast(10)).toByteArray().copyInto(b, 18)
    }

    /** The manufacturer data: model [0,4), firmware [4,7), hardware [7,10), flags (bit 1 paired), address [11,19), partner model [19,27). */
    private fun manufacturerData(partner: String): ByteArray {
        val b = ByteArray(27)
        model.toByteArray(Charsets.US_ASCII).copyInto(b, 0, 0, 4)
        firmware.split('.').map { it.toInt().toByte() }.toByteArray().copyInto(b, 4)
        byteArrayOf(1, 0, 4).copyInto(b, 7)
        b[10] = if (isPaired) 2 else 0
        address.copyInto(b, 11)
        partner.toByteArray(Charsets.US_ASCII).take(8).toByteArray().copyInto(b, 19)
        return b
    }

    private var partner = ""
    /** the phone's adapters seen: RxAndroidBle keeps the first one it had (a static client outlives a test's adapter) */
    private val adapters = LinkedHashSet<BluetoothAdapter>()

    /** The advertisement as the phone's LE scanner sees it: scans that start find it, scans running get it now. */
    private fun advertise() {
        @Suppress("DEPRECATION") adapters += BluetoothAdapter.getDefaultAdapter()
        val data = manufacturerData(partner)
        val nameBytes = name.toByteArray()
        val record = ByteArrayOutputStream().apply {
            write(byteArrayOf(2, 1, 6))
            write(data.size + 3); write(0xFF); write(COMPANY_ID and 0xFF); write(COMPANY_ID shr 8); write(data)
            write(nameBytes.size + 1); write(9); write(nameBytes)
        }.toByteArray()
        val parsed = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, record) as ScanRecord
        for (adapter in adapters) {
            val scanner = shadowOf(adapter.bluetoothLeScanner ?: continue)
            val device = adapter.getRemoteDevice(mac)
            shadowOf(device).setName(name)
            shadowOf(device).setGattConnectionInterceptor { gatt -> Session(gatt).also { sessions += it }.open() }
            val result = ScanResult(device, parsed, -50, System.nanoTime())
            results(adapter)?.removeIf { it.device.address == mac }
            scanner.addScanResult(result)
            for (scan in scanner.activeScans) if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) })
                scan.scanCallback()?.onScanResult(1, result)
        }
    }

    /** The scanner's advertisements in range */
    @Suppress("UNCHECKED_CAST")
    private fun results(adapter: BluetoothAdapter) = adapter.bluetoothLeScanner?.let { shadowOf(it) }?.let { scanner ->
        scanner.javaClass.getDeclaredField("scanResults").apply { isAccessible = true }.get(scanner) as MutableSet<ScanResult> }

    /** The advertisement again (its paired flag follows the pairings), for scans started from now on; none while a phone is
     *  connected (it advertises again once none is). */
    fun readvertise() { if (on && sessions.none { it.connected }) advertise() }

    /** One GATT connection of the phone to the light: the app's callback is handed what the light answers. */
    private class Session(private val gatt: BluetoothGatt) : BluetoothGattCallback() {
        private val shadow: ShadowBluetoothGatt = shadowOf(gatt)
        private val app: BluetoothGattCallback = shadow.gattCallback
        private val crypto = EncryptedSession()
        private var publicKey: ByteArray? = null
        private var newToken: ByteArray? = null
        private var token: ByteArray? = null
        private val replies = ConcurrentLinkedQueue<ByteArray>()
        private var firmwareLength = -1
        private val firmwareData = ByteArrayOutputStream()
        private var control = byteArrayOf(0)

        fun open() {
            val service = BluetoothGattService(UUID.fromString("6D2AD000-9AEA-11EA-BB37-0242AC130002"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val rw = BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE
            for (uuid in listOf(ENCRYPTED, SETUP, FIRMWARE_DATA, FIRMWARE_CONTROL)) {
                val ch = BluetoothGattCharacteristic(uuid, rw or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
                ch.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
                service.addCharacteristic(ch)
                if (uuid == ENCRYPTED) shadow.allowCharacteristicNotification(ch)
            }
            shadow.addDiscoverableService(service)
            shadow.setGattCallback(this)
            // the link comes up a moment after the phone asks for it, as over the air
            Thread { Thread.sleep(50); if (on) shadow.notifyConnection(mac) }.start()
        }

        val connected get() = shadow.isConnected

        fun drop() { if (shadow.isConnected) shadow.notifyDisconnection(mac) }

        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            val result = try { received(ch.uuid, ch.value ?: ByteArray(0)) } catch (e: Exception) { e.printStackTrace(); INVALID_AUTHENTICATION }
            app.onCharacteristicWrite(g, ch, result)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            ch.value = when (ch.uuid) {
                SETUP -> newToken?.let { newToken = null; crypto.encrypt(it) } ?: publicKey
                ENCRYPTED -> { Thread.sleep(answerDelay); crypto.encrypt(replies.poll() ?: ByteArray(0)) }
                FIRMWARE_CONTROL -> crypto.encrypt(control)
                else -> ByteArray(0)
            }
            app.onCharacteristicRead(g, ch, status)
        }

        /** What the light does with the bytes written; its GATT status */
        private fun received(uuid: UUID, bytes: ByteArray): Int = when {
            uuid == SETUP && publicKey == null -> {
                publicKey = crypto.generatePublicAndPrivateKey(); crypto.initializeCiphers(bytes); 0
            }
            uuid == SETUP && token == null -> credential(Tlv8.decode(crypto.decrypt(bytes)))
            token == null -> INVALID_AUTHENTICATION
            uuid == SETUP -> {
                if (crypto.decrypt(bytes).contentEquals(byteArrayOf(4, 0))) {
                    tokens.removeIf { it.contentEquals(token) }; token = null; readvertise()
                }
                0
            }
            uuid == ENCRYPTED -> { replies.add(answer(CoapPacket.read(InetSocketAddress(0), crypto.decrypt(bytes)))); 0 }
            uuid == FIRMWARE_CONTROL -> { firmwareControl(crypto.decrypt(bytes)); 0 }
            uuid == FIRMWARE_DATA -> { firmwareData.write(crypto.decrypt(bytes)); 0 }
            else -> 0
        }

        /** A setup code (a new token, if the light has room) or a token it gave before. */
        private fun credential(tlv: Map<Int, ByteArray>): Int {
            tlv[Tlv8.PUBLIC_KEY]?.let { code ->
                if (String(code) != setupCode.replace("-", "")) return INVALID_PASSWORD
                if (tokens.size >= MAX_PAIRINGS) return NO_MORE_PAIRINGS
                val t = DeviceCrypto.randomBytes(16)
                tokens += t; token = t; newToken = t; readvertise()
                if (threadLight) ThreadLight.pair(t)
                return 0
            }
            val t = tlv[Tlv8.SALT] ?: return INVALID_AUTHENTICATION
            token = tokens.firstOrNull { it.contentEquals(t) } ?: return INVALID_AUTHENTICATION
            return 0
        }

        /** A GET reads each endpoint listed, a POST writes each value given; the reply lists each with its error code. */
        private fun answer(request: CoapPacket): ByteArray {
            val out = ByteArrayOutputStream()
            val body = ByteBuffer.wrap(request.payload)
            while (body.remaining() >= 4) {
                body.short; val endpoint = ByteArray(body.short.toInt()).also { body.get(it) }.toString(Charsets.US_ASCII)
                var value: ByteArray? = null
                if (body.remaining() >= 4 && body.getShort(body.position()) == 2.toShort()) {
                    body.short; value = ByteArray(body.short.toInt()).also { body.get(it) }
                }
                val reply = if (request.method == Method.POST && value != null) {
                    if (endpoint == "di") Command(endpoint, Command.ErrorCodeCannotWrite, ByteArray(0))
                    else if (endpoint == "ci") { commands += endpoint; Command(endpoint, commandInterface.answer(value).also { values[endpoint] = it }) }
                    else { values[endpoint] = value; commands += endpoint; if (threadLight && endpoint == "th/tc") ThreadLight.join(value)
                        Command(endpoint, ByteArray(0)) }
                } else {
                    val stored = if (endpoint == "di") deviceInformation() else values[endpoint]
                    if (stored == null) Command(endpoint, Command.ErrorCodeCannotRead, ByteArray(0)) else Command(endpoint, stored)
                }
                out.write(reply.toByteArray(true))
            }
            val response = CoapPacket(InetSocketAddress(0))
            response.messageType = MessageType.Acknowledgement
            response.code = Code.C205_CONTENT
            response.messageId = request.messageId
            response.token = request.token
            response.payload = out.toByteArray()
            return response.toByteArray()
        }

        /** The upload's length (then ready: 2), check (valid: 4, else 3), reboot into the firmware uploaded. */
        private fun firmwareControl(code: ByteArray) {
            when {
                code.size == 4 -> { firmwareLength = ByteBuffer.wrap(code).order(java.nio.ByteOrder.LITTLE_ENDIAN).int; firmwareData.reset(); control = byteArrayOf(2) }
                code.contentEquals(byteArrayOf(1)) -> control = byteArrayOf(if (firmwareData.size() == firmwareLength) 4 else 3)
                code.contentEquals(byteArrayOf(2)) && firmwareData.size() == firmwareLength -> {
                    // the release's version is the first one written in the image
                    Regex("\\d+\\.\\d+\\.\\d+").find(String(firmwareData.toByteArray(), Charsets.ISO_8859_1))?.let { firmware = it.value }
                    values["di"] = deviceInformation()
                    // rebooting, it is off the air (a scan finds it no longer) until it advertises the new firmware
                    adapters.forEach { a -> results(a)?.removeIf { it.device.address == mac } }
                    Thread { Thread.sleep(100); drop(); readvertise() }.start()
                }
            }
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) { if (newState == BluetoothGatt.STATE_DISCONNECTED) sessions.remove(this); app.onConnectionStateChange(g, status, newState) }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) = app.onCharacteristicChanged(g, ch)
        override fun onDescriptorRead(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorRead(g, d, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
        override fun onReliableWriteCompleted(g: BluetoothGatt, status: Int) = app.onReliableWriteCompleted(g, status)
        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
    }
}
