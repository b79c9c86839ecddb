/*
 * Receives the characteristics from a read, write or update registration, or the exception when
 * the request fails.
 */
package me.jalnerel.jalnerel.homekitclient.networking;

import java.util.List;

import me.jalnerel.jalnerel.models.Characteristic;

public interface CharacteristicRequestCallback {
    void onSuccess(final List<Characteristic> characteristics);
    void onFailure(Exception e);
}
