/*
 * Decodes a pairing payload string and a secondary string into the values that the PairingPayload
 * overrides return. BuildFromUri checks the payload's length and the version held in its encoded
 * number, then calls the secondary constructor. That constructor slices the payload at fixed
 * offsets: a 7-char header, 9 base-36 digits, then a 4-char setup id. From the secondary string it
 * takes the last 4 chars as the unique id and the 11 chars after "sn=" as the product string,
 * whose letters pick the accessory type.
 */
package me.jalnerel.jalnerel.homekitclient.networking.pairing_payload

import java.math.BigInteger
import java.util.Locale
import me.jalnerel.jalnerel.models.Accessory

data class Version1NFCPayload (
    val base36String: String,
    val setupId: String,
    val uniqueId: String,
    val pairingCode: Int,
    val hubCode: String,
    val productString: String
) : PairingPayload() {
    companion object {
        const val PAYLOAD_HEADER_LENGTH = 7
        /**
         * 20 is the 7-char header plus 9 encoded digits plus the 4-char setup id, so the setup id
         * slice at indices 16 to 19 ends exactly at a minimum-length payload.
         */
        const val PAYLOAD_LENGTH = 20
        const val URI_PREFIX_LENGTH = 7
        const val URI_HEADER_LENGTH = 9
        const val PAYLOAD_BASE_ENCODING = 36
        /**
         * Keeps the low 27 bits, so the pairing code is at most 134217727.
         */
        const val PAIRING_CODE_BIT_MASK = 0x7FFFFFF
        const val MODEL_NUMBER_PREFIX = "vendor.example/app/setup/"
        const val SERIAL_NUMBER_PREFIX = "sn="

        const val SETUP_ID_LENGTH = 4
        const val UNIQUE_ID_LENGTH = 4
        const val SERIAL_NUMBER_LENGTH = 11

        /**
         * Returns null for a version 3 payload or one shorter than PAYLOAD_LENGTH; secondaryPayload
         * supplies the unique id and the serial number.
         */
        fun BuildFromUri(payload: String, secondaryPayload: String): Version1NFCPayload? {
            if (payload.length < PAYLOAD_LENGTH) return null
            // Indices 7 to 15: the nine base-36 digits that carry both the version and the pairing
            // code.
            val encodedNumber = payload.substring(PAYLOAD_HEADER_LENGTH until (PAYLOAD_HEADER_LENGTH + 9))
            val BigIntData = BigInteger(encodedNumber, PAYLOAD_BASE_ENCODING)
            // Nine base-36 digits stay below about 1.02e14, which fits in 47 bits. Shifting by 39
            // leaves the top bits, so the value is version 3 when it falls in [3·2^39, 4·2^39).
            val version = BigIntData.shr(39)
            if (version.toInt() == 3) return null  // Version 3 uri

            if(payload.length >= PAYLOAD_LENGTH) {
                return Version1NFCPayload(payload, secondaryPayload)
            } else {
                return null
            }
        }
    }

    /**
     * Secondary constructor used to decode the uri
     */
    constructor(payload: String, secondaryPayload: String) : this(
        payload.substring(PAYLOAD_HEADER_LENGTH until (payload.length - 4)),//base36 string
        payload.substring(9 + PAYLOAD_HEADER_LENGTH until 9 + PAYLOAD_HEADER_LENGTH + SETUP_ID_LENGTH),//setup id
        secondaryPayload.substring((secondaryPayload.length - UNIQUE_ID_LENGTH) until secondaryPayload.length), //unique id
        BigInteger(payload.substring(PAYLOAD_HEADER_LENGTH until (PAYLOAD_HEADER_LENGTH + 9)), PAYLOAD_BASE_ENCODING).toInt() and PAIRING_CODE_BIT_MASK, //pairing code int
        String.format(Locale.US, "%08d", BigInteger(payload.substring(PAYLOAD_HEADER_LENGTH until (PAYLOAD_HEADER_LENGTH + 9)), PAYLOAD_BASE_ENCODING).toInt() and PAIRING_CODE_BIT_MASK),
        secondaryPayload.substring((secondaryPayload.indexOf(SERIAL_NUMBER_PREFIX) + SERIAL_NUMBER_PREFIX.length) until (secondaryPayload.indexOf(SERIAL_NUMBER_PREFIX) + SERIAL_NUMBER_PREFIX.length + SERIAL_NUMBER_LENGTH))
    )

    /**
     * The four chars right after the encoded number, at payload indices 16 to 19.
     */
    override fun setupId(): String = setupId

    /**
     * Returns the string form and not the Int: the masked number is zero-padded to at least 8
     * digits, so 12345 gives "00012345".
     */
    override fun pairingCode(): String = hubCode

    /**
     * The last four chars of secondaryPayload.
     */
    override fun uniqueId(): String = uniqueId

    override fun accessoryType(): Accessory.TYPE = getProductFromNFCSerialNumber(productString)

    /**
     * Takes the product string from the uri and returns the equivalent accessory type
     */
    private fun getProductFromNFCSerialNumber(productString: String) = when{
        // The first matching letter wins, checked in the order H, C, E, Z, so a product string
        // holding both C and Z maps to CANVAS.
        productString.contains("H", ignoreCase = true) -> Accessory.TYPE.ULP
        productString.contains("C", ignoreCase = true) -> Accessory.TYPE.CANVAS
        productString.contains("E", ignoreCase = true) -> Accessory.TYPE.ELEMENTS
        productString.contains("Z", ignoreCase = true) -> Accessory.TYPE.LINES
        else -> Accessory.TYPE.INCOMPATIBLE_DEVICE
    }
}
