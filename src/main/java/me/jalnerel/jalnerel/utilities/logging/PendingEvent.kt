package me.jalnerel.jalnerel.utilities.logging

import java.util.HashMap

/**
 * class for pending events - used while on WAC to store bundle for future
 */
data class PendingEvent(
        val bundle : HashMap<String, Any>
)
