/*
 * Receives the accessory list from a metadata sync, or the exception when the sync fails.
 */
package me.jalnerel.jalnerel.homekitclient.networking;

import java.util.List;

import me.jalnerel.jalnerel.models.Accessory;

public interface AccessoryMetaDataSyncCallback {
    void onSynced(List<Accessory> syncedAccessories);
    void onSyncFailure(Exception e);
}
