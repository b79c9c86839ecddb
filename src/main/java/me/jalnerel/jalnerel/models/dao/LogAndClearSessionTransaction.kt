/*
 * Realm transaction that, for each accessory not marked deleted, sends an APP_LIFECYCLE
 * termination event with its session counters, then zeroes those counters and marks it
 * unreachable.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Realm
import java.util.HashMap
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.models.Accessory

internal object LogAndClearSessionTransaction : Realm.Transaction {

    override fun execute(realm: Realm) {
        val accessories = realm
            .where(Accessory::class.java)
            .findAll()
            .where()
            .equalTo("deleted", false)
            .findAll()

        accessories.forEach { accessory ->
            val attributes: HashMap<String, Any> = hashMapOf()
            attributes["deviceType"] = AccessoryRealmFinder.getDeviceType(accessory.accessoryType)
            attributes["serialNumber"] = Accessory.getJalnerelId(accessory)
            attributes["firmwareVersion"] = accessory.getFirmwareVersion()
            attributes["sessionDisconnects"] = accessory.sessionDisconnects
            attributes["sessionReconnects"] = accessory.sessionConnects
            attributes["connectedOnStartup"] = "false"
            // The event is sent before the reset below, so it carries the counts gathered during
            // this session.
            JalnerelApplication.mLoggingInstance.sendParseEvent(attributes, "APP_LIFECYCLE", "termination")

            accessory.sessionDisconnects = 0
            accessory.sessionConnects = 0
            accessory.isReachable = false
        }
        // The accessories are managed objects, so the edits above already apply within the
        // transaction, and this call writes them once more.
        realm.copyToRealmOrUpdate(accessories)
    }

}
