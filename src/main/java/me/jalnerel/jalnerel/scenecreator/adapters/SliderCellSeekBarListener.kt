/*
 * Drives a slider cell. While the user drags, each progress change becomes a value on the cell's
 * plugin setting inside a Realm transaction. The label beside the bar is updated and the adapter's
 * delegate is notified. Touch start and stop show or hide the label and the speed icons, and
 * release reports the end of the change.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import android.view.View
import android.widget.SeekBar
import java.util.UnknownFormatConversionException
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R

class SliderCellSeekBarListener(private val cell: PluginsRecyclerViewAdapter.SliderCell) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user drags are stored, so progress set from code triggers no write and no callback.
        if (fromUser) {
            cell.adapter.realm?.executeTransaction {
                if (cell.pluginOption?.name == "transTime") {
                    val speedValue = Helpers.getInterpolatedSpeed(progress)
                    cell.pluginSetting?.intValue = speedValue
                    cell.pluginSetting?.doubleValue = speedValue.toDouble()
                    // The label shows the value over ten. Above ten it is a whole number by
                    // integer division, so 155 gives 15. Otherwise it goes through
                    // tenthDecimalFormat, so 80 gives a formatted 8.0.
                    cell.seekBarTextView.text = String.format(cell.adapter.context.getString(R.string.speedSeconds), if (speedValue / 10.0 > 10) String.format("%d", speedValue / 10) else cell.adapter.tenthDecimalFormat.format(speedValue / 10.0))
                } else if (cell.pluginOption?.name == "delayTime") {
                    // Delay slider is inverted: more progress gives a shorter delay
                    val delayValue = Helpers.getInterpolatedValue(100-progress, cell.pluginOption!!.intMinValue, cell.pluginOption!!.intMaxValue)
                    cell.pluginSetting?.intValue = delayValue
                    cell.pluginSetting?.doubleValue = delayValue.toDouble()
                    cell.seekBarTextView.text = String.format(cell.adapter.context.getString(R.string.speedSeconds), if (delayValue / 10.0 > 10) String.format("%d", delayValue / 10) else cell.adapter.tenthDecimalFormat.format(delayValue / 10.0))
                } else {
                    cell.seekBarTextView.text = String.format(cell.adapter.context.getString(R.string.brightnessPercentage), seekBar.progress)

                    val pluginOption = cell.pluginOption
                    if (pluginOption != null) {
                        // Maps progress, taken as 0 to 100, linearly onto the option's int range
                        // and clamps the result. For example, a range of 0 to 255 at progress 50
                        // gives 127.5, which is truncated to 127.
                        cell.pluginSetting?.intValue = Helpers.clamp((pluginOption.intMinValue + ((progress / 100F) * (pluginOption.intMaxValue - pluginOption.intMinValue)))
                            .toInt(),
                            pluginOption.intMinValue,
                            pluginOption.intMaxValue)
                        // The double range gets the same mapping, computed separately rather than
                        // derived from the int.
                        cell.pluginSetting?.doubleValue = Helpers.clamp(pluginOption.doubleMinValue + ((progress / 100F) * (pluginOption.doubleMaxValue - pluginOption.doubleMinValue)),
                            pluginOption.doubleMinValue,
                            pluginOption.doubleMaxValue)
                    }
                }
            }

            // The delegate is called after the transaction has committed, so it sees the saved
            // value. plugin!! throws if the cell has no plugin.
            if (cell.pluginSetting != null && cell.adapter.delegate != null) {
                cell.adapter.delegate!!.pluginSettingChanged(cell.pluginSetting, cell.plugin!!)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        cell.dynamicSpeedBarSlowIcon.visibility = View.INVISIBLE
        cell.seekBarTextView.visibility = View.VISIBLE
        // The label is filled at once, so it is correct before the first progress change arrives.
        if (cell.pluginOption!!.name == "transTime") {
            val speedValue = Helpers.getInterpolatedSpeed(seekBar.progress)
            // A format failure is swallowed, and the label keeps its previous text.
            try {
                cell.seekBarTextView.text = String.format(cell.adapter.context.getString(R.string.speedSeconds), if (speedValue / 10.0 > 10) String.format("%d", speedValue / 10) else cell.adapter.tenthDecimalFormat.format(speedValue / 10.0))
            } catch(ignored: UnknownFormatConversionException) {
            }
        } else if (cell.pluginOption!!.name == "delayTime") {
            val delayValue = Helpers.getInterpolatedValue(100-seekBar.progress, cell.pluginOption!!.intMinValue, cell.pluginOption!!.intMaxValue)
            cell.seekBarTextView.text = String.format(cell.adapter.context.getString(R.string.speedSeconds), if (delayValue / 10.0 > 10) String.format("%d", delayValue / 10) else cell.adapter.tenthDecimalFormat.format(delayValue / 10.0))
            // Delay and other options hide both speed icons while dragging. For transTime the fast
            // icon keeps its current state.
            cell.dynamicSpeedBarFastIcon.visibility = View.INVISIBLE
            cell.dynamicSpeedBarSlowIcon.visibility = View.INVISIBLE
        } else {
            cell.seekBarTextView.text = String.format(cell.adapter.context.getString(R.string.brightnessPercentage), seekBar.progress)
            cell.dynamicSpeedBarFastIcon.visibility = View.INVISIBLE
            cell.dynamicSpeedBarSlowIcon.visibility = View.INVISIBLE
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        cell.dynamicSpeedBarSlowIcon.visibility = View.VISIBLE
        cell.seekBarTextView.visibility = View.INVISIBLE
        // After release only transTime keeps the slow icon visible, and every other option ends
        // with both icons hidden.
        if (cell.pluginOption!!.name != "transTime") {
            cell.dynamicSpeedBarFastIcon.visibility = View.INVISIBLE
            cell.dynamicSpeedBarSlowIcon.visibility = View.INVISIBLE
        }

        // Reported once per release, separate from the per-step pluginSettingChanged calls.
        if (cell.pluginSetting != null && cell.adapter.delegate != null) {
            cell.adapter.delegate?.pluginSettingSliderChangeEnded(cell.pluginSetting)
        }
    }
}
