package me.jalnerel.jalnerel.utilities.logging

import android.os.Build
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.HashMap

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.auroraNetworking.WACRequest
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking

import org.koin.core.component.KoinComponent

/**
 * class for handling logging for Firebase/Parse
 */
class JalnerelLoggingInstance (private val firebaseAnalytics: FirebaseAnalytics): JalnerelLoggingInterface, KoinComponent {

    companion object {

        /**
         * TAG for logging
         */
        const val TAG = "JalnerelLoggingInstance"

    }

    /**
     * jalnerel networking client
     */
    private val networking: JalnerelNetworking by lazy {
        // Resolved from the Koin root scope on first use, so JalnerelNetworking only has to be
        // registered before the first reliability send.
        val scope = getKoin()
        scope.get<JalnerelNetworking>()
    }

    /**
     * list of pending events that will be sent once WAC is no longer in use
     */
    private val pendingEvents : MutableList<PendingEvent> = mutableListOf()
    /**
     * method for sending event to firebase.
     * @param params: The firebase parameters that need to be set.
     * @param event: The name of the FirebaseEvent that needs to be sent.
     */
    override fun sendFirebaseEvent(params : HashMap<String, Any>, event : String){
        val eventName: String = event.replace(":", "_").replace(" ", "_").replace("/", "_")
        val bundle = Bundle()
        for(param in params){
            // Every value is stored as a string, numbers included.
            bundle.putString(param.key.replace(" ", "_"), param.value.toString().replace(" ", "_"))
        }
        JalnerelLog.d(TAG, "fire base event sent: $eventName")
        firebaseAnalytics.logEvent(eventName, bundle)
    }

    /**
     * method for sending event to firebase
     * @param params: The firebase parameters that need to be set.
     * @param source: The location of the event (NanoPad, EffectsTab) - used to come up with name of FirebaseEvent
     * @param event: The event name - used to come up with name of FirebaseEvent
     */
    override fun sendFirebaseEvent(params: HashMap<String, Any>, source: String, event: String) {
        val eventLocationString = source.replace(" ", "_").replace(":", "_").uppercase()
        val eventNameString = event.replace(" ", "_").replace(":", "_").replace("/", "_").lowercase()
        // For example, source "Nano Pad" and event "Tap: On/Off" give "NANO_PAD_tap__on_off".
        val eventString = eventLocationString + "_" + eventNameString
        val bundle = Bundle()
        for(param in params){
          // Only Int stays numeric here. A Long is sent as a string.
          if(param.value is Int ){
              bundle.putInt(param.key.replace(" ", "_"), param.value as Int)
          } else if (param.value != null){
              val item = param.value
              bundle.putString(param.key.replace(" ", "_"), item.toString().replace(" ", "_"))
          }
        }
        JalnerelLog.d(TAG, "fire base event sent: $eventString")
        firebaseAnalytics.logEvent(eventString, bundle)
    }

    /**
     * method for sending event to firebase
     * @param source: The location of the event (NanoPad, EffectsTab) - used to come up with name of FirebaseEvent
     * @param event: The event name - used to come up with name of FirebaseEvent
     */
    override fun sendFirebaseEvent(source: String, event : String) {
        val eventLocationString = source.replace(" ", "_").replace(":", "_").uppercase()
        val eventNameString = event.replace(" ", "_").replace(":", "_").replace("/", "_").lowercase()
        val eventString = eventLocationString + "_" + eventNameString
        JalnerelLog.d(TAG, "fire base event sent: $eventString")
        // A null bundle logs the event with no parameters.
        firebaseAnalytics.logEvent(eventString, null)
    }

    /**
     * method for sending event to parse (reliability table)
     * @param params: The parse parameters that need to be set.
     * @param source: The location of the event (NanoPad, EffectsTab) - used to come up with name of ParseEvent
     * @param event: The event name - used to come up with name of ParseEvent
     */
    override fun sendParseEvent(params: HashMap<String, Any>, source: String, event: String){

        val eventLocationString = source.replace(" ", "_").replace(":", "_").uppercase()
        val eventNameString = event.replace(" ", "_").replace(":", "_").replace("/", "_").lowercase()
        val eventString = eventLocationString + "_" + eventNameString

        var formattedParams = hashMapOf<String, Any>()
        for (param in params) {
            // Int and Long values stay numeric. Everything else is sent as a string with spaces
            // replaced by "_".
            if(param.value is Int || param.value is Long){
                formattedParams[param.key.replace(" ", "_")] = param.value
            } else if (param.value != null){
                formattedParams[param.key.replace(" ", "_")] = param.value.toString().replace(" ", "_")
            }
        }
        // These fixed fields are written after the caller's params, so they overwrite any caller
        // key with the same name, such as "key".
        formattedParams["key"] = eventString
        formattedParams["appVersion"] = "7.0.1"
        formattedParams["buildNumber"] = "7.0.1"
        formattedParams["deviceOS"] = "Android"
        formattedParams["deviceModel"] = Build.MODEL

        // While WACRequest.WAC_IN_USE is set, the event is queued instead of sent and goes out
        // only on a later sendPendingEvents call.
        if (!WACRequest.WAC_IN_USE) {
            JalnerelLog.d(TAG, "reliability event sent on $eventString with $formattedParams")
            networking.logReliability(formattedParams)

        } else {
            pendingEvents.add(PendingEvent(formattedParams))
        }
    }

    /**
     * method used to send all pending events in pending events list
     */
    override fun sendPendingEvents() {
        // If WAC is still in use, nothing is sent and the queue is kept.
        if(!WACRequest.WAC_IN_USE)
        {
            for (pendingEvent in pendingEvents) {
                networking.logReliability(pendingEvent.bundle)
            }
            // The list is cleared only after the loop finishes, so if logReliability throws
            // partway, every queued event stays queued, including those already sent.
            pendingEvents.clear()
        }
    }


}
