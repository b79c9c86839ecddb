package me.jalnerel.jalnerel.activities.pairing

import com.android.volley.RetryPolicy
import com.android.volley.VolleyError

/**
 * Fixed 10,000 ms timeout; the count stays 0 and retry() changes nothing.
 */
class MetaDataRetryPolicy: RetryPolicy {
    override fun getCurrentTimeout(): Int {
        return 10 * 1000
    }

    override fun getCurrentRetryCount(): Int {
        return 0
    }

    override fun retry(error: VolleyError) {
        // Do Nothing
    }
}
