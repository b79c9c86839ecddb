/*
 * Handles a failed HSV read by logging the accessory's name and redrawing the cell from the
 * characteristics the accessory already holds. The failure reason is not used.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.adapters.dashboard.DashboardDeviceAdapter.DashboardDeviceCell

internal class FailedHsvReadHandler(private val cell: DashboardDeviceCell) :
    Function1<Constants.FAILURE_REASON, Unit> {

    override fun invoke(reason: Constants.FAILURE_REASON) {
        JalnerelLog.e("DashboardDeviceAdapter", "${cell.currentAccessory!!.name} - Failed to read HSV")
        cell.drawCellUsingCharacteristic(cell.currentAccessory!!)
    }
}
