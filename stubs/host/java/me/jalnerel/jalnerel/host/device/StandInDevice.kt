// Host part (test class path, not a test): a stand-in light panel on this machine's loopback, so the app's own client
// code (homekitclient/) can find, pair, verify and control it. It advertises `_nanoleafms._tcp` over mDNS (JmDNS),
// answers the local API on port 16021 (discovery info, requestF2, identify) and the accessory protocol on port 6517:
// pair-setup, pair-verify, then the encrypted session with /accessories, /characteristics (values kept in memory,
// events to `ev` subscribers; JSON commands on Effect Write keep its effects and schedules, answered on Effect Read;
// its firmware update: the stand-in cloud's newest release for its model, installed when told) and /pairings.
// Start: `StandInDevice.start()`; the pairing code is setupCode.
package me.jalnerel.jalnerel.host.device

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.host.device.Tlv8.ENCRYPTED_DATA
import me.jalnerel.jalnerel.host.device.Tlv8.IDENTIFIER
import me.jalnerel.jalnerel.host.device.Tlv8.METHOD
import me.jalnerel.jalnerel.host.device.Tlv8.PROOF
import me.jalnerel.jalnerel.host.device.Tlv8.PUBLIC_KEY
import me.jalnerel.jalnerel.host.device.Tlv8.SALT
import me.jalnerel.jalnerel.host.device.Tlv8.SIGNATURE
import me.jalnerel.jalnerel.host.device.Tlv8.STATE
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Light.ShapeType
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import javax.jmdns.impl.ServiceInfoImpl
import kotlin.random.Random

object StandInDevice {
    const val HAP_PORT = 6517
    const val API_PORT = 16021
    const val SERVICE_TYPE = "_nanoleafms._tcp.local."
    const val AID = 1
    private const val VENDOR = "-CFA1-4D37-A10F-0071CEEEEEBD"

    class Ch(val iid: Int, val type: String, val format: String, val perms: List<String>, @Volatile var value: Any?,
             val description: String, val min: Number? = null, val max: Number? = null, val step: Number? = null)

    class Svc(val iid: Int, val type: String, val characteristics: List<Ch>)

    // Long-term identity and pairings outlive stop()/start() within one JVM, as on a real device.
    private val longTermSecret = DeviceCrypto.randomBytes(32)
    private val longTermPublic = DeviceCrypto.edPublic(longTermSecret)
    private val pairings = ConcurrentHashMap<String, ByteArray>()

    var name = ""; private set
    var model = ""; private set
    var pairingId = ""; private set
    var setupCode = ""; private set
    /** "x-hm://" + 9 base-36 digits + setup id; the app rebuilds it from f1 and the f2 this device answers. */
    var setupPayload = ""; private set
    /** The f1 fragments a cloud would hold for this device (one per payload character after "x-hm://"). */
    var f1: List<Int> = emptyList(); private set
    var services: List<Svc> = emptyList(); private set
    @Volatile var identifyCount = 0; private set
    /** The bytes of effects (their JSON) the light's memory holds; an effect added past it is refused as out of resources. */
    @Volatile var memory = Int.MAX_VALUE
    /** Called after each write from a controller (type, stored value), e.g. to answer a command with set(). */
    @Volatile var onWrite: ((type: String, value: Any?) -> Unit)? = null

    val isPaired get() = pairings.isNotEmpty()
    val controllers: Set<String> get() = pairings.keys.toSet()

    private var setupHash = ""
    /** The effects stored on the light by name, and its schedules by id (the JSON the app wrote). */
    private val effects = LinkedHashMap<String, JsonObject>()
    private val schedules = LinkedHashMap<String, JsonObject>()
    /** The remotes paired to this light by uid, with the effect each side starts here; the remotes told to identify. */
    private val remotes = LinkedHashMap<Long, JsonObject>()
    val identifiedRemotes = CopyOnWriteArrayList<Long>()
    /** The JSON commands received, in order (e.g. to see the app's connection sync has run). */
    val commands = CopyOnWriteArrayList<String>()
    private var firmware = ""
    /** The light's settings the app reads and writes by command: touch gestures, kill switch, brightness sensor, scene change animation, heat map. */
    private val touch = JsonObject()
    private val sensor = JsonObject()
    private var touchKillSwitchOn = false
    private var sceneChangeAnimation = true
    private var heatmapOn = false
    private val servers = CopyOnWriteArrayList<ServerSocket>()
    private val connections = CopyOnWriteArrayList<Conn>()
    private var jmdns: JmDNS? = null
    private var advertised: ServiceInfo? = null
    private var srp: SrpSession? = null

