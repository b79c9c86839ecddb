/*
 * Lists the accessories of one room that are reached through a ThreadNetwork.
 * setThreadNetworkAndRoom stores both values and rebuilds the list, which stays empty until it is
 * first called. Accessories come from ThreadNetworkDAO for the room. Each is kept only when its
 * current connection is connected, is not a BluetoothConnection, and the accessory is not in the
 * disabled unknown joining state.
 */
package me.jalnerel.jalnerel.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.ThreadSettingDeviceCell
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnection
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.dao.ThreadNetworkDAO

class ThreadSettingDeviceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var room: Room? = null
    private var threadNetwork: ThreadNetwork? = null
    private var accessories: MutableList<Accessory> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_thread_device, parent, false)
        return ThreadSettingDeviceCell(view)
    }

    /**
     * The cast holds because onCreateViewHolder only creates ThreadSettingDeviceCell.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ThreadSettingDeviceCell).bindSelf(accessories[position])
    }

    override fun getItemCount(): Int {
        return accessories.size
    }

    fun setThreadNetworkAndRoom(threadNetwork: ThreadNetwork?, room: Room?) {
        this.threadNetwork = threadNetwork
        this.room = room
        initializeAccessories()
    }

    /**
     * If either threadNetwork or room is null, the previous list is left as it was and no refresh
     * is signalled. Only the room is passed to the DAO.
     */
    private fun initializeAccessories() {
        if (this.threadNetwork != null) {
            room?.let {
                // Keep only accessories connected over a non-Bluetooth link and not stuck in an unknown joining state
                accessories = ThreadNetworkDAO.getAccessoriesInRoomForThreadNetwork(it).filter { accessory ->
                    val accessoryConnection = AccessoryConnectionManager.getConnection(accessory)
                    val isAccessoryInDisabledUnknownJoiningState = ThreadNetworkDAO.isAccessoryInDisabledUnknownJoiningState(accessory)
                    // For a missing connection the ?. call yields null, and null == true is false,
                    // so accessories without a connection are dropped.
                    val isAccessoryOnThread =
                        (!isAccessoryInDisabledUnknownJoiningState && accessoryConnection?.isConnected == true
                                && accessoryConnection !is BluetoothConnection)
                    JalnerelLog.d(TAG, "Is ${accessory.name} with pairingID ${accessory.accessoryPairingId} on thread?: $isAccessoryOnThread")
                    return@filter isAccessoryOnThread
                }.toMutableList()
                // The whole list is replaced, so a full refresh is signalled rather than changes
                // to single items.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The state is queried again from the DAO, so this count can be lower than getItemCount if an
     * accessory entered the disabled unknown joining state after the list was built.
     */
    fun getValidThreadNetworkAccessoriesCount(): Int {
        return accessories.count { accessory ->
            val isAccessoryInDisabledUnknownJoiningState = ThreadNetworkDAO.isAccessoryInDisabledUnknownJoiningState(accessory)
            !isAccessoryInDisabledUnknownJoiningState
        }
    }

    companion object {
        const val TAG = "ThreadSettingDeviceAdapter"
    }
}
