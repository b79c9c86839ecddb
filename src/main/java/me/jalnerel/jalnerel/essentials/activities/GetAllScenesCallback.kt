/*
 * Takes the scene ids reported by the device and passes them to matchDeviceScenes for this
 * accessory. It then launches one coroutine per id that records the id and, if no stored scene has
 * that id, reads the scene from the device and saves it. Device reads are gated by the shared
 * semaphore. Group scenes are refreshed once the coroutines have been launched.
 */
package me.jalnerel.jalnerel.essentials.activities

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO

internal class GetAllScenesCallback(
    private val activity: EssentialsControlActivity,
    private val lock: Semaphore
): (List<String>?) -> Unit {
    override fun invoke(allSceneIDs: List<String>?) {
        if (allSceneIDs != null) {
            SimpleSceneDAO.matchDeviceScenes(allSceneIDs, activity.vm.accessory.uuid)
        }

        // One snapshot is taken and shared by every coroutine. For example, with ids 3 and 7 and
        // only scene 3 stored, only scene 7 is read from the device.
        val allSimpleScenesCopy =
            SimpleSceneDAO.getAllSimpleScenesCopy(activity.vm.accessory.uuid.toString())
        // A null list launches nothing, and map is used only for its side effects.
        allSceneIDs?.map { id ->
            activity.launch {
                JalnerelLog.d("EssentialsControl", id)
                activity.simpleSceneVM.allScenesOnDevice.add(id.toInt())

                val sceneExists = allSimpleScenesCopy.any {
                    it.sceneId == id.toInt()
                }

                if (sceneExists) {
                    JalnerelLog.d("EssentialsControl", "Has scene: $id")
                } else {
                    // Missing scenes are read from the device one at a time; the lock is released in either callback
                    lock.acquire()

                    activity.readController.readSceneById(
                        activity.vm.accessory,
                        id,
                        {
                            SimpleSceneDAO.saveNewScene(it)
                            lock.release()
                        },
                        {
                            JalnerelLog.d("EssentialsControl", "Failed to read scene $id: $it")
                            lock.release()
                        }
                    )
                }

            }
        }

        (activity.application as JalnerelApplication).updateExistingGroupScenes()
    }
}
