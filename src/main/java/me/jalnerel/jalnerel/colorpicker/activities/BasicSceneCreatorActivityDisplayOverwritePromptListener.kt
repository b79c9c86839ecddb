/*
 * Handles confirmation of an overwrite prompt. It saves the basic animation under the entered
 * name, then finishes the activity with RESULT_OK. The work runs in the activity's main-thread
 * coroutine scope, so onDestroy cancels it if the activity goes away first.
 */
package me.jalnerel.jalnerel.colorpicker.activities

import android.app.Activity
import android.content.DialogInterface
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.colorpicker.R
import me.jalnerel.jalnerel.customui.MainViewTabPager

internal class BasicSceneCreatorActivityDisplayOverwritePromptListener(
    private val activity: BasicSceneCreatorActivity,
    private val text: String,
) : DialogInterface.OnClickListener {

    /**
     * The pager is looked up when the click happens, so the CCT flag reflects the tab shown at
     * that moment.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        activity.launch {
            val pager: MainViewTabPager = activity.findViewById(R.id.pager)
            // The second tab, or a CCT-only device, saves the animation as CCT
            val isCct = pager.currentItem == BasicSceneCreatorActivity.WHITES_FRAG_INDEX || activity.isCCTDevice()

            activity.colorPickerViewModel.saveBasicAnimation(text, isCct)
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}
