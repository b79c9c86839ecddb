/*
 * Wrapper that Gson fills from a response whose "data" array holds TagCategory models.
 */
package me.jalnerel.jalnerel.nanoleafclient.responsemodels;

import java.util.ArrayList;

import me.jalnerel.jalnerel.models.TagCategory;

public class TagsResponse {
    private ArrayList<TagCategory> data;

    public ArrayList<TagCategory> getData() {
        return data;
    }

    public void setData(ArrayList<TagCategory> data) {
        this.data = data;
    }
}
