/*
 * Formats one byte as two uppercase hex digits, so -1 gives FF.
 */
package me.jalnerel.jalnerel.homekitclient.networking

internal object ReadAllSimpleSceneIdFormatter : ((Byte) -> CharSequence) {
	override fun invoke(p1: Byte): CharSequence = String.format("%02X", p1)
}
