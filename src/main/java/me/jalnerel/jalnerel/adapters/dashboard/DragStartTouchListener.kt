/*
 * In edit mode, a touch down starts a drag of the cell view and hides the view. A lift outside
 * edit mode sets executeClick and fires a click, as in ClickUpTouchListener.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.content.ClipData
import android.os.Build
import android.view.MotionEvent
import android.view.View

class DragStartTouchListener(private val cell: DashboardDeviceAdapter.DashboardDeviceCell) : View.OnTouchListener
{
    override fun onTouch(view: View, event: MotionEvent): Boolean
    {
        when(event.action)
        {
            MotionEvent.ACTION_DOWN ->
            {
                if(cell.adapter.editMode)
                {
                    // The view itself is passed as the drag's local state, so the clip carries
                    // only empty text.
                    val data = ClipData.newPlainText("", "")
                    val shadow = CellDragShadowBuilder(view, event, view)
                    // startDragAndDrop exists from API 24; older versions use the deprecated
                    // startDrag with no flags.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        view.startDragAndDrop(data, shadow, view, View.DRAG_FLAG_OPAQUE)
                    }
                    else
                    {
                        @Suppress("DEPRECATION")
                        view.startDrag(data, shadow, view, 0)
                    }
                    // Hiding the original leaves only the shadow visible while the drag runs.
                    view.visibility = View.GONE
                    view.clearAnimation()
                    return true
                }
            }

            // A touch down outside edit mode matches no other branch and returns false.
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
