/*
 * When the finger lifts outside edit mode, sets the adapter's executeClick flag and fires the
 * view's click, which the click listeners check before acting. A lift always cancels any pending
 * long press and consumes the event, and all other events are left unhandled.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.view.MotionEvent
import android.view.View

class ClickUpTouchListener(private val cell: DashboardDeviceAdapter.DashboardDeviceCell) : View.OnTouchListener
{
    override fun onTouch(view: View, event: MotionEvent): Boolean
    {
        when(event.action)
        {
            MotionEvent.ACTION_UP ->
            {
                if(!cell.adapter.editMode)
                {
                    cell.adapter.executeClick = true
                    view.performClick()
                }
                view.cancelLongPress()

                return true
            }
        }

        return false
    }
}
