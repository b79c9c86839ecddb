/*
 * Shows an HSB color picker and routes each picked color through the ColorPickerViewModel, which
 * is scoped to the activity and shared with other pages. If bulbs are present, a pick is written
 * to them with accessoryWrite set to 0. Otherwise the color is stored in currentColor with
 * accessoryWrite set to 1, and updateColorWheel is set to true. The observer registered in
 * onAttach reacts to that flag by redrawing the wheel. Because onAttach assigns vm, it must run
 * before onResume or onHSBColor touch the view model.
 */
package me.jalnerel.jalnerel.colorpicker.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.colorpicker.ColorPickerListener
import me.jalnerel.jalnerel.colorpicker.HSBColorPicker
import me.jalnerel.jalnerel.colorpicker.R
import me.jalnerel.jalnerel.colorpicker.viewmodels.ColorPickerViewModel
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment

/**
 * A fragment allowing the user to pick a color.
 */
class ColorsFragment: ServiceBoundFragment(), ColorPickerListener {

    companion object {
        const val TAG = "ColorsFragment"
    }

    /**
     * Activity-scoped, so every fragment that asks ViewModelProvider for it with the same activity
     * gets this instance; reading it before onAttach throws.
     */
    lateinit var vm : ColorPickerViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_colors_pager, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The observer is bound to the fragment rather than its view, so it can fire while no view
        // exists; that is why it looks the picker up through view?.
        setUpViewModel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Routes the wheel's picks into onHSBColor below.
        view.findViewById<HSBColorPicker>(R.id.hsbColorPicker).setColorPickerListener(this)
    }

    override fun onResume() {
        super.onResume()
        //Make sure the views reflect the currently stored color.
        vm.currentColor.value?.let { color -> view?.findViewById<HSBColorPicker>(R.id.hsbColorPicker)?.setColor(color, true) }
    }

    private fun setUpViewModel() {
        vm = ViewModelProvider(requireActivity()).get(ColorPickerViewModel::class.java)

        // Redraws only when the flag is true and accessoryWrite is exactly 1, meaning the no-bulb
        // path of this page made the change; a value of 0 or 2 leaves the wheel alone.
        vm.updateColorWheel.observe(
            this,
            Observer {
                if (it) {
                    if (vm.accessoryWrite.value != null && vm.accessoryWrite.value == 1) {
                        vm.userUpdated = true
                        vm.currentColor.value?.let { color ->
                            view?.findViewById<HSBColorPicker>(R.id.hsbColorPicker)
                                ?.setColor(color, vm.updatePicker.value!!)
                        }
                        // Cleared after each redraw, so later redraws pass false unless something
                        // sets it again.
                        vm.updatePicker.value = false
                    }

                }
            }
        )
    }

    override fun onHSBColor(hue: Float, saturation: Float, brightness: Float) {
        var localHue = hue
        var localSaturation = saturation
        var localBrightness = brightness

        // A brightness of 0 is raised to 1
        if (localBrightness == 0F) localBrightness = 1F

        // A null or empty bulb list both fall through to the local path.
        if (vm.bulbs.value != null && vm.bulbs.value!!.isNotEmpty()) {
            vm.accessoryWrite.value = 0//Set to 0 so the observer doesn't pick this up and redraw the wheel
            vm.writeBulbs(activity as ServiceBoundActivity, localHue, localSaturation, localBrightness)
        }
        else {
            vm.accessoryWrite.value = 1
            // Example: hue 0, saturation 1 and brightness 1 give opaque red, 0xFFFF0000.
            vm.currentColor.value = Color.HSVToColor(floatArrayOf(localHue, localSaturation, localBrightness))
            // Triggers the observer in setUpViewModel, which redraws because accessoryWrite is now
            // 1.
            vm.updateColorWheel.value = true
        }
    }
}
