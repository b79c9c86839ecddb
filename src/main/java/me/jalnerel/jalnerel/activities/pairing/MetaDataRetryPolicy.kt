/*
 * Volley retry policy with a 10000 ms timeout and no retries: retry rethrows the error, which
 * tells Volley to stop after the first failure.
 */
package me.jalnerel.jalnerel.activities.pairing

import com.android.volley.RetryPolicy
import com.android.volley.VolleyError

class MetaDataRetryPolicy : RetryPolicy {
    override fun getCurrentTimeout(): Int {
        return 10000
    }

    override fun getCurrentRetryCount(): Int {
        return 0
    }

    override fun retry(error: VolleyError) {
        throw error
    }
}
