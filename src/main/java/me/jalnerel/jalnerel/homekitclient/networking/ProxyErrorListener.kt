/*
 * Adds errorResponse to Volley's error listener, which passes the possibly null error unchanged to
 * onErrorResponse.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import com.android.volley.Response
import com.android.volley.VolleyError

interface ProxyErrorListener : Response.ErrorListener {
    fun errorResponse(error: VolleyError?) {
        onErrorResponse(error)
    }
}
