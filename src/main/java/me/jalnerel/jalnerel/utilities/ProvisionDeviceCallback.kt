/*
 * Handles the server's reply to adding or deleting a device in the cloud, keyed by serial number.
 * A successful ADD marks the matching non-deleted accessory as provisioned in Realm and records
 * the serial in shared preferences; any other action only removes the serial there. On failure,
 * only a 409 Conflict during ADD is acted on, marking the accessory provisioned without touching
 * shared preferences.
 */
package me.jalnerel.jalnerel.utilities

import android.content.Context
import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response
import java.net.HttpURLConnection

class ProvisionDeviceCallback(private val action: String, private val serialNumber: String, private val context: Context) : Callback<Void> {

    override fun success(aVoid: Void?, response: Response) {
        if (action == ProvisioningHelpers.ACTION_PROVISION_ADD) {
            // The accessory is found by a characteristic string value equal to the serial; only
            // the first match is updated, and nothing changes if there is none.
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync { backgroundRealm ->
                    val accessory = backgroundRealm.where(Accessory::class.java)
                        .equalTo("services.characteristics.stringValue", serialNumber)
                        .equalTo("deleted", false)
                        .findFirst()
                    accessory?.isProvisioned = true
                }
            }

            SharedPreferenceHelpers.addProvisionedDevice(context, serialNumber)
        } else {
            SharedPreferenceHelpers.removeProvisionedDevice(context, serialNumber)
        }
    }

    override fun failure(error: RetrofitError?) {
        if (error != null && error.response != null && error.response.status == HttpURLConnection.HTTP_CONFLICT) {
            if (action == ProvisioningHelpers.ACTION_PROVISION_ADD) {
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransactionAsync { backgroundRealm ->
                        val accessory = backgroundRealm.where(Accessory::class.java)
                            .equalTo("services.characteristics.stringValue", serialNumber)
                            .equalTo("deleted", false)
                            .findFirst()
                        accessory?.isProvisioned = true
                    }
                }
            }
        }
    }
}
