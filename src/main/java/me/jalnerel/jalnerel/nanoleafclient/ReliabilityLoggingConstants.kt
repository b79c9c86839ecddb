/*
 * Parse credentials used for the two headers that ReliabilityCalls.logReliability requires.
 */
package me.jalnerel.jalnerel.nanoleafclient

object ReliabilityLoggingConstants {
    val APPID = "YOUR_PARSE_APP_ID"
    val APIKEY = "YOUR_PARSE_REST_API_KEY"
}
