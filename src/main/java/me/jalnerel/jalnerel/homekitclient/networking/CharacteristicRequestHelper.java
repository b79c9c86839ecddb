package me.jalnerel.jalnerel.homekitclient.networking;

import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothCharacteristicRequest;
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.BluetoothConnection;
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPCharacteristicRequest;
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection;
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadCharacteristicRequest;
import me.jalnerel.jalnerel.homekitclient.networking.thread.ThreadConnection;

/**
 * A HomeKit AccessoryConnection provides a way to connect to a network type for a specific accessory.
 * CharacteristicRequest provides a way to read and write characteristics on an accessory given a particular
 * AccessoryConnection Type.
 */

class CharacteristicRequestHelper {

    /**
     * Builds a CharacteristicRequest for a particular AccessoryConnection type
     * @param accessoryConnection
     * @return
     */
    public static CharacteristicRequest buildCharacteristicRequestForConnection(final AccessoryConnection accessoryConnection) {
        if (accessoryConnection instanceof IPConnection) {
            return new IPCharacteristicRequest((IPConnection) accessoryConnection);
        }
        else if (accessoryConnection instanceof BluetoothConnection) {
            return new BluetoothCharacteristicRequest((BluetoothConnection) accessoryConnection);
        }
        else if (accessoryConnection instanceof ThreadConnection) {
            return new ThreadCharacteristicRequest((ThreadConnection) accessoryConnection);
        }

        return null;
    }
}
