/*
 * Wrapper that Gson fills from a response whose "data" array holds Effect models and whose "items"
 * field holds an integer count.
 */
package me.jalnerel.jalnerel.nanoleafclient.responsemodels;

import java.util.ArrayList;

import me.jalnerel.jalnerel.models.Effect;

public class EffectsContainerResponse {

    private ArrayList<Effect> data;
    private int items;

    public ArrayList<Effect> getData() {
        return data;
    }

    public void setData(ArrayList<Effect> data) {
        this.data = data;
    }

    public int getItems() {
        return items;
    }

    public void setItems(int items) {
        this.items = items;
    }
}
