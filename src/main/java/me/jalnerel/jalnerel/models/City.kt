/*
 * Holds a city's name, country, coordinates and time zone; toString gives text such as "Paris -
 * France".
 */
package me.jalnerel.jalnerel.models

import java.util.TimeZone

class City(n : String, c: String, lat: Float, longitude: Float, tz: TimeZone) {
    var country: String = c
    var city: String = n
    var longitude: Float = longitude
    var latitude = lat
    var timeZone: TimeZone = tz

    override fun toString(): String {
        return "$city - $country"
    }

}
