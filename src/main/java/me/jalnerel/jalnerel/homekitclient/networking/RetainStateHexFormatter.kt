/*
 * Turns each byte into two uppercase hex digits for joinToString.
 */
package me.jalnerel.jalnerel.homekitclient.networking

internal object RetainStateHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence {
        return String.format("%02X", byte)
    }
}
