/*
 * Maps one byte to two uppercase hex digits, e.g. 10 to 0A.
 */
package me.jalnerel.jalnerel.homekitclient.networking

internal object SceneIdHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence {
        return "%02X".format(byte)
    }

}
