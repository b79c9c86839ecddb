/*
 * Request body listing the device identifiers for a provision challenge.
 */
package me.jalnerel.jalnerel.nanoleafclient.requestmodels

data class ProvisionChallengeRequest(
        val devices: List<String>
)