    @Synchronized
    fun start(
        setupCode: String = "111-22-333",
        name: String = "Shapes 4A2B",
        model: String = "NL42",
        pairingId: String = "4A:2B:3C:4D:5E:6F",
        serial: String = "S21020A0001",
        firmware: String = "9.2.4",
        setupId: String = "JL42",
        hardware: String = "1.0.0"
    ): StandInDevice {
        stop()
        BorderRouter.reset()
        val digits = setupCode.filter { it.isDigit() }
        require(digits.length == 8) { "setup code needs 8 digits" }
        this.setupCode = "${digits.substring(0, 3)}-${digits.substring(3, 5)}-${digits.substring(5)}"
        this.name = name; this.model = model; this.pairingId = pairingId; this.firmware = firmware
        // Payload bits: version 0, reserved 0, category 5 (lightbulb), flags 2 (IP), setup code (27 bits).
        val payload = (5L shl 31) or (2L shl 27) or digits.toLong()
        setupPayload = "x-hm://" + payload.toString(36).uppercase().padStart(9, '0') + setupId
        val seeded = Random(pairingId.hashCode())
        f1 = setupPayload.substring(7).map { 1000 + seeded.nextInt(1_000_000) }
        setupHash = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-512").digest((setupId + pairingId).toByteArray()).copyOf(4))
        services = database(name, model, serial, firmware, hardware)
        lookUpFirmware()
        effects.clear(); schedules.clear(); commands.clear(); remotes.clear(); identifiedRemotes.clear(); memory = Int.MAX_VALUE
        touch.entrySet().clear(); touch.addProperty("enabled", false); touch.add("gestureActions", JsonArray())
        sensor.entrySet().clear()
        JsonParser.parseString("{\"enabled\":false,\"isCalibrated\":false,\"isCalibrating\":false,\"brightnessSensorMode\":0,\"userMinBrightness\":10,\"userMaxBrightness\":100}")
            .asJsonObject.entrySet().forEach { sensor.add(it.key, it.value) }
        touchKillSwitchOn = false; sceneChangeAnimation = true; heatmapOn = false
        effects["Northern Lights"] = JsonObject().apply {
            addProperty("animName", "Northern Lights"); addProperty("animType", "random"); addProperty("colorType", "HSB")
            addProperty("version", "2.0"); addProperty("loop", true)
            add("palette", JsonParser.parseString("[{\"hue\":120,\"saturation\":100,\"brightness\":100},{\"hue\":180,\"saturation\":100,\"brightness\":100}]"))
        }
        listEffects()

        val loopback = CloudServer.address()
        for (port in listOf(HAP_PORT, API_PORT)) {
            val server = bind(port, loopback).also { servers += it }
            thread("standin-accept-$port") {
                while (!server.isClosed) {
                    val socket = try { server.accept() } catch (e: Exception) { break }
                    val conn = Conn(socket).also { connections += it }
                    thread("standin-conn-$port") { serve(conn) }
                }
            }
        }
        // its mDNS host name is its own too: a resolve of a name other builds' lights also announce gets their address
        jmdns = JmDNS.create(loopback, "standin-light-" + loopback.hostAddress.replace('.', '-')).also {
            // builds side by side see each other's stand-ins (the app keys scan results by name): not the same name
            val instance = if (loopback == InetAddress.getLoopbackAddress()) name else "$name ${loopback.hostAddress}"
            advertised = ServiceInfo.create(SERVICE_TYPE, instance, HAP_PORT, 0, 0, txt())
            it.registerService(advertised)
        }
        // registerService returns while probing; a TXT change before the announcement is done gets lost (~5 s).
        (advertised as ServiceInfoImpl).waitForAnnounced(10_000)
        return this
    }

    @Synchronized
    /** a port closed by stop() is freed only once its accept thread wakes: a new server waits for it */
    private fun bind(port: Int, address: java.net.InetAddress): ServerSocket {
        repeat(50) { try { return ServerSocket(port, 50, address) } catch (e: java.net.BindException) { Thread.sleep(20) } }
        return ServerSocket(port, 50, address)
    }

    fun stop() {
        jmdns?.let { try { it.unregisterAllServices(); it.close() } catch (e: Exception) { } }
        jmdns = null; advertised = null
        servers.forEach { try { it.close() } catch (e: Exception) { } }
        servers.clear()
        connections.forEach { it.close() }
        connections.clear()
        srp = null
    }

    /** Forget all controllers (the device becomes unpaired and advertises sf again). */
    fun removePairings() { pairings.clear(); readvertise() }

    /** A remote paired on the light itself (12 sides, none assigned yet): kept, and the app told by a Notify event. */
    @Synchronized
    fun pairRemote(uid: Long, battery: Int = 80) {
        remotes[uid] = JsonObject().apply {
            addProperty("uid", uid); addProperty("model", "NL26"); addProperty("serialNo", "R" + uid.toString().padStart(10, '0'))
            addProperty("firmwareVersion", "1.0.0"); addProperty("hardwareVersion", "1.0"); addProperty("currentSide", 0)
            addProperty("isPrimary", remotes.isEmpty()); addProperty("batteryLevel", battery)
            add("sides", JsonArray().apply { repeat(12) { add(JsonObject().apply { add("animName", JsonNull.INSTANCE) }) } })
        }
        set(v("690A"), Base64.getEncoder().encodeToString("{\"eventType\":\"remoteAdded\",\"eventData\":{\"remoteUid\":$uid}}".toByteArray()))
    }

    /** The effect a remote's side (0-based) starts on this light, as the app configured it; null if unassigned. */
    fun remoteSideEffect(uid: Long, side: Int): String? =
        remotes[uid]?.getAsJsonArray("sides")?.get(side)?.asJsonObject?.get("animName")?.takeIf { !it.isJsonNull }?.asString

    fun characteristic(type: String): Ch? = services.flatMap { it.characteristics }.firstOrNull { it.type == type }

    fun value(type: String): Any? = characteristic(type)?.value

    /** A change made on the device itself (e.g. its buttons): stored, then sent to every subscriber. */
    fun set(type: String, value: Any?) {
        val ch = characteristic(type) ?: throw IllegalArgumentException("no characteristic $type")
        ch.value = normalize(ch, value)
        notifyChange(ch, null)
    }

    // --- accessory database -------------------------------------------------------------------------------------

    /** A panel of a layout: its shape, its centre and orientation. */
    private class Spot(val shape: ShapeType, val x: Int, val y: Int = 0, val o: Int = 0)

