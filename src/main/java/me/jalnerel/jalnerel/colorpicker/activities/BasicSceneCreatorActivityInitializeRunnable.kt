/*
 * Starts or advances the activity's tutorial. A bundle holding ACCESSORY_UUID_TAG selects the
 * one-colour-fill tutorial, and any other bundle selects the palette creator. The next tutorial
 * step is then shown.
 */
package me.jalnerel.jalnerel.colorpicker.activities

import android.os.Bundle

internal class BasicSceneCreatorActivityInitializeRunnable(
    private val bundle: Bundle,
    private val activity: BasicSceneCreatorActivity,
) : Runnable {

    override fun run() {
        if (bundle.containsKey("ACCESSORY_UUID_TAG")) {
            activity.colorPickerViewModel.isDisplayingTutorialType.value = BasicSceneCreatorActivity.ONE_COLOR_FILL
        } else {
            activity.colorPickerViewModel.isDisplayingTutorialType.value = BasicSceneCreatorActivity.PALETTE_CREATOR
        }

        activity.stepThroughPaletteCreatorTutorial()
    }
}
