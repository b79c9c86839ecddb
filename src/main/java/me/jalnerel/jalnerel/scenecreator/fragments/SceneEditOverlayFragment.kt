/*
 * Hosts the motion-picking overlay of the scene editor: a filtered list of plugins, three filter
 * toggle buttons, and a detail view of one plugin's options. The fragment shares
 * SceneEditViewModel with its activity. User actions come back through the adapter delegate
 * methods and are forwarded to the view model, and after each change the adapter is refilled from
 * viewModel.getSortedPluginList(). A change to the transTime setting can pass through a seizure
 * warning dialog before the display command is sent. Extra motions are fetched over the network,
 * picked in a bottom sheet and applied through the download listener callbacks, while a broadcast
 * receiver registered between onResume and onPause reloads the list when plugins change.
 */
package me.jalnerel.jalnerel.scenecreator.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.realm.RealmList

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.activities.AuroraSetupActivity
import me.jalnerel.jalnerel.customui.CustomTabStrip
import me.jalnerel.jalnerel.customui.MainViewTabPager
import me.jalnerel.jalnerel.dialogfragments.MoreMotionsDialogFragment
import me.jalnerel.jalnerel.models.Plugin
import me.jalnerel.jalnerel.models.PluginOption
import me.jalnerel.jalnerel.models.PluginSetting
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.MotionsResponse
import me.jalnerel.jalnerel.scenecreator.R
import me.jalnerel.jalnerel.scenecreator.adapters.PluginsRecyclerViewAdapter
import me.jalnerel.jalnerel.scenecreator.viewmodels.SceneEditViewModel
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.R as AppR

import org.json.JSONException
import org.json.JSONObject
import org.koin.android.ext.android.getKoin

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Acts both as the delegate of the plugin list adapters and as the listener of the more-motions
 * bottom sheet, so adapter rows and downloads call back into the methods below.
 */
