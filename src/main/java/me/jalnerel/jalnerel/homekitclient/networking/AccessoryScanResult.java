package me.jalnerel.jalnerel.homekitclient.networking;

import me.jalnerel.jalnerel.models.Accessory;

/**
 * An AccessoryScanResult is a result which describes some information about an accessory
 * that was found by scanning for accessories.
 */
public abstract class AccessoryScanResult {

    /**
     * Tests whether a pairing code is valid
     * @param pairingCode User generated pairing code
     * @return Whether the pairing code is valid
     */
    public boolean validatePairingCode(String pairingCode) {
        return pairingCode.length() >= 10;
    }

    /**
     * Return the AccessoryType
     * @return AccessoryType for the AccessoryScanResult
     */
    public abstract Accessory.TYPE accessoryType();

    /**
     * Return a class for the AccessoryConnection for the AccessoryScanResult
     * @return AccessoryConnection class for the AccessoryScanResult
     */
    public abstract Class accessoryConnectionClass();

    /**
     * The unique identifier for this AccessoryScanResult.
     * @return
     */
    public abstract String identifier();

    /**
     * Pairing Id of the accessory for this AccessoryScanResult
     * @return
     */
    public abstract String accessoryPairingId();

    /**
     * Name of the accessory for this AccessoryScanResult
     * @return
     */
    public abstract String name();

    /**
     * Model name of the accessory for this AccessoryScanResult
     * @return
     */
    public abstract String modelName();

    /**
     * Hardware version string of the accessory for this AccessoryScanResult
     * @return
     */
    public abstract String formattedHardwareVersionString();

    /**
     * Firmware version string of the accessory for this AccessoryScanResult
     * @return
     */
    public abstract String formattedFirmwareVersionString();

    /**
     * Whether the accessory for the AccessoryScanResult is paired
     * @return
     */
    public abstract boolean isPaired();

    /**
     * Whether the AccessoryScanResult equals another AccessoryScanResult
     * @param accessoryScanResult
     * @return
     */
    public abstract boolean equals(AccessoryScanResult accessoryScanResult);

}
