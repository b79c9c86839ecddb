/*
 * Handles a failed temperature read for a dashboard cell. If the device state is on, it takes
 * colours from the playing animation's palette. In temperature mode, or with no animation, it
 * builds a colour from the stored hue and saturation, then redraws the border. If the state is
 * off, it marks the cell's position as off in the adapter's arrays.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.graphics.Color
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.adapters.dashboard.DashboardDeviceAdapter.DashboardDeviceCell
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO

internal class FailedTempReadHandler(private val cell: DashboardDeviceCell) :
    Function1<Constants.FAILURE_REASON, Unit> {

    override fun invoke(reason: Constants.FAILURE_REASON) {
        JalnerelLog.e("DashboardDeviceAdapter", "${cell.currentAccessory!!.name} - Failed to read Temp")
        // If the state characteristic is missing, it counts as on, so the border is still drawn.
        val deviceState = cell.currentAccessory!!.getCharacteristic("43", "25")?.booleanValue ?: true

        val animationPlaying = cell.currentAccessory!!.getCharacteristic(
            "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
            "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
        )?.stringValue ?: ""

        JalnerelLog.d("DashboardDeviceAdapter", "animation playing is $animationPlaying")

        if (deviceState) {
            // Any named animation other than "*Temperature*" is looked up first among the
            // accessory's animations, then as a basic animation by name, and otherwise falls back
            // to the white array.
            val animationPaletteColors: IntArray = if (animationPlaying != "*Temperature*" && !animationPlaying.isBlank()) {
                AnimationDAO.getAnimationCopyFromName(animationPlaying, cell.currentAccessory!!)?.palette?.coloursArray
                    ?: BasicAnimationDAO.getAllBasicAnimationsRealmResult(animationPlaying).firstOrNull()?.palette?.coloursArray
                    ?: DashboardDeviceAdapter.DEFAULT_WHITE_ARRAY
            } else {
                // The temperature couldn't be read, so draw the circle from the
                // stored hue and saturation instead.
                val hue = (cell.currentAccessory!!.getCharacteristic("43", "13")!!.value as Number).toFloat()
                val saturation = (cell.currentAccessory!!.getCharacteristic("43", "2F")!!.value as Number).toFloat()
                // Saturation is divided by 100 to fit HSV's 0 to 1 range, so 50 becomes 0.5. Value
                // is fixed at 1 for full brightness.
                intArrayOf(Color.HSVToColor(floatArrayOf(hue, saturation.div(100f), 1.0f)))
            }
            cell.colorArray = animationPaletteColors
            cell.drawDeviceBorder()
        } else {
            // Update array values and cell.
            cell.adapter.deviceOnOffStatus[cell.currentPosition] = false
            cell.adapter.switchFromUserTouch[cell.currentPosition] = false
            cell.isDeviceOn = false
        }
    }
}
