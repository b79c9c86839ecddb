/*
 * A Toolbar whose onTouchEvent always returns false, so touches it receives are left unconsumed
 * and go on to its parent or to views beneath it.
 */
package me.jalnerel.jalnerel.customui.dashboard

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.Toolbar

class NonEatingToolBar : Toolbar {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onTouchEvent(ev: MotionEvent?): Boolean = false

}
