/*
 * Holds one process-wide preview selection, an effect or a playlist but never both through the
 * setters, plus the target accessories, and pushes the chosen content to them once both are known.
 * Choosing content with no accessories asks the registered listener for the device picker;
 * choosing accessories later replays whatever content is pending. Effects are fetched as an
 * animation and playlists as full details over the network. Each accessory is then checked for
 * interactive and rhythm support before the activity's write controller gets the command.
 */
package me.jalnerel.jalnerel.utilities

import java.lang.ref.WeakReference

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.LoadingDialog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.nanoleafclient.EffectRequest

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Previews the effects and playlists chosen on the Discover page on the selected accessories.
 * Loads the selected animation or playlist and sends it to each selected accessory.
 */

object DiscoverPreviewController {

    private const val TAG = "DiscoverPreviewController"

    /**
     * A weak reference keeps this singleton from holding the listener alive; once it is collected,
     * get() returns null and listener calls are skipped.
     */
    private var listenerReference: WeakReference<DiscoverPreviewControllerListener>? = null

    private var effect: Effect? = null
    private var playlist: Playlist? = null
    /**
     * Filtered copies from the finder; while empty, the setters route to the device selector
     * instead of sending anything.
     */
    private var accessories: List<Accessory> = emptyList()

    interface DiscoverPreviewControllerListener {
        fun showDeviceSelectorPage(autoSelect: Boolean = false)
        fun showSeizureWarningDiscover(): Boolean

    }

    /**
     * Passing null drops the listener entirely.
     */
    fun setDiscoverPreviewControllerListener(listener: DiscoverPreviewControllerListener?) {
        if (listener != null) {
            listenerReference = WeakReference(listener)
        } else {
            listenerReference = null
        }
    }

    fun setEffect(effect: Effect?, serviceBoundActivity: ServiceBoundActivity) {
        this.effect = effect
        // Clearing the playlist leaves the effect as the only pending item, so setAccessoryUUIDS
        // replays it.
        playlist = null

        if (accessories.isNotEmpty()) {
            displayEffect(serviceBoundActivity)
        } else {
            showDeviceSelector()
        }
    }

    fun setPlaylist(playlist: Playlist?, serviceBoundActivity: ServiceBoundActivity) {
        this.playlist = playlist
        this.effect = null

        if (accessories.isNotEmpty()) {
            // With a null playlist or uuid, nothing is fetched and no dialog appears, though the
            // playlist field is still updated.
            playlist?.uuid?.let { uuid ->
                val progressDialog = LoadingDialog.show(serviceBoundActivity,
                    serviceBoundActivity.getString(R.string.loading))

                EffectRequest().getPlaylistDetail(uuid, object: Callback<Playlist> {
                    override fun success(aPlaylist: Playlist, response: Response) {
                        // The accessory list is read when the response arrives, so a selection
                        // change during the fetch changes the targets.
                        accessories.forEach {
                            sendDisplayCommand(it, aPlaylist, serviceBoundActivity)
                        }
                        progressDialog.dismiss()

                        Helpers.sendCustomToast(R.plurals.discover_playlist_preview_toast,
                            accessories.size)
                    }

                    override fun failure(error: RetrofitError) {
                        progressDialog.dismiss()
                        Helpers.showErrorToast(R.string.playlistDetailFetchError)
                    }
                })
            }
        } else {
            showDeviceSelector()
        }
    }

    private fun showDeviceSelector() {
        // If showSeizureWarningDiscover returns true, the picker is not opened here; with no live
        // listener, neither call happens.
        if (listenerReference?.get()?.showSeizureWarningDiscover() == true) {
            return
        }

        listenerReference?.get()?.showDeviceSelectorPage()
    }

    fun setAccessoryUUIDS(accessoryUUIDS: List<String>, serviceBoundActivity: ServiceBoundActivity) {
        // Filtering uses the current effect: for a music effect and two accessories where only one
        // is rhythm connected, one is kept.
        this.accessories = if (accessoryUUIDS.isEmpty()) {
            emptyList()
        } else {
            AccessoryRealmFinder.findAccessoryCopiesFromUUIDsList(accessoryUUIDS)
                .filter { accessoryFilter(it) }
        }

        // An empty selection sends nothing and keeps the pending content for a later call.
        if (accessories.isNotEmpty()) {
            if (effect != null) {
                displayEffect(serviceBoundActivity)
            } else {
                // Going through setPlaylist re-fetches the playlist details before sending.
                playlist?.let{ setPlaylist(it, serviceBoundActivity) }
            }
        }
    }

    fun getAccessoryUUIDS(): List<String> {
        return accessories.mapNotNull { it.uuid }
    }

