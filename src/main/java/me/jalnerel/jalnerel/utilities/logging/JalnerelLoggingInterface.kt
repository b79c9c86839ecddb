package me.jalnerel.jalnerel.utilities.logging

import java.util.HashMap

/**
 * interface for logging events to Firebase/Parse
 */
interface JalnerelLoggingInterface {

    /**
     * method for sending event to firebase.
     * @param params: The firebase parameters that need to be set.
     * @param event: The name of the FirebaseEvent that needs to be sent.
     */
    fun sendFirebaseEvent(params : HashMap<String, Any>, event: String)


    /**
     * method for sending event to firebase
     * @param params: The firebase parameters that need to be set.
     * @param source: The location of the event (NanoPad, EffectsTab) - used to come up with name of FirebaseEvent
     * @param event: The event name - used to come up with name of FirebaseEvent
     */
    fun sendFirebaseEvent(params: HashMap<String, Any>, source: String, event: String)

    /**
     * method for sending event to firebase
     * @param source: The location of the event (NanoPad, EffectsTab) - used to come up with name of FirebaseEvent
     * @param event: The event name - used to come up with name of FirebaseEvent
     */
    fun sendFirebaseEvent(source: String, event : String)

    /**
     * method for sending event to parse (reliability table)
     * @param params: The parse parameters that need to be set.
     * @param source: The location of the event (NanoPad, EffectsTab) - used to come up with name of ParseEvent
     * @param event: The event name - used to come up with name of ParseEvent
     */
    fun sendParseEvent(params: HashMap<String, Any>, source: String, event: String)

    /**
     * method used to send all pending events in pending events list
     */
    fun sendPendingEvents()

}
