/*
 * Wraps a list of device strings that Gson reads from the JSON key devices, matched by property
 * name.
 */
package me.jalnerel.jalnerel.nanoleafclient.responsemodels

data class ProvisionedDevicesResponse(
    val devices: List<String>
)