    fun getAllAccessoryUUIDS(): List<String> {
        // The effect filter applies only when an effect is set; otherwise every accessory in the
        // current home is returned.
        return if (effect != null) {
            AccessoryRealmFinder.findAllCopyInCurrentHome().filter {
                accessoryFilter(it)
            }.mapNotNull { it.uuid }
        }
        else {
            AccessoryRealmFinder.findAllCopyInCurrentHome().mapNotNull { it.uuid }
        }
    }

    fun getNumberOfAccessories() : Int {
        return accessories.size
    }

    private fun displayEffect(serviceBoundActivity: ServiceBoundActivity) {
        effect?.let { effect ->
            val request = EffectRequest()
            request.getAnimation(effect, object : Callback<Animation> {
                override fun success(animation: Animation, response: Response) {
                    // Checked again because the selection may have emptied while the request was
                    // in flight.
                    if (accessories.isNotEmpty()) {
                        setPreviewAnimation(animation, serviceBoundActivity)
                    }
                }
                override fun failure(error: RetrofitError) {
                    Helpers.sendCustomToast(R.string.errorGettingScene)
                }
            })
        }
    }

    internal fun setPreviewAnimation(animation: Animation, serviceBoundActivity: ServiceBoundActivity) {
        accessories.forEach { sendDisplayCommand(it, animation, serviceBoundActivity) }
        Helpers.sendCustomToast(R.plurals.discover_scene_preview_toast, accessories.size)
    }

    private fun sendDisplayCommand(accessory: Accessory?, animation: Animation?, serviceBoundActivity: ServiceBoundActivity) {

        // Nothing is sent and no message shown when the activity has no bound service.
        if (accessory != null && animation != null && serviceBoundActivity.service != null) {
            // Aurora, Elements and Essentials accessories get a message instead of an interactive
            // animation, before any rhythm check.
            if ((accessory.isAurora || accessory.isElements || accessory.isEssentials) &&
                animation.hasInteractiveFeature) {
                Helpers.showNoTouchSupportMessage(serviceBoundActivity)
                return
            }

            if (animation.isRhythmAnimation && !accessory.isRhythmConnected()) {
                Helpers.sendRhythmNotConnectedForAurora(null)
            } else if (animation.isRhythmAnimation &&
                !accessory.isRhythmCompatible()) {
                val message = serviceBoundActivity.getString(R.string.rhythmSoftwareUpgradeNeededMessage)
                Helpers.showRhythmUpgradeNeededMessage(serviceBoundActivity, message)
            } else if (accessory.isEssentials) {
                // Essentials take a simple scene converted from the animation; the uuid must be
                // non-null or the assertion throws.
                val simpleScene = SimpleSceneDAO.convertAnimationToSimpleScene(accessory.uuid!!, animation)
                serviceBoundActivity.writeController.displaySimpleScene(accessory, simpleScene)
            } else {
                serviceBoundActivity.writeController.writePreviewAnimation(accessory, animation)
            }
        }

    }

    private fun sendDisplayCommand(accessory: Accessory?, playlist: Playlist?,
                                   serviceBoundActivity: ServiceBoundActivity) {
        JalnerelLog.d(TAG, "Sending Display Command to ${accessory?.name}")
        if (accessory != null && playlist != null) {
            // Interactive playlists on Elements or light panels and rhythm playlists on
            // accessories without a connected or compatible rhythm show a message; only the rest
            // are written, with empty success and error callbacks.
            if (accessory.isElements && playlist.hasInteractive) {
                Helpers.showNoTouchSupportMessage(serviceBoundActivity)
            } else if (accessory.isLightPanel && playlist.hasInteractive) {
                Helpers.showNoTouchSupportMessage(serviceBoundActivity)
            } else if (playlist.hasRythmn && !accessory.isRhythmConnected()) {
                Helpers.showRhythmRequiredMessage(serviceBoundActivity)
            }  else if (playlist.hasRythmn &&
                !accessory.isRhythmCompatible()) {
                val message = serviceBoundActivity.getString(R.string.rhythmSoftwareUpgradeNeededMessage)
                Helpers.showRhythmUpgradeNeededMessage(serviceBoundActivity, message)
            } else {
                serviceBoundActivity.writeController.writeDisplayOnlinePlayList(accessory, playlist,
                    { // nothing to do on success
                    },
                    { // errors are ignored
                    })
            }
        }
    }


    fun accessoryFilter(accessory: Accessory, effect: Effect? = this.effect) : Boolean {
        // Because && binds tighter than ||, any accessory passes when there is no effect;
        // otherwise an interactive effect needs an interactive accessory and a music effect needs
        // a connected rhythm, so an interactive effect on a non-interactive accessory gives false.
        return effect == null ||
                (!effect.isInteractive() || accessory.isInteractive) &&
                (!effect.isMusic() || accessory.isRhythmConnected())
    }

}