class SceneEditOverlayFragment : Fragment(), PluginsRecyclerViewAdapter.PluginsRecyclerViewAdapterDelegate,
    MoreMotionsDialogFragment.MotionDownloadListener {
    companion object {
        /**
         * Used as the log tag in showMoreMotionsDialog and its network callbacks.
         */
        const val TAG = "SceneEditOverlay"

        fun newInstance(): SceneEditOverlayFragment {
            return SceneEditOverlayFragment()
        }
    }

    /**
     * Scoped to the activity, so the editing animation, filter state and current plugin are the
     * same objects the activity and other fragments see.
     */
    private val viewModel: SceneEditViewModel by activityViewModels()
    /**
     * Drives the main plugin list. It is created in onViewCreated, and the receiver, the filter
     * toggles and the seizure dialog all assume it has been initialised.
     */
    private lateinit var pluginsRecyclerViewAdapter: PluginsRecyclerViewAdapter
    /**
     * Created only when motionDetailPressed opens the detail view, with a single plugin and the
     * last constructor flag set to true.
     */
    private lateinit var pluginOptionRecyclerViewAdapter: PluginsRecyclerViewAdapter

    /**
     * Holds the warning built by checkForSeizureSafeSpeed. While it is non-null no new dialog is
     * shown, and each button and the cancel path set it back to null.
     */
    private var seizureDialog: AlertDialog? = null
    /**
     * The last transTime value reported by pluginSettingSliderChangeEnded. It starts at 0 and is
     * written back into the setting when the user agrees to the seizure warning.
     */
    private var lastSetSpeed: Int = 0

    /**
     * Listens for the plugins-changed action registered in onResume.
     */
    private val newPluginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Reloads first so the sorted list handed to the adapter includes any newly added
            // plugin.
            viewModel.reloadPlugins()
            pluginsRecyclerViewAdapter.setPluginList(viewModel.getSortedPluginList())
            // The completion toast for a motion download is shown here, not in onMotionDownloaded.
            showDownloadResultToast(AppR.string.downloadMotionComplete)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_scene_edit_motion, container, false)
    }

    override fun onResume() {
        super.onResume()

        // The receiver is registered here and unregistered in onPause, so it only runs while the
        // fragment is resumed. The two calls must stay paired, because Android throws when an
        // unregistered receiver is removed.
        val ifilter = IntentFilter().apply {
            addAction("me.jalnerel.jalnerel.ACCESSORY_PLUGINS_CHANGED")
        }
        activity?.registerReceiver(newPluginReceiver, ifilter)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume.
        activity?.unregisterReceiver(newPluginReceiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are attached before the adapter exists. They only restyle buttons and never
        // touch the adapter.
        setupViewModel()

        // The isCanvas or isULP flag is passed to the adapter and also decides below whether the
        // interactive filter button is shown.
        pluginsRecyclerViewAdapter = PluginsRecyclerViewAdapter(requireContext(),
            this,
            viewModel.currentEditingAnimation,
            viewModel.colorPluginList,
            viewModel.accessory.isCanvas || viewModel.accessory.isULP,
            false)

        view.findViewById<RecyclerView>(R.id.recyclerView
        )?.adapter = pluginsRecyclerViewAdapter
        view.findViewById<RecyclerView>(R.id.recyclerView
        )?.layoutManager = LinearLayoutManager(context)
        // Plugins are reloaded before the first list is built, matching the order used by the
        // broadcast receiver.
        viewModel.reloadPlugins()
        pluginsRecyclerViewAdapter.setPluginList(viewModel.getSortedPluginList())


        view.findViewById<RelativeLayout>(R.id.dropButton).setOnClickListener {
            toggleColorFilter()
        }

        view.findViewById<RelativeLayout>(R.id.musicButton).setOnClickListener {
            toggleRhythmFilter()
        }

        // Only accessories with isCanvas or isULP get the puzzle button. On other accessories it
        // is hidden, so toggleInteractiveFilter can never be reached from this view.
        if (viewModel.accessory.isCanvas || viewModel.accessory.isULP) {
            view.findViewById<RelativeLayout>(R.id.puzzleButton).setOnClickListener {
                toggleInteractiveFilter()
            }
        } else {
            view.findViewById<RelativeLayout>(R.id.puzzleButton).visibility = View.GONE
        }
    }

    /**
     * Binds the filter state to the three filter buttons. Each state emission restyles the drop,
     * music and puzzle buttons the same way: the icon tint, a filled or outlined border, and the
     * label colour.
     */
    private fun setupViewModel() = viewModel.apply {
        // Observing with viewLifecycleOwner stops updates once the view is destroyed. The non-null
        // assertions on view rely on that, and on the layout always containing all three icons.
        pluginFilterState.observe(viewLifecycleOwner) { state ->
            DrawableCompat.setTint(
                DrawableCompat.wrap(view?.findViewById<ImageView>(R.id.dropIcon)?.drawable!!),
                getColorForTint(state.colorFilterOn))
            view!!.findViewById<RelativeLayout>(R.id.dropButton).setBackgroundResource(
                when (state.colorFilterOn) {
                    true -> AppR.drawable.motion_icon_border_fill
                    else -> AppR.drawable.motion_icon_border
                })
            view!!.findViewById<TextView>(R.id.colorTextView).setTextColor(
                getColorForTint(state.colorFilterOn))
            DrawableCompat.setTint(
                DrawableCompat.wrap(view?.findViewById<ImageView>(R.id.musicIcon)?.drawable!!),
                getColorForTint(state.rhythmFilterOn))
            view!!.findViewById<RelativeLayout>(R.id.musicButton).setBackgroundResource(
                when (state.rhythmFilterOn) {
                    true -> AppR.drawable.motion_icon_border_fill
                    else -> AppR.drawable.motion_icon_border
                })
            view!!.findViewById<TextView>(R.id.rhythmTextView).setTextColor(
                getColorForTint(state.rhythmFilterOn))

            DrawableCompat.setTint(
                DrawableCompat.wrap(view?.findViewById<ImageView>(R.id.puzzleIcon)?.drawable!!),
                getColorForTint(state.interactiveFilterOn))
            view!!.findViewById<RelativeLayout>(R.id.puzzleButton).setBackgroundResource(
                when (state.interactiveFilterOn) {
                    true -> AppR.drawable.motion_icon_border_fill
                    else -> AppR.drawable.motion_icon_border
                })
            view!!.findViewById<TextView>(R.id.interactiveTextView).setTextColor(
                getColorForTint(state.interactiveFilterOn))

        }

    }

    /**
     * On gives iconColorMotionFilter and off gives motionIconTint. Resolving needs an attached
     * context, because requireContext throws otherwise.
     */
    private fun getColorForTint(isFilterOn: Boolean): Int = ContextCompat.getColor(
        requireContext(),
        when (isFilterOn) {
            true -> AppR.color.iconColorMotionFilter
            else -> AppR.color.motionIconTint
        })

    /**
     * Each toggle re-reads the sorted list after changing the filter so the adapter shows the
     * filtered result. The button colours follow separately through the pluginFilterState
     * observer.
     */
    private fun toggleColorFilter() {
        viewModel.toggleColorFilter()
        pluginsRecyclerViewAdapter.setPluginList(viewModel.getSortedPluginList())
    }

    private fun toggleRhythmFilter() {
        viewModel.toggleRhythmFilter()
        pluginsRecyclerViewAdapter.setPluginList(viewModel.getSortedPluginList())
    }

    private fun toggleInteractiveFilter() {
        viewModel.toggleInteractiveFilter()
        pluginsRecyclerViewAdapter.setPluginList(viewModel.getSortedPluginList())

    }

    //region PluginsRecyclerViewAdapterDelegate
    override fun pluginChosen(plugin: Plugin?,
                              change: Boolean,
                              refresh: Boolean,
                              unselected: Boolean) {
        // A rhythm plugin picked while the accessory has no rhythm connected only shows an
        // explanation dialog. The view model selection and the adapter's chosen UUID are then left
        // unchanged.
        if (plugin != null && plugin.isRhythm() && !viewModel.accessory.isRhythmConnected()) {
            AlertDialog.Builder(requireActivity()).setTitle(
                String.format(resources.getString(AppR.string.rhythm_required)))
                .setMessage(String.format(resources.getString(AppR.string.rhythm_required_message)))
                .setPositiveButton(AppR.string.ok) { dialog, _ -> dialog.dismiss() }.show()
        } else {
            // A null plugin is passed through too, which clears choosenPluginUUID on the adapter.
            viewModel.pluginChosen(plugin, change)
            pluginsRecyclerViewAdapter.choosenPluginUUID = plugin?.uuid
        }

        // This block and the unselected check run in either branch above. When change is set, the
        // layout is refreshed and currentPlugin is published.
        if (plugin != null) {
            if (change) {
                pluginsRecyclerViewAdapter.refreshLayout(false)
                viewModel.currentPlugin.value = plugin
            }
        }

        // Runs after the block above, so unselected wins when both change and unselected are true.
        if (unselected) {
            viewModel.currentPlugin.value = null
        }
    }

    /**
     * The setting is stored in the view model first, so the display command sent on any path below
     * uses the new value.
     */
    override fun pluginSettingChanged(pluginSetting: PluginSetting?, plugin: Plugin) {
        viewModel.updatePluginSetting(pluginSetting)

        JalnerelLog.d("SceneCreatorActivity", "pluginSettingChanged")

        // Only transTime can trigger the warning. Every other setting sends the display command
        // straight away.
        if (pluginSetting != null && pluginSetting.name == "transTime") {
            // Taken together, the check passes only when the warning is enabled, has not been
            // dismissed and the new speed is not seizure-safe according to the view model.
            if (viewModel.showSeizureWarning && !viewModel.seizureWarningDismissed &&
                !(viewModel.showSeizureWarning && viewModel.isAtSeizureSafeSpeed(pluginSetting,
                    plugin))) {
                // The display command is sent only from the callback, that is, after a dialog
                // button or cancel. If checkForSeizureSafeSpeed returns early, no command is sent
                // for this change.
                checkForSeizureSafeSpeed(pluginSetting, plugin) {
                    viewModel.sendDisplayCommand()
                }
            } else {
                viewModel.sendDisplayCommand()
            }
        } else {
            viewModel.sendDisplayCommand()
        }
    }


    /**
     * Opens the setup activity limited to the orientation step for the current accessory. The
     * extra keys are read by that activity.
     */
    override fun setupOrientation() {
        val intent = Intent(context, AuroraSetupActivity::class.java)
        intent.apply {
            putExtra("ACCESSORY_UUID_TAG", viewModel.accessory.uuid)
            putExtra("SINGLE_STEP", "orientation")
        }
        startActivity(intent)
    }

    // endregion


    private fun checkForSeizureSafeSpeed(transTimeOption: PluginSetting,
                                         plugin: Plugin,
                                         callback: (() -> Unit)?) {
        // A dialog already on screen absorbs repeated slider changes, so only one warning is
        // visible at a time.
        if (seizureDialog?.isShowing == true) {
            return
        } else {
            val speed = transTimeOption.intValue
            // A value of 5 still reaches the dialog; 6 and above return without a warning or a
            // callback.
            if (speed > 5) {
                // If you are higher than 5. Just forget about it.
                return
            }
            // Repeats the caller's gate, because the checkbox in a previous dialog may have
            // changed these flags.
            if (!viewModel.showSeizureWarning || viewModel.seizureWarningDismissed) return

            val dialogView = layoutInflater.inflate(
                AppR.layout.dialog_warning_with_do_not_show, null)
            val checkBoxDoNotShow = dialogView.findViewById<CheckBox>(AppR.id.checkBoxDoNotShow)
            // A new dialog is built and shown only when none is held. Each button and the cancel
            // listener reset the field, so the next unsafe speed can show a fresh one.
            if (seizureDialog == null) {
                seizureDialog = AlertDialog.Builder(requireContext()).setView(dialogView)
                    .setPositiveButton(AppR.string.continueButton) { _, _ ->

                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Scene Creator", "seizure warning agree")
                        // Agreeing restores the last speed the slider reported, marks the warning
                        // dismissed for this view model and then sends the display command through
                        // the callback.
                        transTimeOption.apply {
                            intValue = lastSetSpeed
                            save()
                        }
                        pluginsRecyclerViewAdapter.refreshLayout(false)
                        viewModel.seizureWarningDismissed = true
                        callback?.invoke()
                        seizureDialog = null
                    }.setNegativeButton(AppR.string.cancel) { _, _ ->
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Scene Creator", "seizure warning cancel")
                        // Both cancel paths save speed clamped with bounds 5 and 600 instead of
                        // the slider value. They refresh the list so the slider shows the stored
                        // value, and they leave seizureWarningDismissed unchanged.
                        transTimeOption.apply {
                            intValue = Helpers.clamp(speed, 5, 600)
                            save()
                        }
                        pluginsRecyclerViewAdapter.refreshLayout(false)
                        callback?.invoke()
                        seizureDialog = null
                    }.setOnCancelListener {
                        // This covers back press or a tap outside the dialog and ends the same way
                        // as the cancel button.
                        seizureDialog = null
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Scene Creator", "seizure warning dismiss")
                        transTimeOption.apply {
                            intValue = Helpers.clamp(speed, 5, 600)
                            save()
                        }
                        pluginsRecyclerViewAdapter.refreshLayout(false)
                        callback?.invoke()
                    }.create()
                // A checked box turns showSeizureWarning off and persists that choice. It also
                // disables the cancel button, leaving only continue.
                checkBoxDoNotShow.setOnClickListener {
                    viewModel.showSeizureWarning = !(it as CheckBox).isChecked
                    context?.let { context ->
                        SharedPreferenceHelpers.putShowSeizureWarning(context, viewModel.showSeizureWarning)
                    }
                    // The dialog has already been created when this listener runs, so the
                    // assertion holds.
                    seizureDialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled =
                        viewModel.showSeizureWarning
                }
                seizureDialog?.show()
            }
        }
    }

    /**
     * Switches the activity into motion-detail mode: it hides the tab strip, brightness bar and
     * pager, puts the plugin name in the toolbar and shows the options list for the plugin.
     */
    override fun motionDetailPressed(plugin: Plugin) {
        activity?.let { activity ->
            activity.findViewById<CustomTabStrip>(R.id.customTabStrip).visibility = View.GONE
            activity.findViewById<RelativeLayout>(R.id.brightnessLayout).visibility = View.GONE
            activity.findViewById<MainViewTabPager>(R.id.sceneCreatorPager).visibility = View.GONE

            activity.findViewById<TextView>(R.id.toolbarSubtitle).text = activity.getString(
                AppR.string.editMotion)


            activity.findViewById<TextView>(R.id.toolbarTitle).text = plugin.name
            activity.findViewById<RecyclerView>(R.id.pluginOptionRecyclerView).visibility =
                View.VISIBLE
        }

        // Looks for any option whose name contains default. A reset option is appended only when
        // none matches, so reopening a plugin that already has one does not add another.
        var foundDefault = false

        val resetObject = JSONObject().apply {
            put("type", "bool")
            put("name", "default")
        }

        // The loop assumes pluginConfig is set and that every option has a name.
        for (i in 0 until plugin.pluginConfig!!.size) {
            if (plugin.pluginConfig!![i]?.name?.contains("default")!!) {
                foundDefault = true
                break
            }
        }

        if (!foundDefault) {
            plugin.pluginConfig?.add(PluginOption("reset_button", resetObject))
        }

        // A separate adapter holding only this plugin, in detail mode, shows the plugin's options
        // instead of the plugin list.
        pluginOptionRecyclerViewAdapter = PluginsRecyclerViewAdapter(requireContext(),
            this,
            viewModel.currentEditingAnimation,
            listOf(plugin),
            viewModel.accessory.isCanvas || viewModel.accessory.isULP,
            true)
        activity?.findViewById<RecyclerView>(R.id.pluginOptionRecyclerView)?.adapter =
            pluginOptionRecyclerViewAdapter
        activity?.findViewById<RecyclerView>(R.id.pluginOptionRecyclerView)?.layoutManager =
            LinearLayoutManager(context)
        // Selects the single plugin at index 0 so its options are expanded at once.
        pluginOptionRecyclerViewAdapter.pluginIndexSelected(0)
        // The flag and the menu rebuild let the activity offer its detail-mode menu.
        viewModel.isEditingMotionDetail = true
        activity?.invalidateOptionsMenu()
    }

    /**
     * Only the end of a transTime slider drag is recorded. The seizure dialog's continue button
     * uses this value.
     */
    override fun pluginSettingSliderChangeEnded(pluginSetting: PluginSetting?) {
        if (pluginSetting != null && pluginSetting.name == "transTime") {
            lastSetSpeed = pluginSetting.intValue
        }
    }

    /**
     * Without a pluginOption, the generic motion title and info text are shown and the passed text
     * is ignored.
     */
    override fun infoButtonPressed(text: String?,
                                   pluginOption: PluginOption?,
                                   primaryAction: Runnable?,
                                   actionStringID: Int) {
        val title = if (pluginOption != null) pluginOption.getLocalizedName(requireContext())
            else getString(AppR.string.motion)
        val message = if (pluginOption != null) text else getString(AppR.string.motionInfoText)

        // A null primaryAction gives a plain OK dialog. Otherwise the positive button, labelled
        // with actionStringID, runs the action, and a dismiss button is added.
        if (primaryAction == null) {
            AlertDialog.Builder(requireContext()).setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(AppR.string.ok), null)
                .show()
        } else {
            AlertDialog.Builder(requireContext()).setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(actionStringID)) { _, _ ->
                    primaryAction.run()
                }
                .setNegativeButton(getString(AppR.string.dismiss), null)
                .show()
        }
    }

    /**
     * While the colour tutorial is displayed, the more button only shows the unavailable toast.
     * Otherwise it asks for confirmation before fetching motions.
     */
    override fun moreButtonPressed(position: Int) {
        if (viewModel.isDisplayingColorTutorial) {
            viewModel.showUnavailableToast()
        } else {
            context?.let {
                AlertDialog.Builder(it).setTitle(AppR.string.pluginsRedirectDiscoverTitle)
                    .setMessage(AppR.string.pluginsRedirectDiscoverMessage)
                    .setNegativeButton(AppR.string.maybeLater, null)
                    .setPositiveButton(AppR.string.goNow) { _, _ ->
                        showMoreMotionsDialog()
                    }.create().show()
            }
        }
    }

    /**
     * Requests the motions available for the accessory's model number and firmware version and
     * shows them in a bottom sheet that reports back to this fragment.
     */
    private fun showMoreMotionsDialog() {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("SCENE_CREATOR", "dynamic_download_selected")
        JalnerelLog.d(TAG,
            "more motions Pressed - model number: ${viewModel.accessory.getModelNumber()} version: ${viewModel.accessory.getFirmwareVersion()}")
        // The networking client is resolved from Koin when this is called, not held as a field.
        val nanoClient: JalnerelNetworking =
            this.getKoin().get()
        nanoClient.call().getMoreMotions(viewModel.accessory.getModelNumber(),
            viewModel.accessory.getFirmwareVersion(),
            object : Callback<List<MotionsResponse>> {
                override fun success(motions: List<MotionsResponse>?, response: Response?) {
                    // Entries with a null or empty effect_id are dropped. For example, three
                    // results with one blank effect_id leave two in the sheet.
                    val filteredMotions = motions?.filter {
                        it?.effect_id != null && it.effect_id.isNotEmpty()
                    }
                    JalnerelLog.d(TAG,
                        "Filtered motions ${filteredMotions?.size}")
                    // A null response and an empty filtered list both end in the no-motions toast.
                    if (!filteredMotions.isNullOrEmpty()) {
                        val moreMotionsDialog = MoreMotionsDialogFragment(filteredMotions,
                            this@SceneEditOverlayFragment)
                        // The sheet is shown only if the fragment is still attached to an activity
                        // when the response arrives.
                        activity?.let {
                            moreMotionsDialog.show(it.supportFragmentManager, "MoreMotionsBottomSheetDialog")
                        }
                    } else {
                        Helpers.sendCustomToast(AppR.string.no_motions_available)
                    }

                }

                // A network failure is logged and the user is shown the no-motions toast.
                override fun failure(error: RetrofitError?) {
                    JalnerelLog.d(TAG, "MotionsResponse failure $error")
                    Helpers.sendCustomToast(AppR.string.no_motions_available)
                }
            })
    }

    /**
     * Failure and start only show toasts. Success is handled by onMotionDownloaded and the
     * plugins-changed receiver.
     */
    override fun onMotionDownloadedFailed() {
        showDownloadResultToast(AppR.string.downloadMotionFailed)
    }

    override fun onStartDownloading() {
        showDownloadingMotionToast()
    }

    /**
     * getJSONArray can throw JSONException if pluginOptions is present but not an array, and the
     * exception propagates to the caller.
     */
    @Throws(JSONException::class)
    override fun onMotionDownloaded(effectJSON: JSONObject) {
        var plugin: Plugin? = null
        // A downloaded effect is merged into the plugin already on the editing animation, if there
        // is one. Only keys present in the JSON overwrite its type, uuid and options.
        if (viewModel.currentEditingAnimation.plugin == null) {
            plugin = Plugin()
        } else {
            plugin = viewModel.currentEditingAnimation.plugin
        }

        if (effectJSON.has("pluginType")) {
            plugin?.type = effectJSON.getString("pluginType")
        }

        if (effectJSON.has("pluginUuid")) {
            plugin?.uuid = effectJSON.getString("pluginUuid")
        }


        // Gson parses the options into a plain list, which is then copied into a RealmList because
        // pluginConfig holds that type. The new list replaces any existing options.
        if (effectJSON.has("pluginOptions")) {
            val type = object : TypeToken<List<PluginOption>>() {}.type
            val pluginOptionsArray =
                Gson().fromJson<List<PluginOption>>(effectJSON.getJSONArray("pluginOptions")
                    .toString(), type)

            val realPluginOptions = RealmList<PluginOption>()
            pluginOptionsArray.forEach {
                realPluginOptions.add(it)
            }

            plugin?.pluginConfig = realPluginOptions
        }

        // The plugin is stored on the animation, published as the current plugin and passed to
        // pluginChosen with change set, so the view model treats it as a new selection.
        viewModel.currentEditingAnimation.plugin = plugin
        viewModel.currentPlugin.value = plugin
        viewModel.pluginChosen(plugin, true)
    }

    /**
     * Downloading uses a long toast, while results use a short one.
     */
    private fun showDownloadingMotionToast() {
        Helpers.sendCustomToastLength(AppR.string.downloadingMotion, Toast.LENGTH_LONG)
    }

    /**
     * Shared by the download-complete receiver and the download-failed callback.
     */
    private fun showDownloadResultToast(id: Int) {
        Helpers.sendCustomToastLength(id, Toast.LENGTH_SHORT)
    }

}
