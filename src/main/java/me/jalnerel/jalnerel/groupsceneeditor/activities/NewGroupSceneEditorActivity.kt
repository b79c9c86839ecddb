/*
 * Drives the screen that creates or edits a group scene. It loads an action set by UUID from the
 * launching intent into a view model and lists rooms in a RecyclerView. The name, the device
 * selection and each accessory's animation, color, brightness and on state are written back into
 * that view model. Tapping a device cell opens a selector activity, and its result returns through
 * onActivityResult into the view-model setters. Save and delete run as coroutines in the
 * activity's own MainScope, finish with a result, and are cancelled in onDestroy.
 */
package me.jalnerel.jalnerel.groupsceneeditor.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_new_group_scene_editor.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.dialogfragments.DeviceSelectDialogFragment
import me.jalnerel.jalnerel.groupsceneeditor.R
import me.jalnerel.jalnerel.groupsceneeditor.customui.GroupSceneDeviceCell
import me.jalnerel.jalnerel.groupsceneeditor.customui.GroupSceneRoomCell
import me.jalnerel.jalnerel.groupsceneeditor.viewmodels.NewGroupSceneEditorViewModel
import me.jalnerel.jalnerel.models.TemporaryActionSet
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.ActionSetDAO
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.utilities.DiscoverPreviewController

/**
 * Delegating CoroutineScope to MainScope makes every launch here start on the main dispatcher and
 * tie its lifetime to this activity.
 */
