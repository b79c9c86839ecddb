/*
 * Fetches the accessory list for one home over IP and reports it through an
 * AccessoryMetaDataSyncCallback. The Realm and home id given at construction are passed to
 * AccessoryServerRequest.getAccessories on every sync. The Retrofit result goes straight to
 * onSynced and the error to onSyncFailure, with no processing of the list in this class.
 */
package me.jalnerel.jalnerel.homekitclient.networking.ip;

import io.realm.Realm;

import java.util.ArrayList;

import me.jalnerel.jalnerel.homekitclient.networking.AccessoryMetaDataSync;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryMetaDataSyncCallback;
import me.jalnerel.jalnerel.homekitclient.networking.requests.AccessoryServerRequest;
import me.jalnerel.jalnerel.models.Accessory;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class IPMetaDataSync extends AccessoryMetaDataSync {

    private AccessoryServerRequest accessoryServerRequest;
    /**
     * Held for the object's lifetime and handed unchanged to each getAccessories call.
     */
    private Realm realm;
    private String homeId;

    public IPMetaDataSync(Realm realm, String homeId, AccessoryServerRequest accessoryServerRequest) {
        this.realm = realm;
        this.homeId = homeId;
        this.accessoryServerRequest = accessoryServerRequest;
    }

    @Override
    public void syncAccessories(final AccessoryMetaDataSyncCallback accessoryMetaDataSyncCallback) {
        accessoryServerRequest.getAccessories(realm, homeId, new Callback<ArrayList<Accessory>>() {
            @Override
            public void success(ArrayList<Accessory> accessories, Response response) {
                accessoryMetaDataSyncCallback.onSynced(accessories);
            }

            @Override
            public void failure(RetrofitError error) {
                accessoryMetaDataSyncCallback.onSyncFailure(error);
            }
        });
    }
}
