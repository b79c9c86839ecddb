/*
 * Supplies an Observer of nullable Int whose branches for null, 1, 2, 4, 6 and any other value all
 * do nothing, so registering it changes no state.
 */
package me.jalnerel.jalnerel.activities.pairing

import androidx.lifecycle.Observer

internal object InitViewModelObserver : Observer<Int?> {
	override fun onChanged(value: Int?) {
		when {
			value == null -> {
				// nothing
			}
			(value == 1) -> {
				// nothing
			}
			(value == 2) -> {
				// nothing
			}
			(value == 4) -> {
				// nothing
			}
			(value == 6) -> {
				// nothing
			}
			else -> {
				// nothing
			}
		}
	}
}
