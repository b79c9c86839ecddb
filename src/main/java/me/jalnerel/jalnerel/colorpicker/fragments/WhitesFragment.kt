/*
 * Shows a color-temperature picker that shares the activity's ColorPickerViewModel with the color
 * page. It tags its own writes with accessoryWrite 2. Picks are sent to bulbs when any exist,
 * otherwise stored and echoed back to the wheel through updateColorWheel. Temperature picks are
 * shown in kelvin and stored. Brightness moves are mirrored into brightnessLiveData as a
 * percentage and written to the accessory only when the user moved the slider. The picker is
 * enabled only while currentPage is 1, and this is re-checked on every page change. Observers are
 * bound to viewLifecycleOwner, so they are dropped when the view is destroyed and added again by
 * the next onViewCreated.
 */
package me.jalnerel.jalnerel.colorpicker.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.colorpicker.CCTColorPicker
import me.jalnerel.jalnerel.colorpicker.ColorPickerListener
import me.jalnerel.jalnerel.colorpicker.R
import me.jalnerel.jalnerel.colorpicker.models.Temperature
import me.jalnerel.jalnerel.colorpicker.viewmodels.ColorPickerViewModel
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.tempToHSV

class WhitesFragment: ServiceBoundFragment(), ColorPickerListener {

    /**
     * Assigned in setUpViewModel, which runs from onViewCreated; it is not ready before a view
     * exists.
     */
    private lateinit var colorPickerViewModel: ColorPickerViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_whites_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come before the run block, which reads the view model; it also pushes the picker's
        // starting brightness.
        setUpViewModel()

