/*
 * Handles a rename dialog's text for one animation by rejecting names already used on the current
 * device and starting an asynchronous rename through AnimationDAO. On success it updates the
 * stored active-scene value, syncs, and republishes the selection. The view model's
 * isRenamingScene flag stays raised until either callback clears it.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.dashboard.DashboardLPControlViewActivity
import me.jalnerel.jalnerel.copy
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.CharacteristicDAO
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2

class AnimationRenameListener(
    private val model: AnimationSelectorViewModel,
    private val animation: Animation,
    private val context: DashboardLPControlViewActivity
) : TextInputDialog.OnCompletionListener {
    override fun onComplete(text: String): Boolean {
        // Strips leading and trailing characters up to the space code point, control characters
        // included; an unchanged name returns true at once.
        val trimmed = text.trim { it <= ' ' }
        if (trimmed == animation.name) {
            return true
        }

        // If currentAurora or its uuid is null, this test is not true, so the name-taken branch
        // runs.
        return if (model.currentAurora?.uuid?.let { AnimationDAO.nameIsUnique(it, trimmed) } == true) {
            // With no write controller nothing is renamed, but true is still returned after the
            // toast.
            if (context.writeController == null) {
                Helpers.sendDeviceNotReachableToast()
                return true
            } else {
                model.isRenamingScene = true
                // Captured before the rename so the success callback can match the active-scene
                // characteristic against the previous name.
                val oldName = animation.name
                AnimationDAO.renameAnimation(
                    animation, trimmed, model.currentAurora?.copy(),
                    context.writeController,
                    {
                        // Only when this characteristic's string equals the old name is it
                        // rewritten to the new one.
                        val activeScene = model.currentAurora?.getCharacteristic(
                            "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                            "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
                        )
                        if (activeScene?.stringValue == oldName) {
                            activeScene?.uuid?.let {
                                CharacteristicDAO.saveAsync(it, trimmed)
                            }
                        }
                        HomeSyncV2.getInstance(context).tryToAutoSync(true)
                        // Reloads the animation by its new name so observers see the renamed copy.
                        model.currentAnimation.value =
                            AnimationDisplay(AnimationDAO.getAnimationCopyFromName(
                                trimmed, model.currentAurora!!
                            ))
                        model.isRenamingScene = false
                    },
                    {
                        model.isRenamingScene = false
                    }
                )
                true
            }
        } else {
            Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
            false
        }
    }

    override fun onCancel() {}
}
