/*
 * Acts on a click only when executeClick is set and edit mode is off: it logs an event for
 * isElements or isULP accessories, then opens the control view of a valid accessory.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.view.View
import me.jalnerel.jalnerel.JalnerelApplication

class SinglePressClickListener(private val cell: DashboardDeviceAdapter.DashboardDeviceCell) : View.OnClickListener
{
    override fun onClick(view: View)
    {
        if (cell.adapter.executeClick)
        {
            if(cell.adapter.editMode)
                return

            if(cell.currentAccessory!= null && cell.currentAccessory!!.isElements)
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "NL52_singlepress_controlview")
            else if(cell.currentAccessory!= null && cell.currentAccessory!!.isULP)
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "NL42_singlepress_controlview")
            if(cell.currentAccessory != null && cell.currentAccessory!!.isValid)
            {
                if(!cell.adapter.startDashboardLPControlViewActivityForAccessory(cell.currentAccessory?.uuid))
                    return
            }
        }
        // Flips the flag, so a handled click turns true into false and a click arriving with false
        // sets it to true without acting; the early returns above leave it true.
        cell.adapter.executeClick = !cell.adapter.executeClick
    }
}
