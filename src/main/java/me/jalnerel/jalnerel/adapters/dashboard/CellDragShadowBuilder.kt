/*
 * Sizes the drag shadow to the dragged view and anchors it at the point of the touch, so the
 * shadow stays under the finger.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.graphics.Point
import android.view.MotionEvent
import android.view.View

class CellDragShadowBuilder(private val view: View, private val event: MotionEvent, anchor: View) : View.DragShadowBuilder(anchor)
{
    override fun onProvideShadowMetrics(outShadowSize: Point?, outShadowTouchPoint: Point?)
    {
        outShadowSize?.set(view.width, view.height)
        outShadowTouchPoint?.set(event.x.toInt(), event.y.toInt())
    }
}
