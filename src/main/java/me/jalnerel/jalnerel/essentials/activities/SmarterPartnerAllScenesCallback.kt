/*
 * Handles the list of scene ids read from a device. It first matches the ids against the stored
 * scenes, then launches one coroutine per id that records the id on the scene view model. Each id
 * not already stored is read from the device and saved. The shared semaphore gates these reads,
 * and both the success and the failure callbacks release it, so a failed read gives its permit
 * back. Group scenes are refreshed once all coroutines have been launched.
 */
package me.jalnerel.jalnerel.essentials.activities

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO

internal class SmarterPartnerAllScenesCallback(private val activity: SmarterPartnerControlActivity, private val lock: Semaphore) : (List<String>?) -> Unit {

    override fun invoke(allScenes: List<String>?) {
        if (allScenes != null) {
            SimpleSceneDAO.matchDeviceScenes(allScenes, activity.vm.accessory.uuid)
        }
        val copySimpleScenes = SimpleSceneDAO.getAllSimpleScenesCopy(activity.vm.accessory.uuid.toString())

        // A null list skips both matching and reading. sceneId.toInt() throws if an id is not
        // numeric.
        allScenes?.map { sceneId ->
            activity.launch {
                JalnerelLog.d("SMEssentialsControl", sceneId)
                activity.mSmSceneVM.allScenesOnDevice.add(sceneId.toInt())
                val found = copySimpleScenes.any { it.sceneId == sceneId.toInt() }

                if (!found) {
                    // The lock is released by the read callbacks
                    lock.acquire()
                    activity.readController.readSceneById(
                        activity.vm.accessory, sceneId,
                        {
                            SimpleSceneDAO.saveNewScene(it)
                            lock.release()
                        },
                        {
                            JalnerelLog.d("SMEssentialsControl", "Failed to read scene $sceneId: $it")
                            lock.release()
                        }
                    )
                } else {
                    JalnerelLog.d("SMEssentialsControl", "Has scene: $sceneId")
                }
            }
        }
        (activity.application as JalnerelApplication).updateExistingGroupScenes()
    }
}
