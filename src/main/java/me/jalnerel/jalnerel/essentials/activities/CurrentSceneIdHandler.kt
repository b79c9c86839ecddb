/*
 * Handles one scene id reported by the device. Inside the activity's main-thread coroutine scope,
 * it records the id in the scene view model. If no stored scene for this accessory has that id, it
 * reads the scene from the device, saves it locally and refreshes the group scenes.
 */
package me.jalnerel.jalnerel.essentials.activities

import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO

class CurrentSceneIdHandler(private val activity: SmarterPartnerControlActivity) : (String) -> Unit {
    override fun invoke(id: String) {
        activity.launch {
            JalnerelLog.d(
                "SMEssentialsControl",
                id
            )
            // The id must be a decimal integer string, for example 7; toInt throws on anything
            // else.
            activity.mSmSceneVM.allScenesOnDevice.add(id.toInt())
            val retval = SimpleSceneDAO.getAllSimpleScenesCopy(activity.vm.accessory.uuid.toString())
                .filter { scene: SimpleScene ->
                    scene.sceneId == id.toInt()
                }
            // Unknown scene: fetch it from the device and store it locally
            if (retval.isEmpty()) {
                activity.readController.readSceneById(
                    activity.vm.accessory,
                    id
                ) { scene ->
                    SimpleSceneDAO.saveNewScene(scene)
                    (activity.application as JalnerelApplication).updateExistingGroupScenes()
                }
            }
        }
    }
}
