/*
 * Handles the id of the scene currently active on the device. On the activity's coroutine scope,
 * it records the id and checks the stored scenes for this accessory. If none has that id, it reads
 * the scene from the device, saves it and refreshes group scenes.
 */
package me.jalnerel.jalnerel.essentials.activities

import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO

internal class GetCurrentSceneCallback(
    private val activity: EssentialsControlActivity
): (String?) -> Unit {
    override fun invoke(currentSceneID: String?) {
        activity.launch {
            // Returns early on a null id; the id must parse as Int. After the null check it is
            // smart-cast for the lines below.
            if (currentSceneID == null) return@launch
            JalnerelLog.d("EssentialsControl", currentSceneID)
            activity.simpleSceneVM.allScenesOnDevice.add(currentSceneID.toInt())

            val scene =
                SimpleSceneDAO.getAllSimpleScenesCopy(activity.vm.accessory.uuid.toString()).filter {
                    it.sceneId == currentSceneID.toInt()
                }
            // A stored match ends the work here; only a miss triggers a device read.
            if (scene.isEmpty()) {
                activity.readController.readSceneById(
                    activity.vm.accessory,
                    currentSceneID,
                    {
                        // Group scenes are refreshed only after a new scene is saved, inside the
                        // success callback.
                        SimpleSceneDAO.saveNewScene(it)
                        (activity.application as JalnerelApplication).updateExistingGroupScenes()
                    }
                )
            }

        }
    }
}
