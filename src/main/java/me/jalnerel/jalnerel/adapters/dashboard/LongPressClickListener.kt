/*
 * Opens the accessory's control view on a long press unless the adapter is in edit mode, first
 * logging an event for accessories flagged isElements or isULP.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.view.View
import me.jalnerel.jalnerel.JalnerelApplication

class LongPressClickListener(private val cell: DashboardDeviceAdapter.DashboardDeviceCell) : View.OnLongClickListener
{
    override fun onLongClick(view: View): Boolean
    {
        if(cell.adapter.editMode)
            return true
        if(cell.currentAccessory!= null && cell.currentAccessory!!.isElements)
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "NL52_longpress_controlview")
        else if(cell.currentAccessory!= null && cell.currentAccessory!!.isULP)
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "NL42_longpress_controlview")
        // Only valid accessories open the control view; whether the start succeeds does not change
        // the result, because every path returns true and consumes the long press.
        if(cell.currentAccessory != null && cell.currentAccessory!!.isValid)
        {
            if(!cell.adapter.startDashboardLPControlViewActivityForAccessory(cell.currentAccessory?.uuid))
                return true
        }

        return true
    }
}
