/*
 * Holds one Thread accessory found by DNS-SD discovery. The pairing ID, model and firmware go to
 * the parent class, and the resolved host, port and service name are kept here. It always reports
 * itself as unpaired and names ThreadConnection as the class used to connect.
 */
package me.jalnerel.jalnerel.homekitclient.networking.thread;

import java.net.InetAddress;

import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkScanResult;

public class ThreadScanResult extends LightTalkScanResult {
    private InetAddress host;
    private int port;
    private String name;

    public ThreadScanResult(byte[] pairingId, String modelName, Version firmwareVersion, InetAddress host, int port, String name) {
        super(pairingId, modelName, firmwareVersion);
        this.host = host;
        this.port = port;
        this.name = name;
    }

    /**
     * Builds a result from a hex pairing ID string alone. Host, name and port keep their defaults
     * of null, null and 0, the model is empty, and the firmware is 0.0.0.
     */
    public ThreadScanResult(String pairingID) {
        super(Helpers.hexStringToByteArray(pairingID), "", new Version(0, 0, 0));
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public boolean isPaired() {
        return false;
    }

    @Override
    public Class accessoryConnectionClass() {
        return ThreadConnection.class;
    }

    public int getPort() {
        return this.port;
    }

    public InetAddress getHost() {
        return this.host;
    }

    @Override
    public String toString() {
        return "ThreadScanResult{" +
                "port=" + port +
                ", name='" + name + '\'' +
                ", host=" + host +
                ", accessoryPairingId=" + accessoryPairingId() +
                ", modelName='" + modelName + '\'' +
                ", firmwareVersion=" + firmwareVersion +
                '}';
    }

    @Override
    public String formattedHardwareVersionString() {
        return null;
    }
}
