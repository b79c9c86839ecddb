/*
 * Fetches geolocation data from the repository in a coroutine and exposes the result through a
 * read-only LiveData. A failed call is only logged, so observers keep whatever value they had
 * before.
 */
package me.jalnerel.jalnerel.viewmodels

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.GetGeoLocationRequest
import me.jalnerel.jalnerel.repository.GeoLocationRepository

class GeoLocationViewModel(var geoLocationRepository: GeoLocationRepository) : ViewModel() {
    private val geoLocationMutableLiveData = MutableLiveData<GetGeoLocationRequest>()
    val geoLocationLiveData: LiveData<GetGeoLocationRequest> = geoLocationMutableLiveData

    fun requestGeoLocation() {
        viewModelScope.launch {
            try {
                val geoInfo = geoLocationRepository.getGeoTimeApiCall()
                // viewModelScope runs on the main dispatcher, which assigning value directly
                // requires.
                geoLocationMutableLiveData.value = geoInfo
            } catch (throwable: Exception) {
                Log.e("GeoLocationViewModel", "Failed to get geolocation", throwable)
            }
        }
    }
}
