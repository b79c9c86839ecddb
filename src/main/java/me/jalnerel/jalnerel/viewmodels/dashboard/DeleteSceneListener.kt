/*
 * Deletes a scene both on the accessory and locally. A dialog click posts DELETING and asks the
 * bound service's write controller to delete the scene by its id. The first callback posts
 * DELETED, drops the stored scene by uuid and reloads the list; the second callback posts
 * DELETE_FAILED.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import android.content.Context
import android.content.DialogInterface

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO

class DeleteSceneListener(private val model: SimpleSceneSelectorViewModel, private val scene: SimpleScene, private val context: Context, private val accessory: Accessory) :
    DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        // delete scene from list of scenes
        if (scene.isValid) {
            model.snackbarUpdates.value = SimpleSceneSelectorViewModel.SnackBarEvent.DELETING
            // The context must be a ServiceBoundActivity, or this cast throws.
            val activity = context as ServiceBoundActivity
            activity.service.writeController.deleteSceneById(accessory, scene.sceneId!!, {
                model.viewModelScope.launch {
                    JalnerelLog.d("DashboardViewModel", "Dashboard: Scene Deleted")
                    withContext(Dispatchers.Main) {
                        model.snackbarUpdates.value = SimpleSceneSelectorViewModel.SnackBarEvent.DELETED
                        // The local record is removed only on this path, so when the accessory
                        // delete fails the scene stays listed.
                        SimpleSceneDAO.deleteSimpleScene(scene.uuid)
                        model.refreshSimpleSceneList()
                    }
                }
            }, {
                model.snackbarUpdates.value = SimpleSceneSelectorViewModel.SnackBarEvent.DELETE_FAILED
            })

        }
    }
}
