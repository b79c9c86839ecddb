// Host part (test class path, not a test): the stand-in light as a Thread border router, a device that is not rebuilt (see below).
package me.jalnerel.jalnerel.host.device

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The stand-in light as a Thread border router (e.g. started as a NightLight, NL46): its rhythm legacy mode (2: the
 * Thread network, else the remote) and the Thread network it serves, through the JSON commands on Effect Write. A
 * network written without a channel gets one of the light's choosing; the light then tells its controllers the
 * network's parameters and that it is ready for other lights to join.
 */
object BorderRouter {
    /** 2 as it comes: on the Thread network, remotes in legacy mode off */
    @Volatile var legacyMode = 2
    /** The network as the app wrote it (networkName, masterKey, PSKc, panId, extPanId as hex; channel), null when none. */
    @Volatile var network: JsonObject? = null

    fun reset() { legacyMode = 2; network = null }

    /** The answer to one of its commands, null when [c] is not one; [event] sends an event to the controllers. */
    fun command(c: JsonObject, event: (String) -> Unit): JsonElement? = when (c.get("command")?.asString) {
        "getRhythmLegacyMode" -> JsonObject().apply { addProperty("legacyMode", legacyMode) }
        "setRhythmLegacyMode" -> JsonObject().also {
            legacyMode = c.get("legacyMode").asInt
            event("""{"eventType":"rhythmLegacyModeSetComplete","eventData":{"legacyMode":$legacyMode}}""")
        }
        "getThreadNetworkParameters" -> network ?: JsonObject().apply { addProperty("networkName", "") }
        "setThreadNetworkParameters" -> JsonObject().also {
            val n = c.deepCopy().apply { remove("command"); if (!has("channel")) addProperty("channel", 15) }
            network = n
            val data = JsonObject().apply {
                addProperty("name", n.get("networkName").asString)
                listOf("panId", "extPanId", "masterKey", "PSKc", "channel").forEach { k -> n.get(k)?.let { add(k, it) } }
            }
            event("""{"eventType":"threadNetworkParametersUpdated","eventData":$data}""")
            event("""{"eventType":"BRReady","eventData":{}}""")
        }
        "clearThreadNetworkParameters" -> JsonObject().also { network = null }
        else -> null
    }
}
