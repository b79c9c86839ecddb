/*
 * Describes a light-talk accessory found by scanning, identified by its address bytes and carrying
 * its model name and optional firmware version. The address yields both the hex pairing id and a
 * Base64 identifier, and equality is based on the address alone. The nested Version class formats
 * and orders firmware versions.
 */
package me.jalnerel.jalnerel.homekitclient.networking.light_talk;

import android.util.Base64;

import java.util.Arrays;

import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryScanResult;
import me.jalnerel.jalnerel.models.Accessory;

public abstract class LightTalkScanResult extends AccessoryScanResult {

    protected byte[] address;
    protected String modelName;
    protected Version firmwareVersion;

    public LightTalkScanResult(byte[] address, String modelName, Version firmwareVersion) {
        this.address = address;
        this.modelName = modelName;
        this.firmwareVersion = firmwareVersion;
    }

    public byte[] getAddress() {
        return address;
    }

    @Override
    public String accessoryPairingId() {
        // Hex form of the address; LightTalkMetaDataSync uses this value to find the stored
        // accessory.
        return AddressBytesToString(address);
    }

    @Override
    public String identifier() {
        // Flag 0 is Base64.DEFAULT, so this identifier differs in form from the hex pairing id for
        // the same address.
        return Base64.encodeToString(address, 0);
    }

    public static String AddressBytesToString(byte[] address) {
        return Helpers.bytesToHexString(address);
    }

    @Override
    public Accessory.TYPE accessoryType() {
        // The type is derived from the model name, and it decides whether LightTalkMetaDataSync
        // adds the light-control characteristics.
        return Accessory.getAccessoryTypeFromServiceName(modelName);
    }

    @Override
    public String modelName() {
        return modelName;
    }

    @Override
    public String formattedFirmwareVersionString() {
        // Null when no version was supplied; Version(1,0,11) gives "1.0.11", the one string for
        // which LightTalkConnection.shouldUseAuthenticationToken returns false.
        return firmwareVersion == null ? null : firmwareVersion.getFormattedVersion();
    }

    @Override
    public String toString() {
        return "BluetoothScanResult{" +
                "identifier=" + identifier() +
                ", EUIAddress=" + Helpers.bytesToHexString(address) +
                ", modelName='" + modelName + '\'' +
                ", firmwareVersion=" + firmwareVersion +
                '}';
    }

    @Override
    public boolean equals(AccessoryScanResult scanResult) {
        // Two scan results match when both are LightTalkScanResult instances with equal address
        // contents; model name and firmware are ignored.
        return scanResult instanceof LightTalkScanResult && Arrays.equals(((LightTalkScanResult) scanResult).getAddress(), address);
    }

    public Version getFirmwareVersion() {
        return firmwareVersion;
    }

    public static class Version implements Comparable<Version> {
        private int majorVersion;
        private int minorVersion;
        private int patchVersion;

        public Version(int majorVersion, int minorVersion, int patchVersion) {
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
            this.patchVersion = patchVersion;
        }

        public String getFormattedVersion() {
            return majorVersion + "." + minorVersion + "." + patchVersion;
        }

        @Override
        public String toString() {
            return getFormattedVersion();
        }

        /**
         * Compares numerically by major, then minor, then patch, so 1.2.0 orders before 1.10.0
         * even though string comparison would put it after.
         */
        @Override
        public int compareTo(Version o) {
            if (majorVersion > o.majorVersion)
                return 1;
            else if (majorVersion < o.majorVersion)
                return -1;
            else if (minorVersion > o.minorVersion)
                return 1;
            else if (minorVersion < o.minorVersion)
                return -1;
            else if (patchVersion > o.patchVersion)
                return 1;
            else if (patchVersion < o.patchVersion)
                return -1;
            else
                return 0;
        }
    }
}
