/*
 * Turns a completed color-temperature read into HSV values. The read value and the HSV components
 * derived from it are stored on the accessory in one Realm transaction. The stored temperature is
 * then read back, converted again and written into the caller's array, which goes to the callback.
 * A failed read falls back to WriteController.readHSV with the same accessory and lambdas.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import android.graphics.Color
import io.realm.Realm
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.models.Accessory

/**
 * The hsv array is filled in place and must hold at least four elements, since index 3 receives
 * the temperature.
 */
internal class HsvtReadListener(private val controller: WriteController,
                                private val accessory: Accessory,
                                private val hsv: FloatArray,
                                private val callback: ((FloatArray) -> Unit)?,
                                private val failure: ((Constants.FAILURE_REASON) -> Unit)?) : WriteController.QueuedRead.QueuedReadListener {
    override fun readCompleted(read: WriteController.QueuedRead) {
        Realm.getDefaultInstance().use {
            it.executeTransaction {
                val colorTemperature = accessory.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")
                colorTemperature?.value = read.characteristic?.value

                val frameColor = (read.characteristic?.value as Number).toFloat()

                val newHSV = FloatArray(3)
                Color.colorToHSV(Helpers.colorFromTemperature(frameColor), newHSV)
                var aux = accessory.getCharacteristic("43", "13")
                aux?.value = newHSV[0]
                aux = accessory.getCharacteristic("43", "2F")
                // colorToHSV gives saturation and value in 0..1, so both are scaled to 0..100. For
                // example, 0.5 becomes 50, and a value of 1.0 is stored as the Long 100.
                aux?.value = newHSV[1] * 100
                aux = accessory.getCharacteristic("43", "8")
                aux?.value = (newHSV[2] * 100).toLong()
            }
        }

        val c = accessory.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")
        hsv[3] = (c?.value as Number).toFloat()
        val newHSV = FloatArray(3)
        Color.colorToHSV(Helpers.colorFromTemperature(hsv[3]), newHSV)

        hsv[0] = newHSV[0]
        hsv[1] = newHSV[1] * 100
        hsv[2] = newHSV[2] * 100
        callback?.invoke(hsv)
    }

    override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        // Fall back to reading the plain HSV values
        controller.readHSV(accessory, callback, failure)
    }
}
