package me.jalnerel.jalnerel.homekitclient.networking

/**
 * Formats a byte as two uppercase hex digits.
 */
internal fun displaySimpleSceneByteFormatter(byte: Byte) : String = "%02X".format(byte)
