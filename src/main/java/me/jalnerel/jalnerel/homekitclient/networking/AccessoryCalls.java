/*
 * Retrofit endpoint definitions for an accessory's HTTP API: each call runs asynchronously and
 * hands its parsed body or its error to the given Callback, and every metadata entry is added as a
 * query parameter.
 */
package me.jalnerel.jalnerel.homekitclient.networking;

import java.util.ArrayList;
import java.util.Map;

import me.jalnerel.jalnerel.homekitclient.networking.request_models.CharacteristicsPutRequest;
import me.jalnerel.jalnerel.homekitclient.networking.response_models.CharacteristicsPutResponse;
import me.jalnerel.jalnerel.models.Accessory;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.QueryMap;

public interface AccessoryCalls {

    //Accessory Calls
    @GET("/accessories")
    void getAccessories(@QueryMap Map<String,String> metadata, Callback<ArrayList<Accessory>> callback);


    //Characteristic Calls
    @GET("/characteristics")
    void getCharacteristics(@QueryMap(encodeValues=false) Map<String,String> metadata, Callback<CharacteristicsPutResponse> callback);

    /**
     * Serializes the request body with the converter and returns the same response model as the
     * characteristics read.
     */
    @PUT("/characteristics")
    void putCharacteristics(@QueryMap Map<String,String> metadata, @Body CharacteristicsPutRequest body,
                            Callback<CharacteristicsPutResponse> callback);
}