    /** Its panels as the Layout characteristic holds them (base64 JSON, layoutData), by model: Light Panels three
     *  triangles as text (count, side length, then per panel id, x, y, orientation); the others binary (a 13-byte
     *  header with the count and side length, then per panel id, x, y, orientation, shape): a Canvas three squares,
     *  Elements three apex hexagons, Lines a bar between two pucks with the bar's two zones, the rest three hexagons. */
    private fun layout(model: String): String {
        fun row(shape: ShapeType, step: Int) = List(3) { Spot(shape, it * step) }
        val (side, panels) = when (model) {
            Accessory.AURORA_MODEL_NO -> 150 to List(3) { Spot(ShapeType.TRIANGLE, it * 75, it % 2 * 43, it % 2 * 60) }
            Accessory.CANVAS_MODEL_NO -> 100 to row(ShapeType.SQUARE, 100)
            Accessory.ELEMENTS_MODEL_NO, Accessory.OLD_ELEMENTS_MODEL_NO -> 67 to row(ShapeType.APEX_HEX, 116)
            Accessory.LINES_MODEL_NO -> 150 to listOf(Spot(ShapeType.LINES_POWER_PUCK, -100), Spot(ShapeType.LINES_BAR, 0),
                Spot(ShapeType.LINES_ZONE, 0), Spot(ShapeType.LINES_ZONE, 0), Spot(ShapeType.LINES_PUCK, 100))
            else -> 67 to row(ShapeType.ULP_HEX, 116)
        }
        val data = if (model == Accessory.AURORA_MODEL_NO) {
            "${panels.size} $side " + panels.withIndex().joinToString(" ") { (i, p) -> "${11 + i} ${p.x} ${p.y} ${p.o}" }
        } else {
            val buf = java.nio.ByteBuffer.allocate(13 + 13 * panels.size)
            buf.putShort(3, panels.size.toShort()).putShort(8, side.toShort()).putShort(11, (13 * panels.size).toShort()).position(13)
            panels.forEachIndexed { i, p -> buf.putShort((11 + i).toShort()).putInt(p.x).putInt(p.y).putShort(p.o.toShort()).put(p.shape.value.toByte()) }
            // in the alphabet its view reads: standard for a Canvas and Lines, URL-safe for the hexagons' (UlpView)
            val standard = model == Accessory.CANVAS_MODEL_NO || model == Accessory.LINES_MODEL_NO
            (if (standard) Base64.getEncoder() else Base64.getUrlEncoder()).encodeToString(buf.array())
        }
        return Base64.getEncoder().encodeToString("{\"layoutData\":\"$data\"}".toByteArray())
    }

    private fun database(name: String, model: String, serial: String, firmware: String, hardware: String): List<Svc> {
        var iid = 1
        val result = ArrayList<Svc>()
        fun service(type: String, build: MutableList<Ch>.() -> Unit) {
            val serviceIid = iid++
            result += Svc(serviceIid, type, mutableListOf<Ch>().apply(build))
        }
        fun MutableList<Ch>.ch(type: String, format: String, perms: String, value: Any?, description: String,
                               min: Number? = null, max: Number? = null, step: Number? = null) {
            val p = perms.map { mapOf('r' to "pr", 'w' to "pw", 'e' to "ev")[it]!! }
            add(Ch(iid++, type, format, p, value, description, min, max, step))
        }
        fun v(n: String) = "A18E$n$VENDOR"
        service("3E") {
            ch("14", "bool", "w", null, "Identify")
            ch("20", "string", "r", "Jalnerel", "Manufacturer")
            ch("21", "string", "r", model, "Model")
            ch("23", "string", "r", name, "Name")
            ch("30", "string", "r", serial, "Serial Number")
            ch("52", "string", "r", firmware, "Firmware Revision")
            ch("53", "string", "r", hardware, "Hardware Revision")
            ch(v("8903"), "string", "r", "npk-" + serial.lowercase(), "NPK")
        }
        service("43") {
            ch("25", "bool", "rwe", true, "On")
            ch("8", "int", "rwe", 100L, "Brightness", 0, 100, 1)
            ch("13", "float", "rwe", 0.0, "Hue", 0, 360, 1)
            ch("2F", "float", "rwe", 0.0, "Saturation", 0, 100, 1)
            ch("CE", "uint32", "rwe", 250L, "Color Temperature", 140, 500, 1)
            ch(v("5901"), "uint32", "rwe", 4000L, "Color Temperature Kelvin", 1200, 6500, 1)
            ch("A28E1902$VENDOR", "data", "rw", null, "Command Interface")
            ch("100", "bool", "rwe", false, "Auto CCT Enabled")
            ch("101", "data", "rw", null, "Auto CCT Config")
            ch("102", "data", "rw", null, "Longitude Latitude")
            ch("103", "data", "rw", null, "Time Zone")
            ch("143", "data", "rw", null, "Time")
        }
        service(v("6901")) {
            ch(v("6902"), "string", "rwe", "Northern Lights", "Effect Select")
            ch(v("6903"), "data", "w", null, "Effect Write")
            ch(v("6904"), "data", "r", null, "Effect Read")
            ch(v("6905"), "data", "re", null, "Effect List")
            ch(v("6906"), "bool", "re", false, "Rhythm Connected")
            ch(v("6907"), "bool", "re", false, "Rhythm Active")
            ch(v("6908"), "uint8", "rwe", 0L, "Rhythm Mode", 0, 1, 1)
            ch(v("6909"), "bool", "re", false, "Rhythm Aux Available")
            ch(v("690A"), "data", "re", null, "Notify")
            ch(v("690B"), "string", "rwe", "", "Playlist Playing")
        }
        service(v("7901")) {
            ch(v("7902"), "bool", "w", null, "Initiate Discovery")
            ch(v("7903"), "data", "re", layout(model), "Layout")
            ch(v("7904"), "uint16", "rwe", 0L, "Orientation", 0, 360, 1)
            ch(v("7905"), "data", "re", null, "Product Warning")
        }
        service(v("1901")) {
            ch("37", "string", "r", "1.1.0", "Version")
            ch(v("1902"), "bool", "w", null, "Install Firmware Update")
            ch(v("1904"), "bool", "re", false, "Firmware Update Available")
            ch(v("1905"), "string", "re", firmware, "Firmware Update Version")
            ch("DE9F423B-3071-46E4-9850-5CF98668CFB7", "uint32", "re", 0L, "Firmware Update Size")
        }
        // a hub (model NL14) searches for new lights when told to
        if (model == "NL14") service(v("2901")) { ch(v("2902"), "bool", "w", null, "Initiate Discovery") }
        service(v("B901")) {
            ch(v("B902"), "uint8", "rwe", 0L, "Cloud Sync State")
            ch(v("B903"), "bool", "w", null, "Restore From Cloud")
        }
        return result
    }

