/*
 * Body exchanged for home sync: a list of homes reduced to uuids, plus update information
 * serialized under the key "updated".
 */
package me.jalnerel.jalnerel.nanoleafclient.requestmodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import me.jalnerel.jalnerel.models.Home;

public class HomeSyncRequest {

    @SerializedName("updated")
    private UpdateInformation update;

    private List<Home> homes = new ArrayList<>();

    public HomeSyncRequest(String deviceId, List<Home> homes) {
        // Each home is replaced by a fresh Home holding only its uuid, so an empty list yields an
        // empty homes array.
        for(Home home : homes) {
            Home h = new Home();
            h.setUuid(home.getUuid());
            this.homes.add(h);
        }
        this.update = new UpdateInformation(deviceId);
    }

    public UpdateInformation getUpdate() {
        return update;
    }

    public void setUpdate(UpdateInformation update) {
        this.update = update;
    }

    public List<Home> getHomes() {
        return homes;
    }

    public void setHomes(List<Home> homes) {
        this.homes = homes;
    }
}
