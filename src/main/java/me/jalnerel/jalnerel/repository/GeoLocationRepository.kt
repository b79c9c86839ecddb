/*
 * Passes the geo-time request straight through to FirmwareCalls and returns its result unchanged.
 */
package me.jalnerel.jalnerel.repository

import me.jalnerel.jalnerel.nanoleafclient.FirmwareCalls
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.GetGeoLocationRequest

class GeoLocationRepository(
    private val firmwareCalls: FirmwareCalls
) {
    suspend fun getGeoTimeApiCall(): GetGeoLocationRequest {
        return firmwareCalls.getGeoTime()
    }
}