    private fun normalize(ch: Ch, value: Any?): Any? = when {
        value == null -> null
        ch.format == "bool" -> if (value is Number) value.toInt() != 0 else value as Boolean
        ch.format == "float" -> (value as Number).toDouble()
        ch.format == "int" || ch.format.startsWith("uint") -> (value as Number).toLong()
        value is ByteArray -> Base64.getEncoder().encodeToString(value)
        else -> value.toString()
    }

    private fun json(value: Any?): JsonElement = when (value) {
        null -> JsonNull.INSTANCE
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    private fun fromJson(ch: Ch, element: JsonElement): Any? = when {
        element.isJsonNull -> null
        ch.format == "bool" -> if (element.asJsonPrimitive.isBoolean) element.asBoolean else element.asInt != 0
        ch.format == "float" -> element.asDouble
        ch.format == "int" || ch.format.startsWith("uint") -> element.asLong
        else -> element.asString
    }

    // --- mDNS ---------------------------------------------------------------------------------------------------

    private fun txt(): Map<String, String> = linkedMapOf(
        "md" to model, "id" to pairingId, "deviceid" to pairingId, "srcvers" to firmware,
        "c#" to "1", "s#" to "1", "ci" to "5", "ff" to "0", "sh" to setupHash
    ).apply { if (!isPaired) put("sf", "1") }

    private fun readvertise() { advertised?.setText(txt()) }

    // --- connections and HTTP -----------------------------------------------------------------------------------

    private class Request(val method: String, val path: String, val query: String, val body: ByteArray)

    private class Verify(val accessoryPublic: ByteArray, val controllerPublic: ByteArray, val shared: ByteArray, val key: ByteArray)

    private class Conn(val socket: Socket) {
        @Volatile var input: InputStream = BufferedInputStream(socket.getInputStream())
        private val raw = socket.getOutputStream()
        private var frames: FrameOutput? = null
        val events: MutableSet<Int> = ConcurrentHashMap.newKeySet()
        var verify: Verify? = null
        val encrypted get() = frames != null

        @Synchronized fun send(message: ByteArray) {
            frames?.write(message) ?: run { raw.write(message); raw.flush() }
        }

        /** After pair-verify M4: the controller writes with its write key, which is this side's read key. */
        @Synchronized fun encrypt(shared: ByteArray) {
            input = FrameInput(input, DeviceCrypto.hkdf(shared, "Control-Salt", "Control-Write-Encryption-Key"))
            frames = FrameOutput(raw, DeviceCrypto.hkdf(shared, "Control-Salt", "Control-Read-Encryption-Key"))
        }

        fun close() { try { socket.close() } catch (e: Exception) { } }
    }

    private fun thread(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }

    private fun serve(conn: Conn) {
        try {
            while (true) {
                val request = readRequest(conn.input) ?: break
                handle(conn, request)
            }
        } catch (e: Exception) {
            // connection closed or broken frame: drop the connection, as the device would
        } finally {
            conn.close()
            connections.remove(conn)
        }
    }

    private fun readRequest(input: InputStream): Request? {
        val head = ByteArrayOutputStream()
        var last4 = 0
        while (last4 != 0x0D0A0D0A) {
            val b = input.read()
            if (b < 0) return null
            head.write(b)
            last4 = (last4 shl 8) or b
        }
        val lines = head.toString("ISO-8859-1").trim().split("\r\n")
        val parts = lines[0].split(" ")
        val length = lines.drop(1).firstOrNull { it.startsWith("Content-Length:", ignoreCase = true) }
            ?.substringAfter(':')?.trim()?.toInt() ?: 0
        val body = ByteArray(length)
        var off = 0
        while (off < length) {
            val r = input.read(body, off, length - off)
            if (r < 0) return null
            off += r
        }
        return Request(parts[0], parts[1].substringBefore('?'), parts[1].substringAfter('?', ""), body)
    }

    private fun respond(conn: Conn, status: Int, type: String?, body: ByteArray = ByteArray(0)) {
        val reason = mapOf(200 to "OK", 204 to "No Content", 207 to "Multi-Status", 400 to "Bad Request",
            404 to "Not Found", 470 to "Connection Authorization Required")[status]
        val head = StringBuilder("HTTP/1.1 $status $reason\r\n")
        if (type != null) head.append("Content-Type: $type\r\n")
        // The app keeps one kept-alive connection through its proxy; the JDK's HttpURLConnection (unlike Android's)
        // drops idle ones after 5 s unless the server names a longer time.
        head.append("Connection: keep-alive\r\nKeep-Alive: timeout=3600\r\nContent-Length: ${body.size}\r\n\r\n")
        conn.send(head.toString().toByteArray(Charsets.US_ASCII) + body)
    }

    private fun respondJson(conn: Conn, status: Int, json: JsonElement) =
        respond(conn, status, "application/hap+json", json.toString().toByteArray())

    private fun respondTlv(conn: Conn, tlv: ByteArray) = respond(conn, 200, "application/pairing+tlv8", tlv)

    private fun handle(conn: Conn, request: Request) {
        val route = "${request.method} ${request.path}"
        when (route) {
            "GET /api/v1/discovery/info" -> respond(conn, 200, "application/json", JsonObject().apply {
                addProperty("name", name); addProperty("id", pairingId); addProperty("md", model)
                addProperty("sf", if (isPaired) "0" else "1"); addProperty("c#", "1"); addProperty("s#", "1")
                addProperty("ci", "5"); addProperty("ff", "0"); addProperty("sh", setupHash)
            }.toString().toByteArray())
            "PUT /api/v1/cap" -> requestF2(conn, request)
            "POST /identify-android", "POST /identify" -> { identifyCount++; respond(conn, 204, null) }
            "POST /pair-setup" -> respondTlv(conn, pairSetup(Tlv8.decode(request.body)))
            "POST /pair-verify" -> pairVerify(conn, Tlv8.decode(request.body))
            "GET /accessories", "GET /characteristics", "PUT /characteristics", "POST /pairings" -> {
                if (!conn.encrypted) {
                    respondJson(conn, 470, JsonObject().apply { addProperty("status", -70401) })
                } else when (route) {
                    "GET /accessories" -> respondJson(conn, 200, accessories())
                    "GET /characteristics" -> readCharacteristics(conn, request.query)
                    "PUT /characteristics" -> writeCharacteristics(conn, request.body)
                    else -> respondTlv(conn, pairings(Tlv8.decode(request.body)))
                }
            }
            else -> respond(conn, 404, null)
        }
    }

    /** f2[i] = 2 * f1[i] - payload[i], so the app's (f1 * 2 - f2) % 299792458 gives back the payload. */
    private fun requestF2(conn: Conn, request: Request) {
        val command = JsonParser.parseString(String(request.body)).asJsonObject
        if (command.get("command")?.asString != "requestF2") return respond(conn, 400, null)
        val chars = setupPayload.substring(7)
        val f2 = JsonArray().apply { f1.forEachIndexed { i, f -> add(f * 2 - chars[i].code) } }
        respond(conn, 200, "application/json", JsonObject().apply { add("f2", f2) }.toString().toByteArray())
    }

    // --- pairing ------------------------------------------------------------------------------------------------

    private fun pairSetup(tlv: Map<Int, ByteArray>): ByteArray {
        when (tlv[STATE]?.get(0)?.toInt()) {
            1 -> {
                if (isPaired) return Tlv8.error(2, 6)   // Unavailable: already paired
                val session = SrpSession(setupCode).also { srp = it }
                return Tlv8.encode(Tlv8.state(2), PUBLIC_KEY to session.publicKey, SALT to session.salt)
            }
            3 -> {
                val session = srp ?: return Tlv8.error(4, 1)
                val proof = session.verify(tlv[PUBLIC_KEY] ?: ByteArray(0), tlv[PROOF] ?: ByteArray(0))
                    ?: return Tlv8.error(4, 2).also { srp = null }
                return Tlv8.encode(Tlv8.state(4), PROOF to proof)
            }
            5 -> {
                val k = srp?.sessionSecret ?: return Tlv8.error(6, 1)
                val key = DeviceCrypto.hkdf(k, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info")
                val sub = try {
                    Tlv8.decode(DeviceCrypto.open(key, DeviceCrypto.nonce("PS-Msg05"), tlv[ENCRYPTED_DATA] ?: ByteArray(0)))
                } catch (e: Exception) { return Tlv8.error(6, 2) }
                val controllerId = sub[IDENTIFIER] ?: return Tlv8.error(6, 2)
                val controllerKey = sub[PUBLIC_KEY] ?: return Tlv8.error(6, 2)
                val controllerX = DeviceCrypto.hkdf(k, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info")
                if (!DeviceCrypto.edVerify(controllerKey, controllerX + controllerId + controllerKey, sub[SIGNATURE] ?: ByteArray(0))) {
                    return Tlv8.error(6, 2)
                }
                pairings[String(controllerId)] = controllerKey
                srp = null
                val accessoryX = DeviceCrypto.hkdf(k, "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info")
                val id = pairingId.toByteArray()
                val signature = DeviceCrypto.edSign(longTermSecret, accessoryX + id + longTermPublic)
                val reply = Tlv8.encode(IDENTIFIER to id, PUBLIC_KEY to longTermPublic, SIGNATURE to signature)
                readvertise()
                return Tlv8.encode(Tlv8.state(6), ENCRYPTED_DATA to DeviceCrypto.seal(key, DeviceCrypto.nonce("PS-Msg06"), reply))
            }
        }
        return Tlv8.error(2, 1)
    }

    private fun pairVerify(conn: Conn, tlv: Map<Int, ByteArray>) {
        when (tlv[STATE]?.get(0)?.toInt()) {
            1 -> {
                val controllerPublic = tlv[PUBLIC_KEY] ?: return respondTlv(conn, Tlv8.error(2, 1))
                val secret = DeviceCrypto.randomBytes(32)
                val accessoryPublic = DeviceCrypto.xPublic(secret)
                val shared = DeviceCrypto.xShared(secret, controllerPublic)
                val key = DeviceCrypto.hkdf(shared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info")
                conn.verify = Verify(accessoryPublic, controllerPublic, shared, key)
                val id = pairingId.toByteArray()
                val signature = DeviceCrypto.edSign(longTermSecret, accessoryPublic + id + controllerPublic)
                val sub = Tlv8.encode(IDENTIFIER to id, SIGNATURE to signature)
                respondTlv(conn, Tlv8.encode(Tlv8.state(2), PUBLIC_KEY to accessoryPublic,
                    ENCRYPTED_DATA to DeviceCrypto.seal(key, DeviceCrypto.nonce("PV-Msg02"), sub)))
            }
            3 -> {
                val v = conn.verify ?: return respondTlv(conn, Tlv8.error(4, 1))
                val sub = try {
                    Tlv8.decode(DeviceCrypto.open(v.key, DeviceCrypto.nonce("PV-Msg03"), tlv[ENCRYPTED_DATA] ?: ByteArray(0)))
                } catch (e: Exception) { return respondTlv(conn, Tlv8.error(4, 2)) }
                val controllerId = sub[IDENTIFIER] ?: ByteArray(0)
                val controllerKey = pairings[String(controllerId)]
                if (controllerKey == null || !DeviceCrypto.edVerify(controllerKey,
                        v.controllerPublic + controllerId + v.accessoryPublic, sub[SIGNATURE] ?: ByteArray(0))) {
                    return respondTlv(conn, Tlv8.error(4, 2))
                }
                respondTlv(conn, Tlv8.encode(Tlv8.state(4)))
                conn.verify = null
                conn.encrypt(v.shared)
            }
            else -> respondTlv(conn, Tlv8.error(2, 1))
        }
    }

    /** Only REMOVE_PAIRING (method 4) is served. */
    private fun pairings(tlv: Map<Int, ByteArray>): ByteArray {
        if (tlv[METHOD]?.get(0)?.toInt() != 4) return Tlv8.error(2, 1)
        pairings.remove(String(tlv[IDENTIFIER] ?: ByteArray(0)))
        readvertise()
        return Tlv8.encode(Tlv8.state(2))
    }

    // --- characteristics ----------------------------------------------------------------------------------------

    private fun accessories() = JsonObject().apply {
        add("accessories", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("aid", AID)
                add("services", JsonArray().apply {
                    for (s in services) add(JsonObject().apply {
                        addProperty("iid", s.iid); addProperty("type", s.type)
                        add("characteristics", JsonArray().apply {
                            for (c in s.characteristics) add(JsonObject().apply {
                                addProperty("iid", c.iid); addProperty("type", c.type); addProperty("format", c.format)
                                add("perms", JsonArray().apply { c.perms.forEach { add(it) } })
                                addProperty("description", c.description)
                                if ("pr" in c.perms) add("value", json(c.value))
                                c.min?.let { addProperty("minValue", it) }
                                c.max?.let { addProperty("maxValue", it) }
                                c.step?.let { addProperty("minStep", it) }
                            })
                        })
                    })
                })
            })
        })
    }

    private fun find(aid: Long, iid: Long): Ch? =
        if (aid != AID.toLong()) null else services.flatMap { it.characteristics }.firstOrNull { it.iid.toLong() == iid }

    private fun readCharacteristics(conn: Conn, query: String) {
        val ids = query.split('&').firstOrNull { it.startsWith("id=") }?.let { URLDecoder.decode(it.substring(3), "UTF-8") } ?: ""
        var failed = false
        val items = ids.split(',').filter { it.isNotBlank() }.map { id ->
            val aid = id.substringBefore('.').toLong()
            val iid = id.substringAfter('.').toLong()
            val ch = find(aid, iid)
            JsonObject().apply {
                addProperty("aid", aid); addProperty("iid", iid)
                when {
                    ch == null -> { addProperty("status", -70409); failed = true }
                    "pr" !in ch.perms -> { addProperty("status", -70405); failed = true }
                    else -> { if (ch.type == v("1904") || ch.type == v("1905")) lookUpFirmware(); add("value", json(ch.value)) }
                }
            }
        }
        if (failed) items.forEach { if (!it.has("status")) it.addProperty("status", 0) }
        respondJson(conn, if (failed) 207 else 200, JsonObject().apply {
            add("characteristics", JsonArray().apply { items.forEach { add(it) } })
        })
    }

    private fun writeCharacteristics(conn: Conn, body: ByteArray) {
        val requests = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("characteristics")
        val changed = ArrayList<Ch>()
        val statuses = requests.map { element ->
            val r = element.asJsonObject
            val ch = find(r.get("aid").asLong, r.get("iid").asLong)
            val status = when {
                ch == null -> -70409
                r.has("ev") -> if ("ev" !in ch.perms) -70406 else {
                    if (r.get("ev").asBoolean) conn.events += ch.iid else conn.events -= ch.iid
                    0
                }
                r.has("value") -> if ("pw" !in ch.perms) -70404 else if (ch.type == v("6903") && full(r.get("value"))) -70407 else try {
                    ch.value = fromJson(ch, r.get("value"))
                    changed += ch
                    0
                } catch (e: Exception) { -70410 }
                else -> -70410
            }
            JsonObject().apply { add("aid", r.get("aid")); add("iid", r.get("iid")); addProperty("status", status) }
        }
        for (ch in changed.toList()) if (ch.type == v("6903")) command(String(Base64.getDecoder().decode(ch.value as String)))
            else if (ch.type == v("5901")) changed += selected("*Temperature*")
            else if (ch.type == "13" || ch.type == "2F") changed += selected("*Solid*")
            // asked to restore its backup: the light reports its progress, then that it is done (status 0)
            else if (ch.type == v("B903") && ch.value == true) { event("deviceRestorerProgressUpdated", "deviceRestoreProgress", 100); event("deviceRestoreCompleted", "status", 0) }
            // told to install the update it reports
            else if (ch.type == v("1902") && ch.value == true && value(v("1904")) == true) install(value(v("1905")) as String)
        for (ch in changed) {
            onWrite?.invoke(ch.type, ch.value)
            notifyChange(ch, conn)
        }
        if (statuses.all { it.get("status").asInt == 0 }) respond(conn, 204, null)
        else respondJson(conn, 207, JsonObject().apply { add("characteristics", JsonArray().apply { statuses.forEach { add(it) } }) })
    }

    private fun v(n: String) = "A18E$n$VENDOR"

    /** As a light asks its maker's servers: the newest firmware the stand-in cloud holds for its model, if newer than its
     *  own, is its update (Firmware Update Available, Firmware Update Version). */
    private fun lookUpFirmware() {
        val release = JsonParser.parseString(CloudServer.state()).asJsonObject.getAsJsonObject("firmware")?.getAsJsonObject(model)?.get("version")?.asString ?: return
        val (a, b) = listOf(release, firmware).map { it.split('.').map { n -> n.toIntOrNull() ?: 0 } }
        if ((0 until maxOf(a.size, b.size)).map { a.getOrElse(it) { 0 } - b.getOrElse(it) { 0 } }.firstOrNull { it != 0 }?.let { it > 0 } != true) return
        characteristic(v("1904"))!!.value = true; characteristic(v("1905"))!!.value = release
    }

    /** Installs [version] as a light does: a few seconds' work (the app shows it updating), then it reboots into it: its
     *  connections drop (the app finds it unreachable, connects again and reads it), Firmware Revision and its
     *  advertisement name the new version, and no update is reported. Not when the light was started anew meanwhile. */
    private fun install(version: String) {
        val light = services
        thread("standin-install") {
            Thread.sleep(3000)
            // not while a start (synchronized) makes the light anew
            synchronized(this) {
                if (services !== light) return@thread
                firmware = version
                characteristic("52")!!.value = version; characteristic(v("1904"))!!.value = false; characteristic(v("1905"))!!.value = version
                readvertise()
                connections.forEach { it.close() }
            }
        }
    }

    /** an "add" command (base64 JSON on Effect Write) whose effect, with the others stored, is more than the memory holds */
    private fun full(value: JsonElement): Boolean {
        val c = runCatching { JsonParser.parseString(String(Base64.getDecoder().decode(value.asString))).asJsonObject }.getOrNull() ?: return false
        if (c.get("command")?.asString != "add") return false
        return effects.filterKeys { it != c.get("animName")?.asString }.values.sumOf { it.toString().length } + c.toString().length > memory
    }

    /** The light holds N scenes more (copies of its first, named Scene 1…N), as another phone may have saved them; the list's change is an event. */
    @Synchronized
    fun holdScenes(n: Int) {
        for (i in 1..n) effects["Scene $i"] = effects.values.first().deepCopy().apply { addProperty("animName", "Scene $i") }
        set(v("6905"), Base64.getEncoder().encodeToString(JsonArray().apply { effects.keys.forEach { add(it) } }.toString().toByteArray()))
    }

    private fun selected(name: String) = characteristic(v("6902"))!!.also { it.value = name }

    /** The effect list (base64 JSON array of names), kept as the effects change. */
    private fun listEffects() {
        val names = JsonArray().apply { effects.keys.forEach { add(it) } }
        characteristic(v("6905"))!!.value = Base64.getEncoder().encodeToString(names.toString().toByteArray())
    }

    /** A stored schedule as the app names it: by its set_id, or by the id the light gave it (the list's switch and delete). */
    private fun stored(s: JsonObject) = s.get("set_id")?.let { schedules[it.asString] } ?: schedules.values.firstOrNull { it.get("id") == s.get("id") }

    /** A JSON command written to Effect Write; what it asks for is answered on Effect Read (base64 JSON). */
    @Synchronized
    private fun command(text: String) {
        val c = JsonParser.parseString(text).asJsonObject
        val name = c.get("animName")?.asString
        val effect = c.deepCopy().apply { remove("command") }
        var answer: JsonElement = JsonObject()
        commands += c.get("command")?.asString ?: ""
        when (c.get("command")?.asString) {
            "add" -> effects[name!!] = effect
            "delete" -> { effects.remove(name); if (value(v("6902")) == name) selected("*Dynamic*") }
            "rename" -> effects.remove(name)?.let { effects[c.get("newName").asString] = it.apply { add("animName", c.get("newName")) } }
            "display", "displayOverlay", "displayBaseEffect" -> selected("*Dynamic*")
            // a playlist plays from its first scene; Playlist Playing names it
            "displayPlaylist" -> c.getAsJsonObject("playlist").let { p ->
                characteristic(v("690B"))!!.value = p.get("uuid")?.asString ?: ""
                p.getAsJsonArray("animations").firstOrNull()?.let { selected(it.asJsonObject.get("animName").asString) }
            }
            "requestAll" -> answer = JsonObject().apply { add("animations", JsonArray().apply { effects.values.forEach { add(it) } }) }
            "request" -> answer = effects[name] ?: JsonObject()
            "requestPlugins" -> answer = JsonObject().apply { add("plugins", JsonArray()) }
            "requestRemotes", "listRemotes" -> answer = JsonObject().apply { add("remotes", JsonArray().apply { remotes.values.forEach { add(it) } }) }
            "identifyRemote" -> identifiedRemotes += c.get("remoteUid").asLong
            // a side is numbered from 1 here
            "configureRemotes" -> c.getAsJsonArray("remotes").map { it.asJsonObject }.forEach { r ->
                val sides = remotes[r.get("uid").asLong]?.getAsJsonArray("sides") ?: return@forEach
                r.getAsJsonArray("sides").map { it.asJsonObject }.forEach { sides[it.get("side").asInt - 1].asJsonObject.add("animName", it.get("animName")) }
            }
            "deleteRemotes" -> c.getAsJsonArray("remotes").forEach { remotes.remove(it.asJsonObject.get("uid").asLong) }
            // a schedule is known by the app's set_id; the light numbers it and fills in what it keeps by default
            "addSchedules" -> c.getAsJsonArray("schedules").map { it.asJsonObject }.forEach { s ->
                schedules[s.get("set_id").asString] = s.apply {
                    addProperty("id", (schedules.values.maxOfOrNull { it.get("id").asInt } ?: 0) + 1)
                    if (!has("enabled")) addProperty("enabled", true)
                    getAsJsonObject("repeat").apply {
                        if (!has("interval_value")) addProperty("interval_value", 0)
                        add("end_time", JsonParser.parseString("{\"year\":0,\"month\":0,\"day\":0,\"hour\":0,\"minute\":0}"))
                    }
                }
            }
            "removeSchedules" -> c.getAsJsonArray("schedules").forEach { stored(it.asJsonObject)?.let { s -> schedules.values.remove(s) } }
            "enableSchedules", "disableSchedules" -> c.getAsJsonArray("schedules").forEach {
                stored(it.asJsonObject)?.addProperty("enabled", c.get("command").asString == "enableSchedules")
            }
            "configureTouch" -> c.getAsJsonObject("touchConfig").getAsJsonObject("userSystemConfig").entrySet().forEach { touch.add(it.key, it.value) }
            "requestTouchConfig" -> answer = JsonObject().apply { add("touchConfig", JsonObject().apply { add("userSystemConfig", touch) }) }
            "setTouchKillSwitch" -> touchKillSwitchOn = c.get("touchKillSwitchOn").asBoolean
            "getTouchKillSwitch" -> answer = JsonObject().apply { addProperty("touchKillSwitchOn", touchKillSwitchOn) }
            "setBrightnessSensorConfig" -> c.getAsJsonObject("brightnessSensorConfig").entrySet().forEach { sensor.add(it.key, it.value) }
            "requestBrightnessSensorConfig" -> answer = JsonObject().apply { add("brightnessSensorConfig", sensor) }
            // the sensor calibrates at once: the light reports its progress, then that it is done (status 0)
            "startBrightnessSensorCalibration" -> { sensor.addProperty("isCalibrated", true)
                event("brightnessSensorCalibrationProgressUpdated", "brightnessSensorCalibrationProgress", 100)
                event("brightnessSensorCalibrationCompleted", "brightnessSensorCalibrationStatus", 0) }
            "enableSceneChangeAnimation", "disableSceneChangeAnimation" -> sceneChangeAnimation = c.get("command").asString.startsWith("enable")
            "isSceneChangeAnimationEnabled" -> answer = JsonObject().apply { addProperty("sceneChangeAnimationEnabled", sceneChangeAnimation) }
            "enableHeatmap", "disableHeatmap" -> heatmapOn = c.get("command").asString.startsWith("enable")
            "getHeatmap" -> if (heatmapOn) answer = JsonObject().apply { addProperty("heatmapData", heatmapData()) }
            "listSchedules" -> answer = JsonObject().apply { add("schedules", JsonArray().apply { schedules.values.forEach { add(it) } }) }
            else -> BorderRouter.command(c) { e -> set(v("690A"), Base64.getEncoder().encodeToString(e.toByteArray())) }?.let { answer = it }
        }
        // the light tells its controllers a remote's set-up changed (they read the remotes again)
        if (c.get("command")?.asString == "configureRemotes")
            set(v("690A"), Base64.getEncoder().encodeToString("{\"eventType\":\"remoteMetaDataUpdated\"}".toByteArray()))
        if (c.get("command")?.asString in setOf("add", "delete", "rename")) {
            listEffects()
            notifyChange(characteristic(v("6905"))!!, null)
        }
        characteristic(v("6904"))!!.value = Base64.getEncoder().encodeToString(answer.toString().toByteArray())
    }

    /** Its heat map: base64 of an 8-byte header with the panel count at 3, then per panel of its Layout its id, a colour
     *  and two bytes (0). With a LimitedPower warning (type 2) of fewer supplies than its minSupplies, these feed only the
     *  first supplies/minSupplies of the panels (green); the rest are short of power (red). */
    private fun heatmapData(): String {
        val layout = JsonParser.parseString(String(Base64.getDecoder().decode(value(v("7903")) as String))).asJsonObject.get("layoutData").asString
        val panels = java.nio.ByteBuffer.wrap(Base64.getDecoder().decode(layout.replace('-', '+').replace('_', '/')))
        val ids = (0 until panels.getShort(3)).map { panels.getShort(13 + 13 * it) }
        val power = (value(v("7905")) as String?)?.let { JsonParser.parseString(String(Base64.getDecoder().decode(it))).asJsonObject }
            ?.getAsJsonArray("warnings")?.map { it.asJsonObject }?.firstOrNull { it.get("type")?.asInt == 2 }?.getAsJsonObject("data")
        val supplies = power?.get("supplies")?.asInt ?: 0
        val min = power?.get("minSupplies")?.asInt ?: 0
        val fed = if (supplies < min) ids.size * supplies / min else ids.size
        val buf = java.nio.ByteBuffer.allocate(8 + 7 * ids.size).putShort(3, ids.size.toShort()).position(8)
        ids.forEachIndexed { i, id -> buf.putShort(id).put((if (i < fed) 0 else 255).toByte()).put((if (i < fed) 255 else 0).toByte()).put(0).putShort(0) }
        return Base64.getEncoder().withoutPadding().encodeToString(buf.array())
    }

    /** an event of the light's own (its Events characteristic): {"eventType":TYPE,"eventData":{KEY:VALUE}} */
    private fun event(type: String, key: String, value: Int) =
        set(v("690A"), Base64.getEncoder().encodeToString("{\"eventType\":\"$type\",\"eventData\":{\"$key\":$value}}".toByteArray()))

    /** EVENT/1.0 to every verified connection subscribed to ch, except the one that made the change. */
    private fun notifyChange(ch: Ch, except: Conn?) {
        if ("ev" !in ch.perms) return
        val body = JsonObject().apply {
            add("characteristics", JsonArray().apply {
                add(JsonObject().apply { addProperty("aid", AID); addProperty("iid", ch.iid); add("value", json(ch.value)) })
            })
        }.toString().toByteArray()
        val message = "EVENT/1.0 200 OK\r\nContent-Type: application/hap+json\r\nContent-Length: ${body.size}\r\n\r\n"
            .toByteArray(Charsets.US_ASCII) + body
        for (conn in connections) {
            if (conn !== except && conn.encrypted && ch.iid in conn.events) {
                try { conn.send(message) } catch (e: Exception) { conn.close() }
            }
        }
    }
}
