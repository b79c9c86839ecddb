/*
 * Describes one accessory found in a Bluetooth LE scan, pairing the RxBleDevice that advertised
 * with the values parsed from its advertisement. The pairing id, model name and firmware version
 * go to LightTalkScanResult, while the paired flag, hardware version and device stay here. name()
 * asks the device each time rather than storing a copy. accessoryConnectionClass() tells the
 * caller to open a BluetoothConnection for this result.
 */
package me.jalnerel.jalnerel.homekitclient.networking.bluetooth;

import com.polidea.rxandroidble2.RxBleDevice;

import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkScanResult;

public class BluetoothScanResult extends LightTalkScanResult {
    //region Member variables
    private RxBleDevice bluetoothDevice;
    private Version hardwareVersion;
    private boolean isPaired;
    //endregion

    //region Constructor

    public BluetoothScanResult(byte[] accessoryPairingId, boolean isPaired, String modelName, Version firmwareVersion, Version hardwareVersion, RxBleDevice bluetoothDevice) {
        super(accessoryPairingId, modelName, firmwareVersion);
        this.isPaired = isPaired;
        this.bluetoothDevice = bluetoothDevice;
        this.hardwareVersion = hardwareVersion;
    }

    //endregion

    //region Accessors
    public RxBleDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Replaces the parsed hardware version after construction, and formattedHardwareVersionString
     * reports the new value from then on.
     */
    public void updateHardwareVersion(Version newVersion) {
        this.hardwareVersion = newVersion;
    }

    //endregion

    //region AccessoryScanResult

    @Override
    public boolean isPaired() {
        return isPaired;
    }

    @Override
    public String name() {
        return bluetoothDevice.getName();
    }

    @Override
    public String formattedHardwareVersionString() {
        // Returns null rather than throwing when no hardware version was given.
        return hardwareVersion != null ? hardwareVersion.getFormattedVersion() : null;
    }

    @Override
    public Class accessoryConnectionClass() {
        return BluetoothConnection.class;
    }

    //endregion

    //region Object Overrides

    @Override
    public String toString() {
        return "BluetoothScanResult{ isPaired= " + isPaired() + ", name='" + name() + "'" +
                ", accessoryPairingId=" + accessoryPairingId() +
                ", modelName='" + modelName + "'" +
                ", firmwareVersion=" + firmwareVersion +
                ", hardwareVersion=" + hardwareVersion +
                "}";
    }
    //endregion
}
