/*
 * Formats a byte as two uppercase hex digits, so 10 gives "0A" and -1 gives "FF".
 */
package me.jalnerel.jalnerel.homekitclient.networking

internal val CommandByteHexFormatter = { byte: Byte -> String.format("%02X", byte) }
