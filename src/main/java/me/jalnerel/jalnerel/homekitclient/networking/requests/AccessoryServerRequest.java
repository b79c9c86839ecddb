/*
 * Fetches the accessory list from one accessory server over an IP connection and syncs it into the
 * Realm database. getAccessories only installs a connection listener; the HTTP call runs when the
 * connection reports onConnected. A successful response flows into updateAccessories, which
 * rewrites the stored accessories in an async Realm transaction before the caller's callback runs.
 * Stored accessories under the same pairing id that the server no longer reports are flagged
 * deleted. Accessories still reported keep their locally edited fields.
 */
package me.jalnerel.jalnerel.homekitclient.networking.requests;

import android.util.Log;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection;
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionCallback;
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Home;
import me.jalnerel.jalnerel.models.Room;
import me.jalnerel.jalnerel.models.helpers.AccessoryHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccessoryServerRequest {

    private static String TAG = "AccessoryServerRequest";
    private IPConnection IPConnection;

    public AccessoryServerRequest(IPConnection connection) {
        this.IPConnection = connection;
    }

    /**
     * Returns at once; nothing is requested until the connection calls onConnected. A disconnect
     * is ignored, so the callback may never fire. accessoriesCallback may be null, in which case
     * results are only stored.
     */
    public void getAccessories(final Realm realm, final String homeId, final Callback<ArrayList<Accessory>> accessoriesCallback) {
        IPConnection.setListener(new AccessoryConnectionCallback() {
            @Override
            public void onConnected(AccessoryConnection connection) {

                // The default params are copied so this request gets its own map. The port is read
                // now so that a later failure records a timeout against the port this call
                // actually used.
                final Map<String, String> getParams = new HashMap<>(IPConnection.getDefaultParams());
                final int connectionPort = IPConnection.getProxyPort();

                IPConnection.getCall().getAccessories(getParams, new Callback<ArrayList<Accessory>>() {

                    @Override
                    public void success(ArrayList<Accessory> accessories, Response response) {
                        final String accessoryPairingId = IPConnection.getAccessoryPairingId();
                        updateAccessories(homeId, accessoryPairingId, realm, accessories, accessoriesCallback, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(TAG, "Retrieving accessories failed");
                        if (accessoriesCallback != null) {
                            accessoriesCallback.failure(error);
                        }
                        // Only network-level failures record a timeout for the port; other
                        // Retrofit errors just reach the callback.
                        if (error.getKind() == RetrofitError.Kind.NETWORK){
                            IPConnection.addTimout(connectionPort);
                        }
                    }
                });
            }

            @Override
            public void onDisconnected(Exception e) {
            }
        });
    }

    private void updateAccessories(final String homeId,
                                   final String accessoryPairingId,
                                   Realm realm,
                                   final ArrayList<Accessory> accessories,
                                   final Callback<ArrayList<Accessory>> accessoriesCallback, final Response response){
        // The body runs on a background Realm, and the success or error lambda runs after it ends.
        // So the callback only sees the accessories once they are written.
        realm.executeTransactionAsync(bgRealm -> {
            Log.e(TAG, "id: " + homeId);
            final Home home = bgRealm.where(Home.class).equalTo("uuid", homeId).equalTo("deleted", false).findFirst();
            final Room unpairedRoom = bgRealm.where(Room.class).equalTo("home.uuid", homeId)
                    .equalTo("unpairedRoom", true).equalTo("deleted", false).findFirst();

            // Holds every stored, non-deleted accessory for this pairing id. Entries are removed
            // as fetched accessories match them, and whatever is left at the end is flagged
            // deleted.
            ArrayList<Accessory> unpairedAccessories = new ArrayList<>();
            unpairedAccessories.addAll(bgRealm.where(Accessory.class).equalTo("accessoryPairingId", accessoryPairingId).equalTo("deleted", false).findAll());

            for (Accessory acc : unpairedAccessories) {
                JalnerelLog.d(TAG, "Has accessories: " + acc.getUuid());
                JalnerelLog.d(TAG, "Has accessories with services: " + acc.getServices().size());
            }

            // Canvas or ULP accessories whose server instance id is not 1 are dropped before
            // saving. This changes the same list object the caller's callback later receives.
            ArrayList<Accessory> toRemove = new ArrayList<>();
            for(Accessory accessory : accessories){
                if((accessory.isCanvas() || accessory.isULP())  && accessory.getAccessoryServerInstanceId() != 1){
                    toRemove.add(accessory);
                }
            }
            accessories.removeAll(toRemove);
            for (Accessory accessory : accessories) {
                accessory.setAccessoryPairingId(accessoryPairingId);
                // Uuids must be set before the lookup below, which matches on uuid.
                AccessoryHelper.initializeUuids(accessory);
                Accessory existingAccessory = bgRealm.where(Accessory.class).equalTo("uuid", accessory.getUuid()).equalTo("deleted", false).findFirst();


                if (home != null) {
                    accessory.setHome(home);
                }

                // A fetched accessory that is already stored takes the stored name, dashboard
                // flag, order and room, so a refresh keeps local edits. A stored accessory with no
                // room goes to the home's unpaired room, as does any new one. That room is null if
                // the home has none.
                if (existingAccessory != null) {
                    JalnerelLog.d(TAG, "Updating accessory: " + accessory.getUuid());
                    accessory.setName(existingAccessory.getName());
                    accessory.setShowOnDashboard(existingAccessory.getShowOnDashboard());
                    accessory.setOrder(existingAccessory.getOrder());

                    if (existingAccessory.getRoom() != null) {
                        accessory.setRoom(existingAccessory.getRoom());
                    } else {
                        accessory.setRoom(unpairedRoom);
                    }
                } else {
                    JalnerelLog.d(TAG, "Adding accessory: " + accessory.getUuid());
                    accessory.setRoom(unpairedRoom);
                }

                // Linear search for the stored entry with the same uuid; reaching the end means no
                // match and becomes -1. Example: with three stored entries and no match, i ends at
                // 3, turns into -1, and nothing is removed.
                int i = 0;
                for (; i < unpairedAccessories.size(); ++i) {
                    JalnerelLog.d(TAG, "Checking:" + unpairedAccessories.get(i).getUuid() + "," + accessory.getUuid());
                    if (unpairedAccessories.get(i).getUuid().equals(accessory.getUuid())) {
                        break;
                    }
                }

                if (i == unpairedAccessories.size()) {
                    i = -1;
                }

                if (i != -1) {
                    JalnerelLog.d(TAG, "Removing accessory at: " + i);
                    unpairedAccessories.remove(i);
                }
            }

            for (Accessory acc : unpairedAccessories) {
                JalnerelLog.d(TAG, "removing accessory: " + acc.getUuid());
                acc.setDeleted(true, true);
            }

            // Saves or updates the filtered fetched accessories in one call, after the leftovers
            // have been flagged deleted.
            bgRealm.copyToRealmOrUpdate(accessories);
        }, () -> {
            if (accessoriesCallback != null) {
                accessoriesCallback.success(accessories, response);
            }
        }, error -> {
            // A failure inside the transaction reaches the caller as failure(null), with no
            // RetrofitError attached.
            Log.e(TAG, error.getMessage(), error);
            if (accessoriesCallback != null) {
                accessoriesCallback.failure(null);
            }
        });
    }
}
