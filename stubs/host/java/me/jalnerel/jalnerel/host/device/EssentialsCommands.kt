// Host part (test class path, not a test): an Essentials light's command interface ("ci"), a device that is not rebuilt.
package me.jalnerel.jalnerel.host.device

import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * What an Essentials light answers on its command interface, from what it holds: each request (2-byte type, 2-byte
 * length, value) is answered under its type with the high bit set (0702 -> 8702), then the length and the value asked
 * for. Simple scenes (0701 display, 0702 add, 0703 list, 0704 get, 0705 delete, 0706 activate, 0707 current), the
 * retain-off state (0901 write, 0902 read), the provisioning auth token (0201) and a provisioning challenge's answer
 * (0203, derived from the light's own secret).
 */
class EssentialsCommands {
    /** The scenes kept by id, as written (the scene's TLVs: 01 identifier, first byte the id; 02 palette). */
    val scenes = LinkedHashMap<Int, ByteArray>()
    @Volatile var current: Int? = null; private set
    @Volatile var retainOff = false; private set
    val authToken: ByteArray = DeviceCrypto.randomBytes(16)
    private val secret = DeviceCrypto.randomBytes(32)
    /** The requests answered, as their type (e.g. "0702"). */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()

    @Synchronized
    fun answer(request: ByteArray): ByteArray {
        if (request.size < 4) return request
        val type = ByteBuffer.wrap(request).short.toInt() and 0xFFFF
        val value = request.copyOfRange(4, request.size)
        fun id() = BigInteger(1, value).toInt()
        requests += "%04X".format(type)
        val reply: ByteArray = when (type) {
            0x0702 -> { scenes[value[2].toInt() and 0xFF] = value; ByteArray(0) }
            0x0703 -> scenes.keys.fold(ByteArray(0)) { all, id -> all + ByteBuffer.allocate(4).putInt(id).array() }
            0x0704 -> scenes[id()] ?: ByteArray(0)
            0x0705 -> { scenes.remove(id()); if (current == id()) current = null; ByteArray(0) }
            0x0706 -> { if (id() in scenes) current = id(); ByteArray(0) }
            0x0707 -> current?.let { ByteBuffer.allocate(4).putInt(it).array() } ?: ByteArray(0)
            0x0901 -> { retainOff = value.firstOrNull()?.toInt() == 1; byteArrayOf(if (retainOff) 1 else 0) }
            0x0902 -> byteArrayOf(if (retainOff) 1 else 0)
            0x0201 -> authToken
            0x0203 -> MessageDigest.getInstance("SHA-256").digest(secret + value).copyOf(16)
            else -> ByteArray(0)
        }
        return ByteBuffer.allocate(4 + reply.size).putShort((type or 0x8000).toShort()).putShort(reply.size.toShort()).put(reply).array()
    }
}
