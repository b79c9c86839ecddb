/*
 * Request filter that matches every request, so any queue operation given it, such as cancelAll,
 * applies to all requests.
 */
package me.jalnerel.jalnerel.activities.pairing

import com.android.volley.Request
import com.android.volley.RequestQueue

internal object PairHubRequestFilter : RequestQueue.RequestFilter {
	override fun apply(request: Request<*>?): Boolean {
		return true
	}
}
