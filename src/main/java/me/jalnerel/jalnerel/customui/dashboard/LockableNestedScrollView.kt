package me.jalnerel.jalnerel.customui.dashboard

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

/**
 * The dashboard's scroll view; the dashboard locks it by turning nested scrolling off.
 */
class LockableNestedScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    NestedScrollView(context, attrs)
