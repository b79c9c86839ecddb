/*
 * Removes the pairing with an accessory over an existing Bluetooth connection.
 * removePairingWithAccessory subscribes to the connection's deletePairing stream and relays the
 * outcome to the caller's callback. Each emitted value becomes onPairRemoved, and an error becomes
 * onPairRemoveFailure. The connection given to the constructor is the only state it uses.
 */
package me.jalnerel.jalnerel.homekitclient.networking.bluetooth;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairRemove;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryPairRemoveCallback;

public class BluetoothPairRemove extends AccessoryPairRemove {
    //region Member variables

    private static final String Tag = "BluetoothPairRemove";

    private BluetoothConnection bluetoothConnection;

    private Disposable deletePairingDisposable;

    //endregion

    //region Constructor
    public BluetoothPairRemove(BluetoothConnection jalnerelBluetoothConnection) {
        bluetoothConnection = jalnerelBluetoothConnection;
    }
    //endregion

    //region AccessoryPairRemove Interface

    @Override
    public void removePairingWithAccessory(final AccessoryPairRemoveCallback accessoryPairRemoveCallback) {
        // The subscription handle is kept in deletePairingDisposable. The error handler wraps the
        // Throwable in a plain Exception, because the callback takes an Exception.
        deletePairingDisposable = bluetoothConnection.deletePairing().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                accessoryPairRemoveCallback.onPairRemoved();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                accessoryPairRemoveCallback.onPairRemoveFailure(new Exception(throwable));
            }
        });
    }

    //endregion
}
