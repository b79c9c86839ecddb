/*
 * Reports whether a temporary connection was set up. On connect it registers the pre-built
 * connection under the accessory's pairing id and passes true; a disconnect passes false.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.models.Accessory

class TempConnectionCallback internal constructor(
    private val accessory: Accessory,
    private val newConnection: AccessoryConnection,
    private val created: (Boolean) -> Unit
) : AccessoryConnectionCallback {

    override fun onConnected(accessoryConnection: AccessoryConnection) {
        // Registers newConnection, not the connection passed in. If the pairing id is null, the !!
        // throws before created is called.
        AccessoryConnectionManager.addTempConnection(
            accessory.accessoryPairingId!!,
            newConnection
        )
        created(true)
    }

    override fun onDisconnected(exception: Exception?) = created(false)
}
