/*
 * Holds one row of the location search list and writes a given location string into its text view.
 */
package me.jalnerel.jalnerel.customui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import me.jalnerel.jalnerel.R;

/**
 * One city in the location search list.
 */
public class LocationCell extends RecyclerView.ViewHolder {

    private final TextView locationTextView;

    public LocationCell(View itemView) {
        super(itemView);
        locationTextView = itemView.findViewById(R.id.locationTextView);
    }

    /**
     * Sets the row text to the location exactly as passed.
     */
    public void bindSelf(String location) {
        locationTextView.setText(location);
    }
}