class NewGroupSceneEditorActivity : ServiceBoundActivity(), CoroutineScope by MainScope(),
    GroupSceneDeviceCell.GroupSceneDeviceListener {
    /**
     * Kept so the same indefinite snackbar shown when saving starts can be dismissed when saving
     * ends.
     */
    private var snackbar: Snackbar? = null

    /**
     * Assigned in setupVM; reading it before onCreate reaches that call throws.
     */
    private lateinit var vm: NewGroupSceneEditorViewModel

    companion object {
        private const val TAG = "GroupSceneEditor"
        /**
         * Matches the launch in temporaryActionSetSelected to the result handled in
         * onActivityResult.
         */
        private const val SELECT_ANIMATION_REQUEST_CODE = 123
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_group_scene_editor)
        // Must come before the adapter is attached, because getItemCount reads vm.rooms.
        setupVM()

        recyclerView.adapter = RoomAdapter()
    }

    override fun onDestroy() {
        // Cancels the scope so a pending save or delete coroutine does not call finish after the
        // activity is destroyed.
        cancel()
        super.onDestroy()
    }

    private fun setupVM() {
        vm = ViewModelProvider(this).get(NewGroupSceneEditorViewModel::class.java)

        // Passed unchanged to the view model, null included when the extra is absent.
        val actionSetUUID = intent.getStringExtra("ACTIONSET_UUID_TAG")
        vm.initActionSet(actionSetUUID)
        // The text is set before the watcher is added, so loading the name does not write it back
        // into the view model; the toolbar title keeps the loaded name for the uniqueness check in
        // saveClicked.
        labelEditText.setText(vm.actionSetName)
        toolbarTitle.text = vm.actionSetName
        labelEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every edit replaces the stored name with the field's full current text.
                vm.actionSetName = s.toString()
            }
        })

        // Any change to the accessory list redraws every room cell, not just the affected ones.
        vm.accessoryUuidsLiveData.observe(this, object : Observer<List<String>> {
            override fun onChanged(t: List<String>?) {
                recyclerView.adapter?.notifyDataSetChanged()
            }
        })
        vm.isSaving.observe(this, object : Observer<Boolean> {
            override fun onChanged(saving: Boolean) {
                if(saving) {
                    // Indefinite length keeps the message on screen until isSaving turns false.
                    snackbar = Snackbar.make(rootLayout, me.jalnerel.jalnerel.R.string.sceneSaving, Snackbar.LENGTH_INDEFINITE)
                    (snackbar?.view?.findViewById<View>(me.jalnerel.jalnerel.R.id.snackbar_text) as TextView).setTextColor(getResources().getColor(me.jalnerel.jalnerel.R.color.snackBarTextColor))
                    snackbar?.show()
                } else {
                    snackbar?.dismiss()
                }
            }
        })

        // Delete is hidden in create mode, and in edit mode also for the default action set.
        if (vm.isCreateMode) {
            toolbarSubText.setText(me.jalnerel.jalnerel.R.string.create_group)
            bDeleteGroupScene.visibility = View.GONE
        } else {
            toolbarSubText.setText(me.jalnerel.jalnerel.R.string.edit_group)
            if (vm.actionSet?.isDefaultActionSet() == true) {
                bDeleteGroupScene.visibility = View.GONE
            } else {
                bDeleteGroupScene.visibility = View.VISIBLE
            }
        }
    }

    fun nameEditClicked(view: View) {
        // The soft keyboard is requested only if the name field actually took focus.
        if (labelEditText.requestFocus()) {
            val inputMethodManager = (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result is applied whenever it carries data; resultCode is not checked.
        if (requestCode == SELECT_ANIMATION_REQUEST_CODE && data != null) {
            val accessoryUuid = data.getStringExtra("ACCESSORY_ID")
            val animationUuid = data.getStringExtra("ANIMATION_ID")
            // Missing extras fall back to brightness 100, on true and color 0.
            val brightness = data.getIntExtra("BRIGHTNESS", 100)
            val on = data.getBooleanExtra("IS_ON", true)
            val fill = data.getIntExtra("COLOR", 0)
            if (accessoryUuid != null) {
                if (animationUuid != null) {
                    // The UUID is tried as an animation, then as a basic animation, then as a
                    // simple scene; each lookup runs only if the earlier ones found nothing, and
                    // the first match wins. If none match, no animation is set, but brightness and
                    // on state are still applied.
                    val animationCopy =
                        AnimationDAO.getAnimationCopyFromUUID(animationUuid)
                    val basicAnimationCopy =
                        if (animationCopy == null) BasicAnimationDAO.getBasicAnimationCopyFromUUID(
                            animationUuid
                        ) else null
                    val simpleSceneCopy =
                        if (basicAnimationCopy == null && animationCopy == null) SimpleSceneDAO.getSimpleSceneCopyFromUUID(
                            animationUuid
                        ) else null
                    if (animationCopy != null) {
                        vm.setAnimationForScene(getWriteController(), animationCopy, accessoryUuid)
                    } else if (basicAnimationCopy != null) {
                        vm.setBasicAnimationForScene(getWriteController(), basicAnimationCopy, accessoryUuid)
                    } else if (simpleSceneCopy != null) {
                        vm.setSimpleSceneForScene(getWriteController(), simpleSceneCopy, accessoryUuid)
                    }
                } else {
                    // No animation ID means the user picked a plain color fill.
                    vm.setFillForScene(fill, accessoryUuid)
                }
                // Brightness and on state are applied in both branches.
                vm.setBrightnessScene(getWriteController(), brightness, accessoryUuid)
                vm.setOnForScene(getWriteController(), on, accessoryUuid)
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onBackPressed() {
        // A new scene exits directly; editing an existing one asks before discarding changes.
        if (vm.isCreateMode) {
            super.onBackPressed()
        } else {
            promptExit()
        }
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    fun saveClicked(view: View) {
        launch {
            // A name already in use is rejected unless it equals the name loaded into the toolbar.
            // For example, keeping an existing scene named Evening unchanged passes, even though
            // the name lookup finds that scene itself.
            if (!ActionSetDAO.nameIsUnique(vm.actionSetName) && vm.actionSetName != toolbarTitle.text) {
                Helpers.sendCustomToast(me.jalnerel.jalnerel.R.string.anotherObjectByThatNameExists)
                return@launch
            } else if (vm.actionSetName == "" || vm.actionSetName.isBlank()) {
                Helpers.sendCustomToast(me.jalnerel.jalnerel.R.string.nameCannotBeEmpty)
                return@launch
            }
            vm.saveGroupScene()

            withContext(Dispatchers.Main) {
                val resultIntent = Intent()
                // The saved name is returned so the caller can identify the scene.
                resultIntent.putExtra("newGroupSceneName", vm.actionSetName)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }
    }

    /**
     * Shows one cell per room; each cell gets the view model and this activity as its device
     * listener.
     */
    private inner class RoomAdapter : RecyclerView.Adapter<GroupSceneRoomCell>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupSceneRoomCell {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_group_scene_room, parent, false)
            return GroupSceneRoomCell(view, vm, this@NewGroupSceneEditorActivity)
        }

        override fun onBindViewHolder(holder: GroupSceneRoomCell, position: Int) {
            // The cell reads its room from the view model by position alone.
            holder.bind(position)
        }

        override fun getItemCount(): Int {
            return vm.rooms.size
        }
    }

    fun addDevicesClicked(view: View) {
        // The current selection is passed as the preselected list, and every known accessory as
        // the candidates.
        val accessoryUuids = vm.getSelectedAccessories().toList()
        val fullAccessoryUuids = DiscoverPreviewController.getAllAccessoryUUIDS()
        DeviceSelectDialogFragment.newInstance(
            accessoryUuids, object : DeviceSelectDialogFragment.DeviceSelectDialogFragmentListener {
                override fun devicesSelected(deviceUuids: List<String>) {
                    // The dialog's choice replaces the whole selection in the view model.
                    vm.setSelectedAccessories(deviceUuids)
                }
            }, true, fullAccessoryUuids
        ).show(supportFragmentManager, "GroupSceneEditor")
    }

    fun bDeleteGroupScene(view: View) {
        // Deletion happens only through the positive button; cancel just closes the dialog.
        AlertDialog.Builder(ContextThemeWrapper(this, me.jalnerel.jalnerel.R.style.AlertDialogTheme))
            .setTitle(me.jalnerel.jalnerel.R.string.confirm_deletion)
            .setMessage(me.jalnerel.jalnerel.R.string.delete_group_scene_message)
            .setPositiveButton(me.jalnerel.jalnerel.R.string.delete) { _, _ -> deleteGroupScene() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    private fun deleteGroupScene() {
        launch {
            vm.deleteScene()

            withContext(Dispatchers.Main) {
                // Deletion returns RESULT_OK with no data, unlike save, which includes the name.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun promptExit() {
        // Choosing discard ends the screen with RESULT_CANCELED; cancel keeps the user editing.
        AlertDialog.Builder(ContextThemeWrapper(this, me.jalnerel.jalnerel.R.style.AlertDialogTheme))
            .setTitle(me.jalnerel.jalnerel.R.string.discardChangesTitle)
            .setMessage(me.jalnerel.jalnerel.R.string.discardScheduleMessage)
            .setPositiveButton(me.jalnerel.jalnerel.R.string.discard) { _, _ ->
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    /**
     * Opens the selector preloaded with the tapped accessory's current values, so the result can
     * be handled by onActivityResult.
     */
    override fun temporaryActionSetSelected(temporaryActionSet: TemporaryActionSet) {
        val intent = Intent(this, AnimationSelectorWrapperActivity::class.java)
        // The string value of this characteristic's action, when present, is treated as an
        // animation name.
        val color = temporaryActionSet.getActionForCharacteristic("A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
        // A missing accessory UUID becomes an empty string for the lookup.
        val accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(temporaryActionSet.accessory?.uuid ?: "")
        // If the accessory is not found, the elvis return below leaves the method without starting
        // the selector.
        if (color?.stringValue != null && (accessory == null || !accessory.isEssentials)) {
            intent.putExtra(
                "ANIMATION_ID", AnimationDAO.getAnimationCopyFromName(
                    color.stringValue!!.replace("*", ""),
                    accessory ?: return
                )?.uuid
            )
        } else {
            // Without an animation name, the current hue, saturation and brightness become a
            // color, but only when all three are set.
            val hue = temporaryActionSet.hueAction?.longValue
            val saturation = temporaryActionSet.saturationAction?.longValue
            val brightness = temporaryActionSet.brightnessAction?.longValue
            if (hue != null && saturation != null && brightness != null) {
                // Saturation and brightness are scaled from 0..100 to 0..1; for example, hue 120,
                // saturation 50 and brightness 100 give HSV 120, 0.5, 1.0.
                intent.putExtra("COLOR", Color.HSVToColor(floatArrayOf(hue.toFloat(), saturation/100f, brightness/100f)))
            }
        }
        // onActivityResult ignores results that lack this ID.
        intent.putExtra("ACCESSORY_ID", temporaryActionSet.accessory?.uuid)
        intent.putExtra("IS_ON", temporaryActionSet.onAction?.booleanValue)
        // Converted to Int so that getIntExtra can read it back.
        intent.putExtra("BRIGHTNESS", temporaryActionSet.brightnessAction?.longValue?.toInt())
        startActivityForResult(intent, SELECT_ANIMATION_REQUEST_CODE)
    }
}
