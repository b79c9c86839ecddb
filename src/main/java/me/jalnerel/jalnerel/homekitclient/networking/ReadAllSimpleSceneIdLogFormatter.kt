package me.jalnerel.jalnerel.homekitclient.networking

internal object ReadAllSimpleSceneIdLogFormatter : ((Byte) -> CharSequence) {
	/**
	 * Renders one byte as two uppercase hex digits, for the log line.
	 */
	override fun invoke(p1: Byte): CharSequence = String.format("%02X", p1)
}
