/*
 * Maps a byte to two uppercase hex digits, e.g. 10 to "0A".
 */
package me.jalnerel.jalnerel.homekitclient.networking

internal object StartSceneHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence {
        return String.format("%02X", byte)
    }
}
