// Host part (test class path): the accessory side of the pairing protocol's building blocks for StandInDevice —
// TLV8 with fragments, ChaCha20-Poly1305 (RFC 7539) with 8-byte nonces, HKDF-SHA512, the SRP-6a server for pair-setup
// (3072-bit group, g = 5, SHA-512) and the framed encrypted session. Bouncy Castle 1.60 only.
package me.jalnerel.jalnerel.host.device

import org.bouncycastle.crypto.agreement.srp.SRP6Server
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups
import org.bouncycastle.crypto.agreement.srp.SRP6Util
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.Poly1305
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.math.ec.rfc7748.X25519
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.bouncycastle.util.BigIntegers
import org.bouncycastle.util.Pack
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.SecureRandom

internal object Tlv8 {
    const val METHOD = 0; const val IDENTIFIER = 1; const val SALT = 2; const val PUBLIC_KEY = 3; const val PROOF = 4
    const val ENCRYPTED_DATA = 5; const val STATE = 6; const val ERROR = 7; const val SIGNATURE = 10

    /** Values over 255 bytes go out as consecutive items of the same type. */
    fun encode(vararg items: Pair<Int, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        for ((type, value) in items) {
            var offset = 0
            do {
                val n = minOf(255, value.size - offset)
                out.write(type); out.write(n); out.write(value, offset, n)
                offset += n
            } while (offset < value.size)
        }
        return out.toByteArray()
    }

    /** Consecutive items of one type are joined back into one value. */
    fun decode(data: ByteArray): Map<Int, ByteArray> {
        val items = LinkedHashMap<Int, ByteArray>()
        var i = 0
        var last = -1
        while (i + 2 <= data.size) {
            val type = data[i].toInt() and 0xFF
            val n = data[i + 1].toInt() and 0xFF
            if (i + 2 + n > data.size) throw IOException("truncated TLV8")
            val value = data.copyOfRange(i + 2, i + 2 + n)
            items[type] = if (type == last) items[type]!! + value else value
            last = type
            i += 2 + n
        }
        return items
    }

    fun state(n: Int) = STATE to byteArrayOf(n.toByte())
    fun error(state: Int, code: Int) = encode(state(state), ERROR to byteArrayOf(code.toByte()))
}

internal object DeviceCrypto {
    val random = SecureRandom()

    fun hkdf(ikm: ByteArray, salt: String, info: String): ByteArray {
        val generator = HKDFBytesGenerator(SHA512Digest())
        generator.init(HKDFParameters(ikm, salt.toByteArray(), info.toByteArray()))
        return ByteArray(32).also { generator.generateBytes(it, 0, 32) }
    }

    /** An ASCII label ("PS-Msg05") or a little-endian counter, behind four zero bytes. */
    fun nonce(label: String) = ByteArray(4) + label.toByteArray(Charsets.US_ASCII)
    fun nonce(counter: Long) = ByteArray(4) + Pack.longToLittleEndian(counter)

