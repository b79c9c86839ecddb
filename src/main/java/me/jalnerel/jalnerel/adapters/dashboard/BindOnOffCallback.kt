/*
 * Updates a dashboard cell's colours and power state when an on/off and HSV reading arrives for
 * its accessory. It reads the accessory's on/off characteristic, treating a missing value as on,
 * and the name of the animation that is playing. From these it picks the cell's colour array from
 * a simple scene, a colour temperature, the HSV value or a stored animation, or it asks the cell
 * to read the animation from the device, and then redraws the border. When the device is off, it
 * marks the cell's position off in the adapter's status lists instead.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.graphics.Color
import android.text.TextUtils
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO

/**
 * Implements the function type (FloatArray?) -> Unit, so an instance can be passed wherever a
 * callback taking an HSV array is expected.
 */
class BindOnOffCallback(private val cell: DashboardDeviceAdapter.DashboardDeviceCell) : (FloatArray?) -> Unit
{
    override fun invoke(hsvArray: FloatArray?)
    {
        val isDeviceOn = cell.currentAccessory!!.getCharacteristic("43", "25")?.booleanValue ?: true
        val animationName = cell.currentAccessory!!.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue ?: ""

        if(isDeviceOn)
        {
            JalnerelLog.d("DashboardDeviceAdapter", "${cell.currentAccessory!!.name} - HSV:${hsvArray?.joinToString(" ")}")
            JalnerelLog.d("DashboardDeviceAdapter", "animation playing is $animationName")
            // Essentials accessories always take this branch, whatever the animation name is.
            if(animationName == "*Solid*" || animationName == "*Temperature*" || cell.currentAccessory!!.isEssentials)
            {
                // Strips the prefix, so "*Dynamic*42" becomes "42" and is looked up as a simple
                // scene ID, while "*Solid*" stays non-numeric and falls through to the later
                // cases.
                val rawSimpleSceneID = animationName.replace("*Dynamic*", "")
                cell.colorArray =
                        if(rawSimpleSceneID.isNotBlank() && TextUtils.isDigitsOnly(rawSimpleSceneID))
                        {
                            val simpleScene = SimpleSceneDAO.getSimpleSceneCopyFromID(rawSimpleSceneID, cell.currentAccessory!!.uuid.toString())
                            simpleScene?.palette?.coloursArray ?: DashboardDeviceAdapter.DEFAULT_WHITE_ARRAY
                        }
                        //handle temperature animation here
                        else if (animationName == "*Temperature*")
                        {
                            var temp = 0f

                            // Index 3 holds the temperature only when the array has more than
                            // three entries; otherwise the stored characteristic is used,
                            // defaulting to 0f.
                            if(hsvArray != null && hsvArray.count() > 3)
                                temp = hsvArray[3]
                            else
                                temp = cell.currentAccessory!!.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")?.floatValue ?: 0f

                            intArrayOf(Helpers.colorFromTemperature(temp))
                        }
                        else
                        {
                            // Saturation is divided by 100 to fit HSVToColor's 0–1 range, and
                            // brightness is fixed at 1, so [120, 50, …] gives full-brightness
                            // green at half saturation; hsvArray must be non-null here.
                            intArrayOf(Color.HSVToColor(floatArrayOf(hsvArray?.get(0)!!, hsvArray[1] / 100, 1f)))
                        }
            }
            else
            {
                if(animationName == "*Static*" || animationName == "*Dynamic*")
                    cell.readAnimationOnDevice(animationName)
                else
                    cell.colorArray = (AnimationDAO.getAnimationCopyFromName(animationName, cell.currentAccessory!!) ?: cell.currentAnimation)?.palette?.coloursArray ?: DashboardDeviceAdapter.DEFAULT_WHITE_ARRAY
            }
            cell.drawDeviceBorder()
        }
        else
        {
            // These two names trigger a read from the device even while the device is off.
            if(animationName == "*Dynamic*" || animationName == "*Static*")
                cell.readAnimationOnDevice(animationName)

            // ToggleClickListener reads deviceOnOffStatus to decide whether the room switch stays
            // on.
            cell.adapter.deviceOnOffStatus[cell.currentPosition] = false
            cell.adapter.switchFromUserTouch.set(cell.currentPosition, false)
            cell.isDeviceOn = false
        }
    }

}
