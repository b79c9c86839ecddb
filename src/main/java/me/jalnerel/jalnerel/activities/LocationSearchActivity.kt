/*
 * Lets the user pick a city by typing to filter a list read from a tab-separated asset, or by
 * finding the listed city nearest the device's position. Both paths end the same way: the city's
 * name, longitude, latitude and time zone id go into a result Intent with RESULT_OK, and the
 * activity finishes. The list built by loadJSONData is cityList itself, which getClosestCity later
 * scans. A location lookup first checks that a provider is enabled, then checks permissions, then
 * tries the fused client's last known location before asking LocationManager for a single update.
 */
package me.jalnerel.jalnerel.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.LocationServices
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.adapters.LocationSearchAdapter
import me.jalnerel.jalnerel.models.City

/**
 * The MainScope delegation makes the activity a coroutine scope on the main thread, and onDestroy
 * cancels it.
 */
class LocationSearchActivity : ServiceBoundActivity(), CoroutineScope by MainScope() {

    private lateinit var searchText: EditText
    private lateinit var locationsListRecyclerView: RecyclerView
    private lateinit var adapter: LocationSearchAdapter

    /**
     * Appended to by loadJSONData and never cleared, so each load adds every asset line again.
     */
    val cityList = ArrayList<City>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpUI()
    }

    private fun setUpUI() {
        setContentView(R.layout.activity_circadian_location_search)

        searchText = findViewById(R.id.search_location_text)
        // The results stay hidden until the first edit of the search text, when onTextChanged
        // shows them.
        locationsListRecyclerView = findViewById(R.id.location_search_results)
        //make selection list invisible
        locationsListRecyclerView.visibility = View.INVISIBLE

        // Tapping a row sends the chosen city back to the caller through the listener below.
        adapter = LocationSearchAdapter(
            loadJSONData(),
            object : OnLocationClickListener {
                override fun onItemClicked(city: City) {
                    val returnIntent = Intent()
                    // Same extra keys as locationDataReceived, so the caller reads one format from
                    // either path; the label is city and country joined by a comma and space.
                    returnIntent.putExtra("Location", city.city + ", " + city.country)
                    returnIntent.putExtra("Longitude", city.longitude)
                    returnIntent.putExtra("Latitude", city.latitude)
                    returnIntent.putExtra("Timezone", city.timeZone.id)
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()
                }
            }
        )
        locationsListRecyclerView.layoutManager = LinearLayoutManager(this)
        locationsListRecyclerView.isNestedScrollingEnabled = false
        locationsListRecyclerView.adapter = adapter
        locationsListRecyclerView.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        adapter.notifyDataSetChanged()

        searchText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Filters on the whole current text after each edit, so deleting characters widens
                // the results again.
                adapter.filterByText(s.toString())
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                //Left as blank, required
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                //make selection list visible
                locationsListRecyclerView.visibility = View.VISIBLE
            }
        })
    }

    /**
     * The adapter calls this when a row is tapped.
     */
    interface OnLocationClickListener{
        fun onItemClicked(city: City)
    }

    // Each line of the asset: city, country, longitude, latitude, time zone id (tab separated)
    private fun loadJSONData(): ArrayList<City> {
        // Throws if the asset is missing. A line with fewer than five fields throws an index
        // exception, and a non-numeric coordinate throws NumberFormatException;
        // TimeZone.getTimeZone falls back to GMT for an unknown id.
        val inputStream = this.assets.open("allCities.tsv")
        val isr = InputStreamReader(inputStream, "UTF-8")
        // use closes the reader, and with it the asset stream, even if reading fails.
        val cityText = BufferedReader(isr).use { it.readLines() }
        for (city in cityText) {
            val cityInformation = city.split("\t")
            cityList.add(
                City(
                    cityInformation[0],
                    cityInformation[1],
                    cityInformation[2].toFloat(),
                    cityInformation[3].toFloat(),
                    TimeZone.getTimeZone(cityInformation[4])
                )
            )
        }
        return cityList
    }

    override fun onDestroy() {
        // Cancels the scope's coroutines before the activity is torn down.
        cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        finish()
    }

    public fun backButtonClicked(v: View) {
        finish()
    }

    @SuppressLint("MissingPermission")
    fun getCurrentLocation(view: View?) {
        // When neither GPS nor network is on, checkLocation has already shown a settings dialog,
        // so this returns without a location.
        if (!checkLocation()) {
            return
        }
        JalnerelLog.d(TAG, "Getting user's location")

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Proceeds if either fine or coarse location is granted; otherwise it asks for permissions
        // and returns, and this call does not retry.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ), PERMISSION_REQUEST_TAG
            )
            return
        }
        // lastLocation gives a cached fix, or null when the device has none.
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location: Location? ->
                if (location == null) {
                    // No cached location, ask an enabled provider for a fresh one
                    var mLocationManager: LocationManager =
                        this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // Prefers GPS when it is enabled, else network, with a minimum of 500 ms and
                    // 10 metres between updates.
                    mLocationManager.requestLocationUpdates(
                        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                            LocationManager.GPS_PROVIDER
                        else
                            LocationManager.NETWORK_PROVIDER,
                        500,
                        10F,
                        object : LocationListener {
                            override fun onLocationChanged(location: Location) {
                                // Removing the listener on the first fix makes this a one-shot
                                // request.
                                mLocationManager.removeUpdates(this)
                                locationDataReceived(location)
                            }

                            override fun onStatusChanged(
                                provider: String,
                                status: Int,
                                extras: Bundle?
                            ) {
                            }

                            override fun onProviderEnabled(provider: String) {}
                            override fun onProviderDisabled(provider: String) {}
                        })
                } else {
                    locationDataReceived(location)
                }
            }
    }

    internal fun locationDataReceived(location: Location) {
        // Converted to Float to match the City coordinate fields compared in getClosestCity.
        val longitude: Float = location.longitude.toFloat()
        val latitude: Float = location.latitude.toFloat()
        JalnerelLog.d(TAG, "Longitude: $longitude \t Latitude: $latitude")
        var city: City? = getClosestCity(longitude, latitude)
        // Null when no listed city lies within OFFSET of the position on both axes.
        if (city == null) {
            Toast.makeText(this, "Unable to get location", Toast.LENGTH_SHORT).show()
            return
        }

        val returnIntent = Intent()
        returnIntent.putExtra("Location", city.city + ", " + city.country)
        returnIntent.putExtra("Longitude", city.longitude)
        returnIntent.putExtra("Latitude", city.latitude)
        returnIntent.putExtra("Timezone", city.timeZone.id)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    // Nearest city lying within OFFSET degrees on both axes, or null if there is none
    private fun getClosestCity(longitude: Float, latitude: Float): City? {
        var closestCity: City? = null
        // Starting at infinity means the first city that passes the range check is always taken.
        var lowestDistance = Float.POSITIVE_INFINITY
        for (city in cityList) {
            // Example: a city at (2.35, 48.86) and the user at (2.5, 48.9) give dx 0.15 and dy
            // 0.04, both under 0.25, so the distance is sqrt(0.0225 + 0.0016), about 0.155.
            val cityDistance = distance(city.longitude, longitude, city.latitude, latitude)
            // The range check ends the scan early for far cities and sets a hard limit, so a
            // position far from every listed city yields null rather than the nearest distant one.
            if (withinRange(city.longitude, longitude) && withinRange(
                    city.latitude,
                    latitude
                ) && cityDistance < lowestDistance
            ) {
                JalnerelLog.d(TAG, city.city)
                closestCity = city
                lowestDistance = cityDistance
            }
        }
        return closestCity
    }

    private fun withinRange(v1: Float, v2: Float): Boolean {
        // The comparison is strict, so a difference of exactly 0.25 degrees is out of range.
        return abs(v1 - v2) < OFFSET
    }

    private fun distance(x1: Float, x2: Float, y1: Float, y2: Float): Float {
        // Straight-line distance in raw degrees; longitude is not scaled by latitude, so it only
        // ranks nearby candidates.
        return sqrt((abs(x1 - x2).pow(2) + abs(y1 - y2).pow(2)).toDouble()).toFloat()
    }

    private fun checkLocation(): Boolean {
        val locationManager =
            applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        var networkEnabled = false

        // An exception from isProviderEnabled is swallowed and the provider counts as disabled.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }

        if (!gpsEnabled && !networkEnabled) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setMessage(applicationContext.getString(R.string.locationRequired))
            // Opens the system location settings. checkLocation still returns false, so the lookup
            // stops and the user must start it again after enabling a provider.
            builder.setPositiveButton(applicationContext.getString(R.string.settings)) { dialogInterface, i ->
                val gpsSettingIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(gpsSettingIntent)
            }
            builder.setNegativeButton(
                applicationContext.getString(R.string.cancel),
                { dialog, which -> })
            builder.show()

            return false
        } else {
            return true
        }
    }

    companion object {
        private const val REQUEST_CODE_OPEN_GPS = 0
        private const val PERMISSION_REQUEST_TAG = 2
        const val TAG = "LocationSearchSetting"
        /**
         * Range window in degrees for both longitude and latitude in withinRange.
         */
        const val OFFSET = 0.25
    }
}
