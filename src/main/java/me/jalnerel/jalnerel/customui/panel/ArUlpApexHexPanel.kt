/*
 * A hexagon panel that reuses ArUlpHexPanel but reports its type as the apex variant,
 * Hexagon(true).
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.util.AttributeSet

class ArUlpApexHexPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): ArUlpHexPanel(context, attrs, defStyleAttr) {
    override val panelType = PanelType.Hexagon(true)
}
