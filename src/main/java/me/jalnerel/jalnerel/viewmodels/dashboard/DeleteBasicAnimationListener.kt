/*
 * Confirms deletion of a basic animation from a dialog button. It posts a DELETING event, then
 * removes the stored animation by uuid in the view model's coroutine scope on the main dispatcher.
 * It then posts DELETED and reloads the list.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import android.content.DialogInterface

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO

class DeleteBasicAnimationListener(private val model: SimpleSceneSelectorViewModel, private val scene: BasicAnimation) :
    DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        // delete scene from list of scenes
        if (scene.isValid) {
            // Runs only for a valid animation; for an invalid one the click does nothing and posts
            // no event.
            model.snackbarUpdates.value = SimpleSceneSelectorViewModel.SnackBarEvent.DELETING

            model.viewModelScope.launch {
                JalnerelLog.d("DashboardViewModel", "Dashboard: Basic Animation Deleted")
                withContext(Dispatchers.Main) {
                    BasicAnimationDAO.deleteBasicAnimation(scene.uuid!!)
                    model.snackbarUpdates.value =
                        SimpleSceneSelectorViewModel.SnackBarEvent.DELETED
                    // The list is reloaded after the delete so that it no longer holds the
                    // animation.
                    model.refreshSimpleSceneList()
                }
            }
        }
    }
}
