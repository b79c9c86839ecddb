package me.jalnerel.jalnerel.homekitclient.networking;

/**
 * Responsible for retrieving a list of accessories on a network for a network type
 */
public abstract class AccessoryMetaDataSync {

    /**
     * Syncs a list of Accessory objects and returns them to the AccessoryMetaDataSyncCallback
     * @param accessoryMetaDataSyncCallback
     */
    public abstract void syncAccessories(AccessoryMetaDataSyncCallback accessoryMetaDataSyncCallback);

}
