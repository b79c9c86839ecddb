/*
 * Keeps two in-memory registries of accessory connections keyed by pairing id, a main one and a
 * temporary one, each with its own add, get, remove and remove-and-disconnect calls. The bulk
 * helpers walk only the main registry: one disconnects everything, others disconnect just IP or
 * just Thread connections. Where a helper both disconnects and drops an entry, disconnect is
 * called first and the entry is removed afterwards. Bluetooth helpers count the main registry's
 * Bluetooth connections that are not marked disconnected and pick the one whose last write is
 * oldest.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.jvm.JvmStatic

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnection
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection
import me.jalnerel.jalnerel.models.Accessory

object AccessoryConnectionManager {
  /**
   * Adding with an id that is already present replaces the old entry without disconnecting it.
   */
  private val connectionsHashMap = HashMap<String,AccessoryConnection>()
  /**
   * The bulk disconnect helpers never touch this map.
   */
  private val tempConnectionsHashMap = HashMap<String,AccessoryConnection>()
  const val TAG = "AccessoryConnectionManager"

  @JvmStatic
  fun addConnection(pairingId:String,accessoryConnection: AccessoryConnection){
    connectionsHashMap[pairingId] = accessoryConnection
  }

  @JvmStatic
  fun addTempConnection(pairingId:String,accessoryConnection: AccessoryConnection){
    tempConnectionsHashMap[pairingId] = accessoryConnection
  }

  @JvmStatic
  fun removeConnection(pairingId: String){
    connectionsHashMap.remove(pairingId)
    // Logs even when nothing was registered under the id, since removing an absent key is a no-op.
    JalnerelLog.d(TAG, "connection with pairing id $pairingId removed")
  }

  @JvmStatic
  fun removeTempConnection(pairingId: String){
    tempConnectionsHashMap.remove(pairingId)
  }

  @JvmStatic
  fun removeAndDisconnectConnection(pairingId: String) {
    JalnerelLog.d(TAG, "removeAndDisconnectConnection: Connection that will be removed has pairingId: $pairingId")
    val connection = connectionsHashMap[pairingId]
    // An unknown pairing id does nothing. Otherwise disconnect runs while the entry is still
    // registered, and the entry is removed only after that.
    connection?.let {
      it.disconnect(pairingId, null)
      JalnerelLog.d(TAG, "removeAndDisconnectConnection: Starting removal of connection $it")
      connectionsHashMap.remove(pairingId)
      JalnerelLog.d(TAG, "connection $it with pairing id $pairingId removed")
    }
  }

  @JvmStatic
  fun removeAndDisconnectTempConnection(pairingId:String){
    val connection = tempConnectionsHashMap[pairingId]
    connection?.let {
      it.disconnect(pairingId, null)
      tempConnectionsHashMap.remove(pairingId)
    }
  }

  @JvmStatic
  fun getConnection(accessory: Accessory?): AccessoryConnection? {
    // Returns null for a null accessory or a null pairing id instead of doing a lookup.
    return if(accessory != null && accessory.accessoryPairingId != null) connectionsHashMap[accessory.accessoryPairingId] else null
  }

  @JvmStatic
  fun getTempConnection(accessory: Accessory?): AccessoryConnection? {
    return if(accessory != null && accessory.accessoryPairingId != null) tempConnectionsHashMap[accessory.accessoryPairingId] else null
  }

  @JvmStatic
  fun getConnection(paringId:String): AccessoryConnection? {
    return connectionsHashMap[paringId]
  }

  @JvmStatic
  fun getConnections(): Collection<AccessoryConnection> {
    // HashMap.values is a live view, so later adds and removes show through to the caller.
    return connectionsHashMap.values
  }

  @JvmStatic
  fun getTempConnections(): Collection<AccessoryConnection>{
    return tempConnectionsHashMap.values
  }

  @JvmStatic
  fun disconnectConnections() {
    for(connection in connectionsHashMap.values){
      connection.disconnect(connection.accessoryPairingId(), null)
    }
    // The map is cleared once after the loop rather than entry by entry inside it.
    connectionsHashMap.clear()
  }

  @JvmStatic
  fun disconnectIpConnections() {
    // Ids are collected first and removed after the loop, because removing from the HashMap while
    // iterating its values would throw ConcurrentModificationException.
    val connectionsToBeRemoved = mutableListOf<String>()
    for(connection in connectionsHashMap.values){
      if (connection is IPConnection) {
        connection.disconnect(connection.accessoryPairingId, null)
        connectionsToBeRemoved.add(connection.accessoryPairingId)
      }
    }
    for (pairingId in connectionsToBeRemoved) {
      connectionsHashMap.remove(pairingId)
    }
  }

  @JvmStatic
  fun disconnectThreadConnections() {
    val connectionsToBeRemoved = mutableListOf<String>()
    for(connection in connectionsHashMap.values){
      if (connection is ThreadConnection) {
        connection.disconnect(connection.accessoryPairingId(), null)
        connectionsToBeRemoved.add(connection.accessoryPairingId())
      }
    }
    for (pairingId in connectionsToBeRemoved) {
      connectionsHashMap.remove(pairingId)
    }
  }

  @JvmStatic
  fun getActiveBluetoothConnectionCount(): Int {
    // Counts only Bluetooth entries not marked disconnected. For example, three Bluetooth entries
    // with one disconnected plus one IP entry gives 2.
    return connectionsHashMap
      .filter { it.value is BluetoothConnection && !(it.value as BluetoothConnection).isDisconnected }
      .size
  }

  // Returns the connected Bluetooth connection with the oldest last write
  @JvmStatic
  fun findLruBluetoothConnection(): AccessoryConnection? {
    val activeBluetoothConnections = connectionsHashMap.values
      .filter { it is BluetoothConnection && !it.isDisconnected }

    // The first active connection seeds the minimum, so the 0L start value is never compared. For
    // last writes of 500, 200 and 300 the result is the one at 200. The strict comparison keeps
    // the earlier entry on a tie. The result is null when no active Bluetooth connection exists.
    var lruBluetoothConnection: AccessoryConnection? = null
    var minLastWriteAt = 0L
    for (connection in activeBluetoothConnections) {
      if (lruBluetoothConnection == null) {
        lruBluetoothConnection = connection;
        minLastWriteAt = (connection as BluetoothConnection).lastWriteAt
      } else {
        val lastWriteAt = (connection as BluetoothConnection).lastWriteAt
        if (minLastWriteAt > lastWriteAt) {
          minLastWriteAt = lastWriteAt
          lruBluetoothConnection = connection
        }
      }
    }
    return lruBluetoothConnection
  }
}
