/*
 * Waits 5000 ms on the main thread, then runs initAutoSetup; cancelling the coroutine during the
 * wait skips it.
 */
package me.jalnerel.jalnerel.activities.pairing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun AccessoryAutoSetupActivity.initAutoSetupAfterDelay() {
	withContext(Dispatchers.Main) {
		delay(5000)
		initAutoSetup()
	}
}
