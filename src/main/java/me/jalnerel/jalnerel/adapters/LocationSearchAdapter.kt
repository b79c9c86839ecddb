/*
 * Shows cities as "city, country" rows and narrows them by typed text. allLocations keeps the full
 * list while locations holds what is displayed, so each filter starts from every city.
 */
package me.jalnerel.jalnerel.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.LocationSearchActivity
import me.jalnerel.jalnerel.customui.LocationCell
import me.jalnerel.jalnerel.models.City

class LocationSearchAdapter(cities: ArrayList<City>,
                            private val listener: LocationSearchActivity.OnLocationClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A separate copy, so reassigning the visible list never touches the full list.
     */
    var locations: List<City> = cities.toList()
    private val allLocations: List<City> = cities

    companion object {
        const val TAG = "CircadianSettingsAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutView = LayoutInflater.from(parent.context).inflate(R.layout.location_cell, parent, false)
        return LocationCell(layoutView)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as LocationCell).bindSelf(locations[position].city + ", " + locations[position].country)
        // The click reports the city at the bind-time position in the visible list as it is when
        // clicked.
        viewHolder.itemView.setOnClickListener {
            listener.onItemClicked(locations[position])
        }
    }

    override fun getItemCount(): Int {
        return locations.size
    }

    fun filterByText(text: String) {
        // Matches on the city name only, ignoring case: "par" keeps Paris, and an empty string
        // keeps every city.
        locations = allLocations.filter { it.city.contains(text, ignoreCase = true) }
        notifyDataSetChanged()

    }

}
