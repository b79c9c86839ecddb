/*
 * Error handler for a provision challenge request: for any throwable, null included, it asks the
 * controller to remove these request bytes from the accessory's write queue for that
 * characteristic.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.models.Accessory

class ProvisionChallengeFailureHandler(private val request: ByteArray, private val controller: WriteController, private val accessory: Accessory) : ((Throwable?) -> Unit) {
    override fun invoke(throwable: Throwable?) {
        controller.removeWriteQueue(accessory, accessory.getCharacteristic("43", "A28E1902-CFA1-4D37-A10F-0071CEEEEEBD"), request)
    }
}
