/*
 * Repaints a dashboard device cell's border from the palette of an animation, which may be null,
 * when called as a callback.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.adapters.dashboard.DashboardDeviceAdapter.DashboardDeviceCell
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.dao.PaletteDAO

internal class AnimationPaletteHandler(private val cell: DashboardDeviceCell) :
    Function1<Animation?, Unit> {

    override fun invoke(animation: Animation?) {
        JalnerelLog.d("DashboardDeviceAdapter", "Animation palette is ${animation?.palette?.coloursArray?.joinToString(", ")}")

        // The default custom palette copy and then the white array are tried in turn, so a null
        // animation or palette still gives colours to draw.
        val animationPaletteColors =
            animation?.palette?.coloursArray
                ?: PaletteDAO.defaultCustomPaletteCopy?.coloursArray
                ?: DashboardDeviceAdapter.DEFAULT_WHITE_ARRAY
        cell.colorArray = animationPaletteColors
        cell.drawDeviceBorder()
    }
}
