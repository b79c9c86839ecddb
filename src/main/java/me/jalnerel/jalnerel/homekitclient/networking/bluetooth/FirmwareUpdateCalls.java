/*
 * Retrofit endpoints for firmware updates. fetchFirmwareUpdate posts the accessory's details as
 * JSON to /smartdownload, and fetchFirmwareFileHeaders sends a HEAD request to a full file URL and
 * returns only the headers.
 */
package me.jalnerel.jalnerel.homekitclient.networking.bluetooth;

import io.reactivex.Single;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.HEAD;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface FirmwareUpdateCalls {

    @POST("/smartdownload")
    Single<Response<FirmwareUpdateResponse>> fetchFirmwareUpdate(@Body FirmwareUpdateRequestBody firmwareUpdateRequestBody);

    @HEAD
    Call<Void> fetchFirmwareFileHeaders(@Url String url);
}
