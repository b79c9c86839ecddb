/*
 * Volley error listener for the device metadata request that only logs the error and its message;
 * a null error logs as null.
 */
package me.jalnerel.jalnerel.activities.pairing

import com.android.volley.Response
import com.android.volley.VolleyError

import me.jalnerel.jalnerel.JalnerelLog

object MetaDataErrorListener : Response.ErrorListener {
	override fun onErrorResponse(e: VolleyError?) {
		JalnerelLog.d("AddAccessoryActivity", "Request Device Metadata failed: $e ${e?.message}")
	}
}