    fun seal(key: ByteArray, nonce: ByteArray, plain: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray {
        val (cipher, mac) = chacha(true, key, nonce)
        val out = ByteArray(plain.size + 16)
        cipher.processBytes(plain, 0, plain.size, out, 0)
        tag(mac, aad, out, plain.size).copyInto(out, plain.size)
        return out
    }

    fun open(key: ByteArray, nonce: ByteArray, sealed: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray {
        if (sealed.size < 16) throw IOException("short ciphertext")
        val n = sealed.size - 16
        val (cipher, mac) = chacha(false, key, nonce)
        if (!org.bouncycastle.util.Arrays.constantTimeAreEqual(tag(mac, aad, sealed, n), sealed.copyOfRange(n, sealed.size))) {
            throw IOException("bad tag")
        }
        return ByteArray(n).also { cipher.processBytes(sealed, 0, n, it, 0) }
    }

    private fun chacha(encrypt: Boolean, key: ByteArray, nonce: ByteArray): Pair<ChaCha7539Engine, Poly1305> {
        val cipher = ChaCha7539Engine()
        cipher.init(encrypt, ParametersWithIV(KeyParameter(key), nonce))
        val block0 = ByteArray(64)
        cipher.processBytes(block0, 0, 64, block0, 0)
        return cipher to Poly1305().apply { init(KeyParameter(block0, 0, 32)) }
    }

    private fun tag(mac: Poly1305, aad: ByteArray, data: ByteArray, n: Int): ByteArray {
        fun pad(len: Int) { if (len % 16 != 0) mac.update(ByteArray(16 - len % 16), 0, 16 - len % 16) }
        mac.update(aad, 0, aad.size); pad(aad.size)
        mac.update(data, 0, n); pad(n)
        mac.update(Pack.longToLittleEndian(aad.size.toLong()), 0, 8)
        mac.update(Pack.longToLittleEndian(n.toLong()), 0, 8)
        return ByteArray(16).also { mac.doFinal(it, 0) }
    }

    fun edPublic(secret: ByteArray) = ByteArray(Ed25519.PUBLIC_KEY_SIZE).also { Ed25519.generatePublicKey(secret, 0, it, 0) }
    fun edSign(secret: ByteArray, message: ByteArray) =
        ByteArray(Ed25519.SIGNATURE_SIZE).also { Ed25519.sign(secret, 0, message, 0, message.size, it, 0) }
    fun edVerify(public: ByteArray, message: ByteArray, signature: ByteArray) =
        public.size == Ed25519.PUBLIC_KEY_SIZE && signature.size == Ed25519.SIGNATURE_SIZE &&
            Ed25519.verify(signature, 0, public, 0, message, 0, message.size)

    fun xPublic(secret: ByteArray) = ByteArray(32).also { X25519.scalarMultBase(secret, 0, it, 0) }
    fun xShared(secret: ByteArray, peer: ByteArray) = ByteArray(32).also { X25519.scalarMult(secret, 0, peer, 0, it, 0) }
    fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
}

/**
 * Pair-setup server: B from the verifier, then the protocol's proofs M1 = H(H(N) xor H(g) | H(I) | s | A | B | K) and
 * M2 = H(A | M1 | K) with K = H(S), numbers padded to the group's 384 bytes.
 */
internal class SrpSession(password: String) {
    private val group = SRP6StandardGroups.rfc5054_3072
    private val size = (group.n.bitLength() + 7) / 8
    private val identity = "Pair-Setup".toByteArray()
    val salt = DeviceCrypto.randomBytes(16)
    private val server = SRP6Server()
    val publicKey: ByteArray
    var sessionSecret: ByteArray? = null   // K
        private set

    init {
        val x = SRP6Util.calculateX(SHA512Digest(), group.n, salt, identity, password.toByteArray())
        server.init(group, group.g.modPow(x, group.n), SHA512Digest(), DeviceCrypto.random)
        publicKey = pad(server.generateServerCredentials())
    }

    private fun pad(v: BigInteger) = BigIntegers.asUnsignedByteArray(size, v)

    private fun hash(vararg parts: ByteArray): ByteArray {
        val d = SHA512Digest()
        for (p in parts) d.update(p, 0, p.size)
        return ByteArray(64).also { d.doFinal(it, 0) }
    }

    /** Returns M2 when the client's M1 matches, else null. */
    fun verify(clientPublic: ByteArray, clientProof: ByteArray): ByteArray? {
        val aValue = BigInteger(1, clientPublic)
        val s = try { server.calculateSecret(aValue) } catch (e: Exception) { return null }
        val k = hash(pad(s))
        val hn = hash(BigIntegers.asUnsignedByteArray(group.n))
        val hg = hash(BigIntegers.asUnsignedByteArray(group.g))
        for (i in hn.indices) hn[i] = (hn[i].toInt() xor hg[i].toInt()).toByte()
        val m1 = hash(hn, hash(identity), salt, pad(aValue), publicKey, k)
        if (BigInteger(1, m1) != BigInteger(1, clientProof)) return null
        sessionSecret = k
        return hash(pad(aValue), m1, k)
    }
}

/** Reads the session's frames (2-byte little-endian length = AAD, ciphertext, 16-byte tag) as plain bytes. */
internal class FrameInput(private val raw: InputStream, private val key: ByteArray) : InputStream() {
    private var counter = 0L
    private var buffer = ByteArray(0)
    private var pos = 0

    private fun fill(): Boolean {
        while (pos >= buffer.size) {
            val header = ByteArray(2)
            if (!readFully(header)) return false
            val n = (header[0].toInt() and 0xFF) or ((header[1].toInt() and 0xFF) shl 8)
            val sealed = ByteArray(n + 16)
            if (!readFully(sealed)) throw EOFException("frame cut short")
            buffer = DeviceCrypto.open(key, DeviceCrypto.nonce(counter++), sealed, header)
            pos = 0
        }
        return true
    }

    private fun readFully(b: ByteArray): Boolean {
        var off = 0
        while (off < b.size) {
            val r = raw.read(b, off, b.size - off)
            if (r < 0) return false
            off += r
        }
        return true
    }

    override fun read(): Int = if (fill()) buffer[pos++].toInt() and 0xFF else -1

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (!fill()) return -1
        val n = minOf(len, buffer.size - pos)
        System.arraycopy(buffer, pos, b, off, n)
        pos += n
        return n
    }
}

/** Writes one message as frames of at most 1024 plain bytes. */
internal class FrameOutput(private val raw: OutputStream, private val key: ByteArray) {
    private var counter = 0L

    fun write(message: ByteArray) {
        val out = ByteArrayOutputStream()
        var offset = 0
        do {
            val n = minOf(1024, message.size - offset)
            val header = byteArrayOf(n.toByte(), (n shr 8).toByte())
            out.write(header)
            out.write(DeviceCrypto.seal(key, DeviceCrypto.nonce(counter++), message.copyOfRange(offset, offset + n), header))
            offset += n
        } while (offset < message.size)
        raw.write(out.toByteArray())
        raw.flush()
    }
}
