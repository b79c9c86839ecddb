/*
 * A Runnable that marks an accessory unreachable, reading the outer callback's connection when run
 * rather than when constructed.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.JalnerelLog

internal class SetUnreachableRunnable(private val outer: PostPairingAccessoryConnectionCallback): Runnable {

    override fun run() {
        JalnerelLog.d("HubConnectionService", "Running setUnreachable")
        outer.service.setUnreachable(outer.accessoryConnection.accessoryPairingId())
    }
}