        view.findViewById<CCTColorPicker>(R.id.cctColorPicker).run {
            // Enabled only when the page index is exactly 1; a null page counts as disabled.
            setViewEnabled(colorPickerViewModel.currentPage.value != null && colorPickerViewModel.currentPage.value == 1)
            setCircadianSetting(colorPickerViewModel.isSettingCircadianTemp)
            setColorPickerListener(this@WhitesFragment)
            // Passes null when no accessory is set.
            isElement(colorPickerViewModel.accessory.value?.isElements)
        }
    }

    override fun onResume() {
        super.onResume()
        //Make sure the views reflect the currently stored temperature.
        val tempToUse = colorPickerViewModel.minMaxMeanTemperature.value ?:
        colorPickerViewModel.getMinMaxPanelTemperature(null)
        view?.findViewById<CCTColorPicker>(R.id.cctColorPicker)?.setColorAndTemperature(
                Color.HSVToColor(tempToUse.mean.toInt().tempToHSV()), tempToUse, true)
        view?.findViewById<CCTColorPicker>(R.id.cctColorPicker)?.setViewEnabled(colorPickerViewModel.currentPage.value?.let { it == 1 } ?: false)
        // Runs after the color, temperature and enabled state are set, so the simulated touch
        // works on the restored state.
        view?.findViewById<CCTColorPicker>(R.id.cctColorPicker)?.simulateTouchOnWheelForInit()
    }

    private fun setUpViewModel() {
        colorPickerViewModel = ViewModelProvider(requireActivity()).get(ColorPickerViewModel::class.java)

        colorPickerViewModel.updateColorWheel.observe(
                viewLifecycleOwner,
                Observer {
                    if (it) {
                        // Acts only when accessoryWrite is 2, which is set by this page's local
                        // path or by onTempValue; writes tagged 0 or 1 are ignored.
                        if(colorPickerViewModel.accessoryWrite.value == 2) {
                            colorPickerViewModel.userUpdated = true
                            // currentColor may be null here; it is passed through as is.
                            view?.findViewById<CCTColorPicker>(R.id.cctColorPicker)?.let { picker ->
                                picker.setColorAndTemperature(
                                    colorPickerViewModel.currentColor.value,
                                    colorPickerViewModel.minMaxMeanTemperature.value
                                            ?: colorPickerViewModel.getMinMaxPanelTemperature(
                                                null
                                            ), colorPickerViewModel.updatePicker.value!!
                                )
                            }
                            // Cleared after each redraw, so later redraws pass false unless
                            // something sets it again.
                            colorPickerViewModel.updatePicker.value = false
                        }
                    }
                }
        )

        // Every page switch re-evaluates the enabled state. When the picker becomes enabled, it is
        // loaded with the shared color and temperature, so changes made on the other page show
        // here.
        colorPickerViewModel.currentPage.observe(viewLifecycleOwner, Observer {
            view?.findViewById<CCTColorPicker>(R.id.cctColorPicker)?.setViewEnabled(colorPickerViewModel.currentPage.value != null && colorPickerViewModel.currentPage.value == 1)
            if (view?.findViewById<CCTColorPicker>(R.id.cctColorPicker)?.getViewEnabled() == true) {
                view?.findViewById<CCTColorPicker>(R.id.cctColorPicker)?.let { picker ->
                    picker.setColorAndTemperature(
                        colorPickerViewModel.currentColor.value,
                        colorPickerViewModel.minMaxMeanTemperature.value
                                ?: colorPickerViewModel.getMinMaxPanelTemperature(
                                    null
                                ), colorPickerViewModel.updatePicker.value!!
                    )
                }
            }
        })

        // fromUser is false, so this only seeds brightnessLiveData and writes nothing to the
        // accessory.
        onBrightnessChanged(view?.findViewById<CCTColorPicker>(R.id.cctColorPicker)!!.brightness, false)
    }

    /**
     * Follows the same bulb-or-local routing as the color page, but tags local writes with 2 so
     * only this fragment's observer redraws.
     */
    override fun onHSBColor(hue: Float, saturation: Float, brightness: Float) {
        var localBrightness = brightness

        // A brightness of 0 is raised to 1
        if (localBrightness == 0F) localBrightness = 1F

        if (colorPickerViewModel.bulbs.value != null && colorPickerViewModel.bulbs.value!!.isNotEmpty()) {
            colorPickerViewModel.accessoryWrite.value = 0
            colorPickerViewModel.writeBulbs(activity as ServiceBoundActivity, hue, saturation, localBrightness)
        }
        else {
            colorPickerViewModel.accessoryWrite.value = 2
            colorPickerViewModel.currentColor.value = Color.HSVToColor(floatArrayOf(hue, saturation, localBrightness))
            colorPickerViewModel.updateColorWheel.value = true
        }

        // The tint always uses full brightness, so it tracks hue and saturation alone; a pick at
        // brightness 0.3 still tints at 1.
        view?.findViewById<ImageView>(R.id.ivInnerCCT)?.setColorFilter(Color.HSVToColor(floatArrayOf(hue, saturation, 1f)))
    }

    override fun onTempValue(minMaxMeanTemperature: Temperature) {
        // The mean is truncated, so 4000.9 is shown as "4000 K".
        val tempString = "${minMaxMeanTemperature.mean.toInt()} K"
        view?.findViewById<TextView>(R.id.colorDisplayValue)?.text = tempString
        colorPickerViewModel.minMaxMeanTemperature.value = minMaxMeanTemperature
        // Marks this page as the writer, so a following updateColorWheel of true is handled by
        // this fragment's observer.
        colorPickerViewModel.accessoryWrite.value = 2
    }

    override fun onBrightnessChanged(brightness: Float, fromUser: Boolean) {
        // The picker's brightness is scaled by 100, so 0.45 becomes 45.0.
        val brightPercentage = (100 * brightness)
        colorPickerViewModel.brightnessLiveData.value = brightPercentage

        // Only re-write the brightness if the user actually moved the brightness slider.
        if (fromUser) {
            // With no accessory set, nothing is written, but brightnessLiveData has already been
            // updated above.
            colorPickerViewModel.accessory.value?.let {
              //Take the percentage and actually set the brightness
                colorPickerViewModel.setBrightness(activity as ServiceBoundActivity, it, brightPercentage)
            }
        }
    }
}
