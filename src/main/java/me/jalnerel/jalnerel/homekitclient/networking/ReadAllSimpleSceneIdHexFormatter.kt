/*
 * Formats one byte as two uppercase hex digits, so 10 gives 0A.
 */
package me.jalnerel.jalnerel.homekitclient.networking

internal object ReadAllSimpleSceneIdHexFormatter : ((Byte) -> CharSequence){
	override fun invoke(p1: Byte): CharSequence = String.format("%02X", p1)
}
