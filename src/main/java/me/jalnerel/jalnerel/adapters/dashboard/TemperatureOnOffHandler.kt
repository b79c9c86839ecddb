/*
 * Handles a successful temperature read for a dashboard cell. If the device state is on, it takes
 * colours from the playing animation's palette. In temperature mode, or with no animation, it
 * derives a colour from the temperature, then redraws the border. If the state is off, it marks
 * the cell's position as off in the adapter. In both cases, "*Dynamic*" and "*Static*" animations
 * are read back from the device.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.graphics.Color
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.adapters.dashboard.DashboardDeviceAdapter.DashboardDeviceCell
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO

internal class TemperatureOnOffHandler(private val cell: DashboardDeviceCell) : Function1<Long?, Unit> {

    override fun invoke(temp: Long?) {
        val deviceState = cell.currentAccessory!!.getCharacteristic("43", "25")?.booleanValue
        var animationPlaying = cell.currentAccessory!!.getCharacteristic(
            "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
            "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
        )?.stringValue ?: ""

        // Because of the !!, a missing state characteristic throws here, whereas the failed-read
        // handler treats it as on.
        if (deviceState!!) {
            JalnerelLog.d("DashboardDeviceAdapter", "${cell.currentAccessory!!.name} - Elements Temp: $temp")
            JalnerelLog.d("DashboardDeviceAdapter", "animation playing is $animationPlaying")

            // Get the animation's palette or set a default.
            val animationPaletteColors: IntArray = if (animationPlaying != "*Temperature*" && !animationPlaying.isBlank()) {
                AnimationDAO.getAnimationCopyFromName(animationPlaying, cell.currentAccessory!!)?.palette?.coloursArray
                        ?: BasicAnimationDAO.getAllBasicAnimationsRealmResult(animationPlaying).firstOrNull()?.palette?.coloursArray
                        ?: DashboardDeviceAdapter.DEFAULT_WHITE_ARRAY
            } else {
                // The temperature's colour is converted to HSV and its value is forced to 1, so
                // the border shows that hue at full brightness. temp must be non-null on this
                // path.
                val hsvArray = FloatArray(3)
                Color.colorToHSV(Helpers.colorFromTemperature(temp!!.toFloat()), hsvArray)
                hsvArray[2] = 1f
                intArrayOf(Color.HSVToColor(hsvArray))
            }
            cell.colorArray = animationPaletteColors

            if (animationPlaying == "*Dynamic*" || animationPlaying == "*Static*") {
                // This is called after colorArray is set and before the border is drawn.
                cell.readAnimationOnDevice(animationPlaying)
            }

            cell.drawDeviceBorder()
        } else {
            if (animationPlaying == "*Dynamic*" || animationPlaying == "*Static*") {
                cell.readAnimationOnDevice(animationPlaying)
            }

            // Update array values and cell.
            cell.adapter.deviceOnOffStatus[cell.currentPosition] = false
            cell.adapter.switchFromUserTouch[cell.currentPosition] = false
            cell.isDeviceOn = false
        }
    }
}
