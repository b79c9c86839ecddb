/*
 * Toggles a dashboard cell's power when clicked. It logs events, reconnects an unreachable
 * accessory instead of writing to it, and writes the new on/off value through the bound service.
 * It then updates the adapter's per-position status and the room switch. The loading counter for
 * the accessory's room is raised before the write and lowered in both callbacks, after which the
 * cell rebinds its on/off state.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.view.View
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.activities.ServiceBoundActivity

class ToggleClickListener(private val cell: DashboardDeviceAdapter.DashboardDeviceCell) : View.OnClickListener
{
    override fun onClick(view: View)
    {
        if (cell.adapter.executeClick)
        {
            // Names the target state, so a cell that is currently off logs "power_toggle_on".
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "power_toggle_${if (!cell.isDeviceOn) "on" else "off"}")
            if (cell.currentAccessory!= null && cell.currentAccessory!!.isElements)
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "NL52_${if (cell.isDeviceOn) "off" else "on"}")
            else if(cell.currentAccessory!= null && cell.currentAccessory!!.isULP)
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "NL42_${if (cell.isDeviceOn) "off" else "on"}")
            if(cell.currentAccessory != null && !cell.currentAccessory!!.isValid)
                return

            if(cell.currentAccessory != null && !cell.currentAccessory!!.isReachable)
            {
                cell.tryToReconnect(cell.currentAccessory!!)
                return
            }

            // The adapter's context must be a ServiceBoundActivity, or this cast throws.
            val activity = cell.adapter.context as ServiceBoundActivity
            // The state flips only when the cell agrees with the adapter's status; if the two
            // differ, the cell's current value is written as the target.
            if(cell.currentAccessory != null && cell.adapter.getDeviceStatus(cell.currentAccessory!!) == cell.isDeviceOn)
            {
                cell.isDeviceOn = !cell.isDeviceOn
            }

            cell.adapter.isLoadingCounter?.addToLoading(cell.currentAccessory?.room?.uuid)
            activity.service.writeController.writeOnOff(cell.currentAccessory!!, cell.isDeviceOn,
                    {
                        cell.adapter.isLoadingCounter?.removeFromLoading(cell.currentAccessory?.room?.uuid)
                        cell.bindSelfOnOff()
                    },
                    {
                        cell.adapter.isLoadingCounter?.removeFromLoading(cell.currentAccessory?.room?.uuid)
                        cell.bindSelfOnOff()
                    })

            cell.adapter.deviceOnOffStatus[cell.currentPosition] = cell.isDeviceOn
            cell.adapter.switchFromUserTouch.set(cell.currentPosition, false)
            // The room switch is on when any position is on, for example [false, true] turns it
            // on.
            val isAnyDeviceOn = cell.adapter.deviceOnOffStatus.any { b -> b }
            if(isAnyDeviceOn)
            {
                cell.adapter.roomSwitchListener.setRoomSwitch(true, cell.adapter.roomPosition)
            }
            else
            {
                cell.adapter.roomSwitchListener.setRoomSwitch(false, cell.adapter.roomPosition)
            }
        }
        // Same flag flip as in SinglePressClickListener; the early returns above skip it.
        cell.adapter.executeClick = !cell.adapter.executeClick
    }
}
