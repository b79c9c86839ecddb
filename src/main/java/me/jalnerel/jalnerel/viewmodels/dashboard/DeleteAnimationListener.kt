/*
 * Handles the confirm button of an animation delete dialog, branching on the type of the stored
 * Realm object. A full Animation with an accessory is removed through AnimationDAO, whose success
 * and failure callbacks report through snackbars on the hosting activity. A BasicAnimation is
 * deleted by uuid inside the view model's coroutine scope, and the list is then refreshed. Objects
 * that are no longer valid in Realm, and Animations without an accessory, are ignored.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import android.content.Context
import android.content.DialogInterface

import androidx.lifecycle.viewModelScope

import io.realm.RealmObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.dashboard.DashboardLPControlViewActivity
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2

internal class DeleteAnimationListener(
    private val viewModel: AnimationSelectorViewModel,
    private val animation: RealmObject,
    private val accessory: Accessory?,
    private val context: Context
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        JalnerelLog.d("DashboardViewModel", "Dashboard: Scene Deleted")
        // isValid is false once the Realm object has been deleted or its realm closed, and reading
        // its fields would then throw.
        if (animation.isValid) {
            if (animation is Animation && accessory != null) {
                // Clear the current animation if it is the one being deleted.
                if (viewModel.currentAnimation.value != null &&
                    animation.uuid == viewModel.currentAnimation.value?.uuid
                ) {
                    // Set current animation null if we deleted it.
                    viewModel.currentAnimation.value = null
                }

                // Delete the animation
                (context as DashboardLPControlViewActivity).showSceneDeletingSnackbar()

                // Uses the earlier cast, which smart-casts context to the activity that supplies
                // writeController; any other context throws ClassCastException before this call.
                AnimationDAO.deleteAnimation(
                    animation,
                    accessory,
                    context.writeController,
                    {
                        // The dialog is dismissed only on success; on failure it stays open while
                        // the error snackbar shows.
                        dialog.dismiss()

                        // Try to auto sync.
                        HomeSyncV2.getInstance(context).tryToAutoSync(true)

                        // Show deleted
                        context.showSceneDeleteResultSnackbar(
                            context.getString(R.string.sceneDeleted)
                        )
                    },
                    {
                        // Show error
                        context.showSceneDeleteResultSnackbar(
                            context.getString(R.string.sceneDeleteFailed)
                        )
                    }
                )
            } else if (animation is BasicAnimation) {
                // Work launched here is cancelled when the view model is cleared; the uuid must be
                // non-null or the call throws.
                viewModel.viewModelScope.launch {
                    // Delete the animation
                    BasicAnimationDAO.deleteBasicAnimation(animation.uuid!!)
                    // The snackbar and the refresh run on the main thread, whatever thread the DAO
                    // call finished on.
                    withContext(Dispatchers.Main) {
                        // Show deleted
                        (context as DashboardLPControlViewActivity).showSceneDeleteResultSnackbar(
                            context.getString(R.string.sceneDeleted)
                        )
                        viewModel.refreshAnimationList()
                    }
                }
            }
        }
    }
}
