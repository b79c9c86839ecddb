package me.jalnerel.jalnerel.homekitclient.networking

internal object ProvisionResponseByteFormatter: (Byte) -> CharSequence {
    override fun invoke(p1: Byte): CharSequence {
        // Two uppercase hex digits per byte, so -1 gives "FF".
        return "%02X".format(p1)
    }
}
