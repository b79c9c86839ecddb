/*
 * Checks a name typed into the save dialog and saves under it. The trimmed name is checked against
 * animations, basic animations and palettes. An empty name shows a toast. A basic-animation clash
 * hands over to the activity's overwrite prompt. Any other clash shows an error. Otherwise either
 * the palette or the basic animation is saved in the activity's coroutine scope, and the activity
 * finishes with RESULT_OK.
 */
package me.jalnerel.jalnerel.colorpicker.activities

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import io.realm.Realm
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.MainViewTabPager
import me.jalnerel.jalnerel.customui.PaletteView
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO
import me.jalnerel.jalnerel.models.dao.PaletteDAO

class BasicSceneCreatorActivityShowSaveDialogListener(
    private val activity: BasicSceneCreatorActivity,
    private val saveDialog: TextInputDialog,
) : TextInputDialog.OnCompletionListener {

    /**
     * Returns false only when the name belongs to another animation or palette. Every other path
     * returns true, including the empty-name toast.
     */
    override fun onComplete(text: String): Boolean {
        var existsAnimationName: Boolean
        var existsBasicAnimationName: Boolean
        var existsPaletteName: Boolean
        Realm.getDefaultInstance().use {
            val uuid = activity.colorPickerViewModel.accessory.value?.uuid
            // Animation names are checked per accessory, so without a loaded accessory this check
            // is skipped and counts as no clash.
            existsAnimationName = if (uuid != null) !AnimationDAO.nameIsUnique(uuid, text.trim()) else false
            existsBasicAnimationName = !BasicAnimationDAO.isNameUnique(text.trim())
            existsPaletteName = !PaletteDAO.nameIsUnique(text.trim())
        }

        if (text.trim().isEmpty()) {
            Toast.makeText(
                activity,
                R.string.nameCannotBeEmpty,
                Toast.LENGTH_SHORT
            )
                .show()
        } else if (existsBasicAnimationName) // Display a prompt for overwriting an existing Basic Animation
        {
            saveDialog.dismiss()
            activity.displayOverwritePrompt(text)
        } else if (existsAnimationName || existsPaletteName || !BasicAnimationDAO.isNameUnique(text.trim())) {
            Toast.makeText(
                activity,
                R.string.anotherObjectByThatNameExists,
                Toast.LENGTH_SHORT
            )
                .show()
            return false
        } else // Save the palette or the Basic Animation
        {
            // isCreatingPalette decides between the two saves. The palette result also carries the
            // saved name under PALETTE_NAME.
            if (activity.isCreatingPalette) {
                activity.launch {
                    activity.colorPickerViewModel.savePalette(
                        activity.findViewById<PaletteView>(me.jalnerel.jalnerel.colorpicker.R.id.paletteView).coloursArray,
                        text
                    )
                    // The dialog is dismissed only after savePalette has returned, so it stays
                    // open while the save runs.
                    saveDialog.dismiss()

                    val intent = Intent()
                        .putExtra("PALETTE_UUID_TAG", activity.colorPickerViewModel.palette.value?.uuid)
                        .putExtra("COLOR", activity.colorPickerViewModel.currentColor.value)
                        .putExtra(BasicSceneCreatorActivity.PALETTE_NAME, activity.colorPickerViewModel.palette.value?.name)

                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                }
            } else {
                activity.launch {
                    val pager: MainViewTabPager = activity.findViewById(me.jalnerel.jalnerel.colorpicker.R.id.pager)
                    // The second tab, or a CCT-only device, saves the animation as CCT
                    val isCct = pager.currentItem == BasicSceneCreatorActivity.WHITES_FRAG_INDEX || activity.isCCTDevice()

                    activity.colorPickerViewModel.saveBasicAnimation(text, isCct)
                    saveDialog.dismiss()

                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
            }
        }

        return true
    }

    override fun onCancel() {
    }
}
