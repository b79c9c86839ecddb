/*
 * Sends a user's homes to the sync service, fetches them back and checks sync status, each request
 * authorized with the user's token and keyed by the user's id.
 */
package me.jalnerel.jalnerel.nanoleafclient;

import android.content.Context;

import java.util.List;

import me.jalnerel.jalnerel.models.Home;
import me.jalnerel.jalnerel.models.User;
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.HomeSyncRequest;
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.UpdateInformation;

import retrofit.Callback;

/**
 * Each call builds a fresh JalnerelNetworking client, and results arrive only through the Retrofit
 * callback.
 */
public class HomeSync {
    private Context context;

    private static final String TAG = "HomeSync";

    public HomeSync(Context context) {
        this.context = context;
    }

    public void syncHome(String deviceId, User user, List<Home> homes, Callback<Void> onSyncReceived) {
        // Only each home's uuid and the device id are sent, since HomeSyncRequest strips the rest.
        new JalnerelNetworking(context).call().syncHomes(authorizationToken(user), user.getId(), new HomeSyncRequest(deviceId, homes), onSyncReceived);
    }

    public void getHome(User user, Callback<HomeSyncRequest> onHomeReceived) {
        // The same HomeSyncRequest shape serves as the response body for fetched homes.
        new JalnerelNetworking(context).call().getHomes(authorizationToken(user), user.getId(), onHomeReceived);
    }

    public void checkHome(User user, Callback<UpdateInformation> onHomeReceived) {
        new JalnerelNetworking(context).call().checkHomeSync(authorizationToken(user), user.getId(), onHomeReceived);
    }

    private String authorizationToken(User user) {
        // Token type and token are joined by one space, so "Bearer" and "xyz" give "Bearer xyz".
        return user.getTokenType() + " " + user.getAccessToken();
    }
}
