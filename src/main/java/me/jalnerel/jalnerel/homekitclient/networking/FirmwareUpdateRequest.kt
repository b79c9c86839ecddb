/*
 * Builds a firmware update request body from accessory data stored in Realm, and writes the
 * outcome of a firmware update check back into the accessory's characteristics. Both public
 * methods open the default Realm with use and look up the non-deleted Accessory whose pairing id
 * matches the LightTalkConnection given at construction. The update method works inside one
 * transaction. It copies the version, update-available and size characteristics out of Realm and
 * sets them from the response, filling the size from an HTTP header fetch. It then writes each
 * copy back and returns the detached copies. Network calls go through FirmwareUpdateCalls, taken
 * from the Koin-injected JalnerelNetworking.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm

import java.io.IOException

import kotlin.io.use

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.FirmwareUpdateCalls
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.FirmwareUpdateRequestBody
import me.jalnerel.jalnerel.homekitclient.networking.bluetooth.FirmwareUpdateResponse
import me.jalnerel.jalnerel.homekitclient.networking.light_talk.LightTalkConnection
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Suppress("DEPRECATION")
class FirmwareUpdateRequest(conn: LightTalkConnection) : KoinComponent {
  /**
   * Resolved lazily through Koin on first access.
   */
  val jalnerelNetworking: JalnerelNetworking by inject()
  val firmwareUpdateCalls: FirmwareUpdateCalls
    get() = jalnerelNetworking.firmwareUpdateCall()
  private val connection: LightTalkConnection = conn

  fun buildFirmwareUpdateRequestBody(): FirmwareUpdateRequestBody? {
    // use closes the Realm when the block exits, including through the return inside it.
    Realm.getDefaultInstance().use { realm ->
    val accessory = findAccessory(realm)
    // The method falls through to null when the accessory is not found or any of the three
    // characteristics is missing.
    if (accessory != null) {
      val hardwareVersionCharacteristic = accessory.getCharacteristic("3E", "21")
      if (hardwareVersionCharacteristic != null) {
        val firmwareVersionCharacteristic = accessory.getCharacteristic("3E", "52")
        if (firmwareVersionCharacteristic != null) {
          val modelNameCharacteristic = accessory.getCharacteristic("3E", "53")
          if (modelNameCharacteristic != null) {
            val jalnerelId = Accessory.getJalnerelId(accessory)
            // Falls back to the pairing id when the Jalnerel id is null, blank or has non-ASCII
            // characters.
            return if (!jalnerelId.isNullOrBlank() && Helpers.allCharsASCII(jalnerelId)) {
              FirmwareUpdateRequestBody(
                hardwareVersionCharacteristic.stringValue,
                firmwareVersionCharacteristic.stringValue,
                modelNameCharacteristic.stringValue,
                jalnerelId
              )
            }
            else {
              FirmwareUpdateRequestBody(
                hardwareVersionCharacteristic.stringValue,
                firmwareVersionCharacteristic.stringValue,
                modelNameCharacteristic.stringValue,
                accessory.accessoryPairingId
              )
            }
          }
        }
      }
    }
    }
    return null
  }

  private fun findAccessory(realm: Realm): Accessory? {
    // Deleted accessories are skipped, and only the first match is returned.
    return realm.where(Accessory::class.java)
      .equalTo("accessoryPairingId", connection.accessoryPairingId())
      .equalTo("deleted", false)
      .findFirst()
  }

  private fun fetchFirmwareFileLength(
    firmwareFileUrl: String,
    firmwareUpdateSizeCharacteristic: Characteristic,
    firmwareUpdateCalls: FirmwareUpdateCalls
  ) {
    try {
      // execute() is synchronous and blocks the calling thread until the response arrives.
      val response = firmwareUpdateCalls.fetchFirmwareFileHeaders(firmwareFileUrl).execute()
      val contentLengthHeader = response.headers()["Content-Length"]
      try {
        // A missing header leaves the value untouched, and a non-numeric one is only logged. A
        // header of "1048576" sets longValue to 1048576.
        contentLengthHeader?.toLong()?.let { firmwareUpdateSizeCharacteristic.longValue = it }
      } catch (e: NumberFormatException) {
        JalnerelLog.e(TAG, "Error parsing contentLengthHeader: ${e.message}")
      }
    } catch (e: IOException) {
      // Every failure is swallowed, so the characteristic keeps its old value and the caller still
      // writes it back.
      JalnerelLog.e(TAG, "Error fetching firmware file length: " + e.message)
    } catch (e: Exception) {
      JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
        "FIRMWARE_UPDATE",
        "error checking for essential firmware update headers"
      )
      JalnerelLog.wrapToBeTraceable(e).printStackTrace()
    }
  }

  fun updateFirmwareUpdateCharacteristics(
    firmwareUpdateResponse: FirmwareUpdateResponse?,
    sFirmwareUpdateCalls: FirmwareUpdateCalls
  ): List<Characteristic> {
    // Holds unmanaged copies, which stay usable after the Realm is closed.
    val firmwareUpdateCharacteristics = mutableListOf<Characteristic>()
    Realm.getDefaultInstance().use { realm ->
      val accessory = findAccessory(realm)
      if (accessory != null) {
        // All three updates share one transaction, and the header fetch runs while that
        // transaction is open.
        realm.executeTransaction {
          val versionCharacteristic = accessory.getCharacteristic(
            "A18E1901-CFA1-4D37-A10F-0071CEEEEEBD",
            "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD"
          )
          if (versionCharacteristic != null) {
            // copyFromRealm gives an unmanaged copy whose fields can be set freely.
            // copyToRealmOrUpdate then stores it over the existing row with the same primary key.
            val firmwareUpdateVersionCharacteristic = realm.copyFromRealm(versionCharacteristic)
            if (firmwareUpdateResponse != null) {
              firmwareUpdateVersionCharacteristic.stringValue =
                firmwareUpdateResponse.newFirmwareVersion
            } else {
              // A null response clears the stored version.
              firmwareUpdateVersionCharacteristic.stringValue = null
            }
            realm.copyToRealmOrUpdate(firmwareUpdateVersionCharacteristic)
            firmwareUpdateCharacteristics.add(firmwareUpdateVersionCharacteristic)
          }

          val updateAvailableCharacteristic = accessory.getCharacteristic(
            "A18E1901-CFA1-4D37-A10F-0071CEEEEEBD",
            "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD"
          )
          if (updateAvailableCharacteristic != null) {
            val firmwareUpdateAvailableCharacteristic =
              realm.copyFromRealm(updateAvailableCharacteristic)
            // A null response stores false.
            firmwareUpdateAvailableCharacteristic.booleanValue =
              firmwareUpdateResponse != null && firmwareUpdateResponse.updateAvailable()
            realm.copyToRealmOrUpdate(firmwareUpdateAvailableCharacteristic)
            firmwareUpdateCharacteristics.add(firmwareUpdateAvailableCharacteristic)
          }

          val firmwareUpdateSizeCharacteristic = accessory.getCharacteristic(
            "A18E1901-CFA1-4D37-A10F-0071CEEEEEBD",
            "DE9F423B-3071-46E4-9850-5CF98668CFB7"
          )
          // Without a response the stored size is left as it was and is not returned.
          if (firmwareUpdateSizeCharacteristic != null && firmwareUpdateResponse != null) {
            val firmwareUpdateSizeChar =
              realm.copyFromRealm(firmwareUpdateSizeCharacteristic)
            val firmwareFileUrl = firmwareUpdateResponse.firmwareFileUrl
            fetchFirmwareFileLength(
              firmwareFileUrl,
              firmwareUpdateSizeChar,
              sFirmwareUpdateCalls
            )
            realm.copyToRealmOrUpdate(firmwareUpdateSizeChar)
            firmwareUpdateCharacteristics.add(firmwareUpdateSizeChar)
          }
        }
      }
    }
    // The list is empty when the accessory is not found or none of the three characteristics
    // exist.
    return firmwareUpdateCharacteristics
  }

  companion object {
    const val TAG = "FirmwareUpdateRequest"
  }

}
