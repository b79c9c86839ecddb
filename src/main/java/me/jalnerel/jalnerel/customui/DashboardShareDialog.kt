package me.jalnerel.jalnerel.customui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.activities.SettingsActivity
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.activities.discover.UploadAnimationActivity
import me.jalnerel.jalnerel.adapters.DeviceSelectAdapter
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.homekitclient.networking.WriteCommands
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.HomeDAO

// A dialog for uploading an animation or scene to the cloud, or sharing
// an animation to other devices in the current home, depending on the
// user's login status
class DashboardShareDialog(
    val activityContext: Context,
    private val animation: Animation?,
    private val scene: SimpleScene?,
    private val currentAccessory: Accessory,
    private val selectMode: Int,
):  DialogFragment() {

    // The framework re-creates the dialog (a rotation, a restored process) through this, with
    // neutral values; such a copy closes in onCreate.
    constructor() : this(JalnerelApplication.getContext().get()!!, null, null, Accessory(), AURORA_SELECT)

    private lateinit var deviceSelectAdapter: DeviceSelectAdapter

    private var hasSavedAtLeastOnce: Boolean = false
    private var messagingListener: ServiceBoundFragment.MessagingListener? = null
    private var selectedAuroras: MutableList<Accessory> = mutableListOf()

    /**
     * Re-queried on every access. Games and interactive animations list only interactive devices,
     * other animations list light panels, and scenes list essentials. The accessory the share
     * starts from is always excluded.
     */
    private val shareableAuroraList: RealmResults<Accessory>
        get() = if (animation != null) {
            val animationSet = if (animation.hasFeature(Effect.EffectFeature.GAME) || animation.hasFeature(Effect.EffectFeature.INTERACTIVE)) {
                // if the animation provided is a game or interactive,
                // return only interactive devices.
                HomeDAO.interactiveDevicesForCurrentHomeRealmResult()
            } else {
                HomeDAO.lightPanelsForCurrentHomeRealmResult()
            }
            animationSet.where().not().equalTo("uuid", currentAccessory.uuid).findAll()
        }
        else HomeDAO.essentialsForCurrentHomeRealmResult().where().not().equalTo("uuid", currentAccessory.uuid).findAll()

    init {
        // The listener is set only when the hosting context implements MessagingListener;
        // otherwise it stays null.
        if (activityContext is ServiceBoundFragment.MessagingListener) messagingListener = activityContext
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the framework, the dialog has lost its animation or scene, its accessory
        // and its context, so it closes at once.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog is built on activityContext with DialogTheme, not on the fragment's context.
        return Dialog(activityContext, R.style.DialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_share, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // AURORA_SELECT opens straight into the device picker. Any other mode first shows the
        // action picker.
        if (selectMode == AURORA_SELECT) {
            showAuroraSelectView()
        } else {
            dialog?.setTitle(R.string.share_dialog_action_select_title)
            val actionPickerLinearLayout = requireView().findViewById<LinearLayout>(R.id.actionPickerLinearLayout)
            actionPickerLinearLayout.visibility = View.VISIBLE
            val auroraPickerLinearLayout = requireView().findViewById<RelativeLayout>(R.id.auroraPickerLinearLayout)
            auroraPickerLinearLayout.visibility = View.GONE
        }

        val shareToAuroraButton = requireView().findViewById<TextView>(R.id.shareToAuroraButton)
        val shareToJalnerelButton = requireView().findViewById<TextView>(R.id.shareToJalnerelButton)
        val auroraPickerShareButton = requireView().findViewById<Button>(R.id.auroraPickerShareButton)

        shareToAuroraButton.setOnClickListener { shareToAuroraButtonPressed() }
        shareToJalnerelButton.setOnClickListener { uploadToJalnerelButtonPressed() }
        auroraPickerShareButton.setOnClickListener { shareToAuroraDoneButtonPressed() }

        val auroraPickerRecyclerView = requireView().findViewById<RecyclerView>(R.id.auroraPickerRecyclerView)
        auroraPickerRecyclerView.layoutManager = LinearLayoutManager(requireContext())

        val isAuroraInteractive = animation?.let {
            (it.hasFeature(Effect.EffectFeature.GAME) || it.hasFeature(Effect.EffectFeature.INTERACTIVE))
        } ?: false

        // Instantiate device select adapter
        val hexLatestSupportedFirmwareVersion = if (Animation.latestAnimationSupportedOnDevices() == "2.0") {
            "3.0.0"
        } else {
            "2.2.0"
        }

        val filterUnsupported = Animation.latestAnimationSupportedOnDevices() == "2.0"

        deviceSelectAdapter = DeviceSelectAdapter(
            1,
            hexLatestSupportedFirmwareVersion,
            "1.0.0",
            isAuroraInteractive,
            requireContext()).apply {
            setDeviceList(shareableAuroraList)
        }

        auroraPickerRecyclerView.adapter = deviceSelectAdapter
        deviceSelectAdapter.notifyDataSetChanged()

        // With no valid device to share to, the dialog closes as soon as it is built.
        if (deviceSelectAdapter.getmNoOfValidDevices() < 1) {
            Toast.makeText(requireContext(), R.string.noReachableDeviceAvailable, Toast.LENGTH_SHORT).show()
            dismiss()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Needs the width and height array that newInstance stores in arguments. A dialog created
        // any other way fails here. Index 0 is width and index 1 is height.
        dialog?.window?.setLayout(arguments?.getIntArray(DIMENSIONS_BUNDLE_TAG)!![0],
            arguments?.getIntArray(DIMENSIONS_BUNDLE_TAG)!![1])
    }

    // Display a view for selecting an Aurora device
    private fun showAuroraSelectView() {
        dialog?.setTitle(R.string.share_dialog_aurora_select_title)
        val actionPlayLinearLayout = requireView().findViewById<LinearLayout>(R.id.actionPickerLinearLayout)
        if (actionPlayLinearLayout != null) {
            actionPlayLinearLayout.visibility = View.GONE
        }
        val auroraPickerLinearLayout = requireView().findViewById<RelativeLayout>(R.id.auroraPickerLinearLayout)
        if (auroraPickerLinearLayout != null) {
            auroraPickerLinearLayout.visibility = View.VISIBLE
        }
    }

    // Display the view for selecting an Aurora device when "share to Aurora"
    // button is pressed
    private fun shareToAuroraButtonPressed() {
        // Sharing to devices applies only to animations; a scene, or an animation rejected for
        // upload, just closes the dialog.
        if (animation != null && checkAnimationValidForUpload()) showAuroraSelectView() else dismiss()
    }

    // Clear the aurora select view after the share button is pressed
    private fun shareToAuroraDoneButtonPressed() {
        if (deviceSelectAdapter.hasSelectedDevices()) {
            selectedAuroras = deviceSelectAdapter.getSelectedDevices()
            doAuroraWrite()
        } else Toast.makeText(requireContext(), R.string.noValidDeviceSelected, Toast.LENGTH_SHORT).show()
        // The dialog is dismissed right after the first write starts. Later steps in the chain
        // therefore use activityContext rather than the fragment's own context.
        dismiss()
    }

    // Check if the current user has a username, is logged in, and if the animation has
    // already been uploaded.
    fun uploadToJalnerelButtonPressed() {
        // We need to dismiss the animation before we can upload, to avoid display error on
        // the UploadAnimationActivity
        if (dialog != null && dialog!!.isShowing) dismiss()
        val currentUser = User.currentUser
        // -1 means no error. NO_USERNAME covers both a null and an empty display name.
        var errorCode = -1
        if (currentUser?.userProfile == null) {
            // User is not logged in, show error
            errorCode = NO_USER
        } else {
            if (currentUser.userProfile?.getDisplayName() == null || currentUser.userProfile?.getDisplayName()!!.isEmpty()) {
                // No username on user profile, show error
                errorCode = NO_USERNAME
            }
        }
        // Checks run in a fixed order: login and username first, then already-uploaded, then
        // animation validity, then scene. The already-uploaded check looks up scene uuids in the
        // same uploadedAnimations list as animation uuids.
        if (errorCode != -1) {
            showErrorAlert(errorCode)
        } else if (animation != null && currentUser?.userProfile != null && currentUser.userProfile!!.getUploadedAnimations().contains(animation.uuid)) {
            // Animation already uploaded notice
            Toast.makeText(activityContext, R.string.animationAlreadyUploaded, Toast.LENGTH_SHORT).show()
            try {
                // The dismiss call below can throw an ISE
                dismiss()
            } catch (e: IllegalStateException) {
            }
        } else if (scene != null && currentUser?.userProfile != null && currentUser.userProfile!!.getUploadedAnimations().contains(scene.uuid)) {
            // Scene already uploaded notice
            Toast.makeText(activityContext, R.string.animationAlreadyUploaded, Toast.LENGTH_SHORT).show()
            try {
                // The dismiss call below can throw an ISE
                dismiss()
            } catch (e: IllegalStateException) {
            }
        } else if (animation != null && checkAnimationValidForUpload()) {
            // Invoke UploadAnimationActivity to upload the animation to cloud
            val intent = Intent(activityContext, UploadAnimationActivity::class.java).apply {
                putExtra("ANIMATION_UUID_TAG", animation.uuid)
            }
            (activityContext as Activity).startActivityForResult(intent, MainActivity.SCENE_UPLOAD_REDIRECT_RESULT)
        } else if (scene != null) {
            // Invoke UploadAnimationActivity to upload the scene to cloud
            val intent = Intent(activityContext, UploadAnimationActivity::class.java).apply {
                putExtra("SIMPLE_SCENE_UUID_TAG", scene.uuid)
            }
            (activityContext as Activity).startActivityForResult(intent, MainActivity.SCENE_UPLOAD_REDIRECT_RESULT)
        }
    }

    // Prevent static animations or ones with overlays to be shared
    private fun checkAnimationValidForUpload(): Boolean {
        // Callers must check animation for null first.
        animation!!
        // Static, custom and overlay animations are rejected, with a toast explaining why.
        return if (animation.getAnimationType() == Constants.ANIMATION_TYPE.STATIC
            || animation.getAnimationType() == Constants.ANIMATION_TYPE.CUSTOM
            || animation.hasOverlay) {
            Toast.makeText(activityContext, R.string.staticEffectsCannotBeUploaded, Toast.LENGTH_SHORT).show()
            false
        } else true
    }

    // Write animation to Aurora that user selected
    private fun doAuroraWrite() {
        if (animation == null) return
        // An empty queue ends the chain. The "shared" toast appears only if at least one write
        // callback ran, so skipping every device produces no toast.
        if (selectedAuroras.isEmpty()) {
            // All selected devices have been handled
            if (hasSavedAtLeastOnce) Toast.makeText(activityContext, R.string.effect_shared, Toast.LENGTH_SHORT).show()
            return
        }
        // Each call takes one device off the front of selectedAuroras, so the list works as a
        // queue. Every branch below must either call doAuroraWrite again or end in a callback that
        // does, or the remaining devices are never written.
        val selectedAccessory = selectedAuroras.removeAt(0)
        Realm.getDefaultInstance().use { realm ->

            if (!selectedAccessory.hasRhythm() && animation.pluginType == "rhythm") {
                // rhythm animation can only be written to accessories with rhythm installed
                Helpers.sendRhythmNotConnectedForAurora(selectedAccessory)
                doAuroraWrite()
                return
            }

            val animationCountForAccessory = AnimationDAO.animationsForAccessory(selectedAccessory.uuid ?: "", realm).size
            // Fifty or more stored animations blocks the write to this device. The device is
            // dropped from the queue, and the chain resumes only when the alert's OK button is
            // pressed.
            if (animationCountForAccessory >= 50) {
                // There are too many animations saved to the Aurora, show error and
                // continue
                AlertDialog.Builder(activityContext).setMessage(R.string.tooManyAnimations).setPositiveButton(R.string.ok) { dialog, which ->
                    doAuroraWrite()
                }.show()
                return
            }

            val animationWithSameName = realm.where(Animation::class.java)
                .equalTo("accessoryUuid", selectedAccessory.uuid)
                .equalTo("name", animation.name)
                .count()

            // Name clashes are counted per target accessory. OK overwrites by saving, and that
            // save's callback continues the chain. Cancel skips this device and moves straight on.
            if (animationWithSameName > 0) {
                // If an animation with the same name exists on the current
                // animation's target, show an alert and give them the option
                // to overwrite.
                AlertDialog.Builder(activityContext).setMessage(
                    String.format(
                        activityContext.getString(R.string.auroraAnimationOverwrite),
                        selectedAccessory.name
                    )
                ).setPositiveButton(R.string.ok) { dialog, which ->
                    Toast.makeText(activityContext, activityContext.getString(R.string.sending_to_aurora, selectedAccessory.name), Toast.LENGTH_SHORT).show()
                    saveAnimation(selectedAccessory, animation)
                }.setNegativeButton(R.string.cancel) { dialog, which ->
                    doAuroraWrite()
                }.show()
            } else {
                Toast.makeText(activityContext, activityContext.getString(R.string.sending_to_aurora, selectedAccessory.name), Toast.LENGTH_SHORT).show()
                saveAnimation(selectedAccessory, animation)
            }
        }
    }

    // Show error dialog messages according to code specification
    private fun showErrorAlert(alertCode: Int) {
        when (alertCode) {
            NO_USER -> {
                Toast.makeText(activityContext, R.string.youMustBeLoggedIn, Toast.LENGTH_SHORT).show()
            }
            NO_USERNAME -> AlertDialog.Builder(activityContext).setTitle(R.string.usernameRequired)
                .setMessage(R.string.usernameRequiredToUpload)
                .setPositiveButton(R.string.goToSettings) { dialog, which ->
                    dialog.dismiss()
                    activityContext.startActivity(Intent(activityContext.getApplicationContext(), SettingsActivity::class.java))
                }.show()
        }
    }

    // Let the WriteCommand know that the animation is ready to be written
    private fun saveAnimation(auroraAccessory: Accessory, animation: Animation) {
        // Requires the hosting context to be a ServiceBoundActivity; any other context fails this
        // cast.
        val writeController = (activityContext as ServiceBoundActivity).writeController
        val palette = animation.palette
        // Only Elements targets with a palette go through the CCT check. Other devices, and
        // animations with no palette, are written directly.
        if (!auroraAccessory.isElements) {
            // If not Elements, do not check for CCT colorMode
            writeAnimation(writeController, auroraAccessory, animation)
        } else {
            if (palette == null) writeAnimation(writeController, auroraAccessory, animation)
            else checkForCctAndWriteAnimation(writeController, auroraAccessory, palette, animation)
        }
    }

    // Check the palette against the Elements target; if the check fails, show the
    // color mapping dialog before writing the animation.
    private fun checkForCctAndWriteAnimation(writeController: WriteCommands, auroraAccessory: Accessory, palette: Palette, animation: Animation) {
        // The write happens in the check's callback. When the palette is not CCT, it happens only
        // after the color mapping dialog's callback runs.
        writeController.checkIfCctPalette(auroraAccessory, palette) { isCct ->
            if (isCct) writeAnimation(writeController, auroraAccessory, animation)
            else Helpers.showElementsColorMappingDialog(activityContext) {
                writeAnimation(writeController, auroraAccessory, animation)
            }
        }
    }

    // Call the actual write method defined by the write controller. The callback marks
    // that a save happened and continues with the next selected device
    fun writeAnimation(writeController: WriteCommands, auroraAccessory: Accessory, animation: Animation) {
        writeController.writeSaveAnimation(auroraAccessory, animation) {
            // Set before recursing, so the final empty-queue call can report that something was
            // saved.
            hasSavedAtLeastOnce = true
            doAuroraWrite()
        }
    }

    companion object {
        private val DIMENSIONS_BUNDLE_TAG = "DIMENSIONS_BUNDLE_TAG"

        const val AURORA_SELECT = 0
        const val ACTION_SELECT = 1

        private val TAG = "DashboardShareDialog"

        private val NO_USER = 0
        private val NO_USERNAME = 1

        /**
         * Builds a dialog for an animation. The width and height stored here are applied to the
         * window in onResume.
         */
        fun newInstance(activityContext: Context, animation: Animation,
                        currentAccessory: Accessory, selectMode: Int,
                        width: Int, height: Int): DashboardShareDialog {

            val dashboardShareDialog = DashboardShareDialog(activityContext, animation, null, currentAccessory, selectMode)
            val bundle = Bundle()
            bundle.putIntArray(DIMENSIONS_BUNDLE_TAG, intArrayOf(width, height))
            dashboardShareDialog.arguments = bundle
            return dashboardShareDialog
        }

        /**
         * Builds a dialog for a scene. A scene can only be uploaded, because sharing to devices
         * needs an animation.
         */
        fun newInstance(activityContext: Context, scene: SimpleScene,
                        currentAccessory: Accessory, selectMode: Int,
                        width: Int, height: Int): DashboardShareDialog {

            val dashboardShareDialog = DashboardShareDialog(activityContext, null, scene, currentAccessory, selectMode)
            val bundle = Bundle()
            bundle.putIntArray(DIMENSIONS_BUNDLE_TAG, intArrayOf(width, height))
            dashboardShareDialog.arguments = bundle
            return dashboardShareDialog
        }
    }
}
