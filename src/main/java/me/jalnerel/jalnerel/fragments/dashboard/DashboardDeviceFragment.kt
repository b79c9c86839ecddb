/*
 * Shows one device's card on the dashboard and wires that card to the device's live state, its
 * scene-edit buttons and its cached layout image. onAttach reads the device UUID and index from
 * the arguments and launches setUpVM on the main-thread scope. setUpVM binds a fragment-scoped
 * SingleDeviceViewModel and an activity-scoped DashboardViewModel, then observes their LiveData:
 * device values redraw the card, and on/off, brightness and animation are copied into the shared
 * model only while auroraIndex equals dashboardVM.currentAuroraIndex. initializeConnection starts
 * runInitializeConnection at most once per view through mqttJob. Coroutines started here are
 * cancelled with the view (children) and with the fragment (the whole scope).
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.darken
import me.jalnerel.jalnerel.getDrawable
import me.jalnerel.jalnerel.isDark
import me.jalnerel.jalnerel.notifyObserver
import me.jalnerel.jalnerel.activities.CloudSyncActivity
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.customui.panel.PanelView
import me.jalnerel.jalnerel.customui.panel.ZoomableLayout
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import me.jalnerel.jalnerel.models.dao.PlaylistDAO
import me.jalnerel.jalnerel.utilities.ImageStoreHelper
import me.jalnerel.jalnerel.utilities.dashboard.BasicSceneCreator
import me.jalnerel.jalnerel.utilities.dashboard.SceneCreator
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.viewmodels.dashboard.AnimationDisplay
import me.jalnerel.jalnerel.viewmodels.dashboard.DashboardViewModel
import me.jalnerel.jalnerel.viewmodels.dashboard.SingleDeviceViewModel

/**
 * Delegating CoroutineScope to MainScope() makes every launch in this class run on the main
 * dispatcher, so coroutine bodies may touch views directly; the scope lives until onDestroy
 * cancels it.
 */
class DashboardDeviceFragment: Fragment(), CoroutineScope by MainScope() {

    /**
     * Assigned in setUpVM, which runs in a coroutine posted from onAttach, so it may still be
     * unset when onCreateView runs; the isInitialized checks and the
     * UninitializedPropertyAccessException catch guard those early reads.
     */
    internal lateinit var deviceVM: SingleDeviceViewModel
    /**
     * Obtained from the activity's ViewModelProvider, so every device fragment in the same
     * activity shares this instance; it holds which device index is currently selected.
     */
    internal lateinit var dashboardVM: DashboardViewModel
    var auroraView: PanelView? = null
    /**
     * Local copy of the last non-null on/off value; null updates leave it unchanged.
     */
    private var isOn = false
    private var brightness = 0
    // 0 = microphone, 1 = aux input
    private var rhythmMode = 0
    /**
     * Set in displayCurrentAnimation from the stored animation copy; false when no copy exists.
     */
    private var isPlayingRhythmScene = false
    /**
     * Comes from the AURORA_UUID_KEY argument, or "" when the arguments or the key are absent.
     */
    lateinit var auroraUUID: String
    /**
     * Compared with dashboardVM.currentAuroraIndex so that only the selected card writes into
     * shared state; initializeConnection overwrites it with -2 once the device is reported
     * deleted.
     */
    var auroraIndex = 0
    /**
     * Non-null while a connection coroutine exists for the current view; initializeConnection only
     * launches when it is null.
     */
    internal var mqttJob: Job? = null
    private var isValueFromUserTouch = false
    var isReachable: Boolean? = null
    /**
     * When true, a connectionReady signal also runs initializeConnection.
     */
    var fetchRemote = true
    var isPaired: Boolean? = null
    /**
     * These two flags record which remote icon is displayed, so repeated LiveData emissions do not
     * reset the image; the shown code never leaves both true.
     */
    private var hasSecondaryRemote = false
    private var hasPrimaryRemote = false

    /**
     * Cancelling the scope's children cancels every coroutine launched here, including mqttJob and
     * pending scene-name loads. mqttJob is cleared so onResume starts the connection again.
     */
    override fun onDestroyView() {
        coroutineContext.cancelChildren()
        mqttJob = null
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return initializeView(inflater, container)
    }

    override fun onAttach(context: Context) {
        JalnerelLog.d(TAG, "on Attach DashboardDeviceFragment $tag")
        super.onAttach(context)
        // Missing arguments fall back to "" and 0; an empty UUID then goes through
        // setCurrentAurora like any other value.
        auroraUUID = arguments?.getString(AURORA_UUID_KEY) ?: ""
        auroraIndex = arguments?.getInt(AURORA_INDEX_KEY) ?: 0
        // Setup runs in a posted coroutine rather than inline; an IllegalStateException thrown
        // during it ends setup with no log, leaving any later observers unregistered.
        launch {
            try {
                setUpVM()
            } catch (e:IllegalStateException) {
                // ignored
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        JalnerelLog.d(TAG, "onViewCreated DashboardDeviceFragment $tag")
        super.onViewCreated(view, savedInstanceState)
        // The refresh button is hidden or shown by setSceneName depending on the connected and
        // paired state.
        requireView().findViewById<FloatingActionButton>(R.id.refreshButton).setOnClickListener {
            tryToReconnect()
        }
        initOnClickListeners()
        // Fill and quick-edit start visible; setSceneName hides them again when a paired device is
        // shown as not connected.
        requireView().findViewById<FloatingActionButton>(R.id.fillButton).show()
        requireView().findViewById<FloatingActionButton>(R.id.quickEditButton).show()
    }


    override fun onResume() {
        super.onResume()
        // Skipped when setup has not yet assigned deviceVM; in that case the connection starts at
        // the end of setUpVM instead.
        if(::deviceVM.isInitialized) {
            initializeConnection()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope itself, not only its children, means no later launch on this
        // fragment starts.
        mqttJob?.cancel()
        cancel()
    }

    private fun tryToReconnect() {
        (activity as? ServiceBoundActivity)?.service?.apply {
            connectToUnconnectedDevices(null)
            mqttController?.subscribeToTopics()
        }
    }

    private fun setUpVM() {
        // The dashboard model is scoped to the activity and shared; the device model is scoped to
        // this fragment, giving one per card.
        dashboardVM = ViewModelProvider(activity!!).get(DashboardViewModel::class.java)
        deviceVM = ViewModelProvider(this).get(SingleDeviceViewModel::class.java)
        deviceVM.setCurrentAurora(auroraUUID)
        // When setCurrentAurora reports false, the hosting activity is finished and no observers
        // are registered.
        if (!(deviceVM.setCurrentAurora(auroraUUID))) {
            activity?.finish()
            return
        }

        // Observers below use the fragment itself as lifecycle owner, so they stay registered
        // until the fragment is destroyed, not just the view.
        deviceVM.currentAnimation.observe(this, AnimationDisplayObserver(this))

        // The dashboard's animation is copied into this card only when this card is the selected
        // one; other cards ignore it.
        dashboardVM.currentAnimation.observe(this) {
            JalnerelLog.d(TAG, "reload dashboard animation ${it?.name} with $auroraIndex and ${dashboardVM.currentAuroraIndex.value}")
            if (auroraIndex == dashboardVM.currentAuroraIndex.value) {
                deviceVM.currentAnimation.value = it
            }
        }
        // When the device changes, its rhythm settings are reloaded. The adapter animation is then
        // synced by name only, so two animations that share a name, or two nulls, count as equal
        // and trigger no write.
        deviceVM.currentAurora.observe(this) {
            it?.let {
                JalnerelLog.d(TAG, "reload")
                reload(it)
            }
            if (dashboardVM.currentAdapterAnimation.value?.name != deviceVM.currentAnimation.value?.name) {
                dashboardVM.currentAdapterAnimation.value = deviceVM.currentAnimation.value
            }
        }
        // When selection moves to this card, its on/off and brightness are published to the shared
        // model, defaulting to false and 0 when the device has no value yet.
        dashboardVM.currentAuroraIndex.observe(this) { auroraIndex ->
            if (auroraIndex != null) {
                if (this.auroraIndex == auroraIndex) {
                    dashboardVM.currentAuroraIsON.value = deviceVM.currentAuroraIsOn.value?.booleanValue ?: false
                    dashboardVM.currentAuroraBrightness.value = deviceVM.currentAuroraBrightness.value?.let { it.longValue.toInt() } ?: 0
                }
            }
        }
        deviceVM.currentAuroraAuxStatus.observe(this) {
            it?.let { checkMicAuxAvailability(it) }
        }
        deviceVM.currentAuroraIsPaired.observe(this , PairedObserver<Boolean>(this))

        // Each on/off change updates the local copy and, only for the selected card, the shared
        // flag, so background cards never overwrite the selected card's state.
        deviceVM.currentAuroraIsOn.observe(this) { isOnCharacteristic ->
            updateOnOffToggle(isOnCharacteristic?.value as Boolean?)
            dashboardVM.currentAuroraIndex.value?.let { auroraIndex ->
                if (this.auroraIndex == auroraIndex) {
                    dashboardVM.currentAuroraIsON.value = deviceVM.currentAuroraIsOn.value?.booleanValue ?: false
                }
            }
        }
        // Brightness arrives as a Long characteristic value and is narrowed to Int both locally
        // and in the shared model.
        deviceVM.currentAuroraBrightness.observe(this) { brightnessCharacteristic ->
            updateBrightness((brightnessCharacteristic?.value as Long?)?.toInt())
            dashboardVM.currentAuroraIndex.value?.let { auroraIndex ->
                if (this.auroraIndex == auroraIndex) {
                    dashboardVM.currentAuroraBrightness.value = deviceVM.currentAuroraBrightness.value?.let { it.longValue.toInt() } ?: 0
                }
            }
        }
        deviceVM.currentAnimationNameCharacteristic.observe(this , CharacteristicObserver<Characteristic>(this))
        // This observer does not use the UUID itself; setSceneName reads
        // currentPlaylistUUIDCharacteristic.value directly when it builds the playlist prefix.
        deviceVM.currentPlaylistUUIDCharacteristic.observe(this) { playlistUUID ->
            playlistUUID?.let {
                JalnerelLog.d("MQTT", "currentPlaylistUUIDCharacteristic is ${it.value}")
                deviceVM.currentAnimation.notifyObserver()
            }
        }
        deviceVM.currentAuroraLayout.observe(this , CachedLayoutObserver<Characteristic>(this))

        // The rotation arrives as any Number and is truncated to Int. The cached image is redrawn
        // and the rotation saved only when it differs from the accessory's cachedLayoutRotation;
        // for example cached 90 with new 90 does nothing, and new 180 redraws and saves. Without
        // an accessory it always redraws.
        deviceVM.currentDeviceRotation.observe(this) { rotation ->
            JalnerelLog.d(TAG, "new layout rotation " + rotation?.value)
            (rotation?.value as Number?)?.let {
                val newRotation = it
                    .toInt()
                deviceVM.currentAurora.value?.let { currentAccessory ->
                    if (newRotation != currentAccessory.cachedLayoutRotation) {
                        displayCachedImage(newRotation)
                        deviceVM.saveLayoutRotation(newRotation)
                    }
                } ?: run {
                    displayCachedImage(newRotation)
                    deviceVM.saveLayoutRotation(newRotation)
                }
            }
        }
        deviceVM.currentAuroraIsReachable.observe(this , ReachableObserver<Boolean>(this))

        // A primary remote on the accessory takes precedence over the hasRemote flag. Each branch
        // acts only on a state change, for example a second true emission with a secondary icon
        // already shown does nothing, and the icon is hidden only if one was previously shown.
        deviceVM.currentAuroraHasRemote.observe(this) { hasRemote ->
            if (deviceVM.currentAurora.value?.primaryRemote != null) {
                if (!hasPrimaryRemote) {
                    requireView().findViewById<ImageView>(R.id.remoteIcon).setImageResource(R.drawable.ic_remote_primary)
                    requireView().findViewById<ImageView>(R.id.remoteIcon).visibility = View.VISIBLE
                    hasSecondaryRemote = false
                    hasPrimaryRemote = true
                }
            } else if (hasRemote == true) {
                if (!hasSecondaryRemote) {
                    hasPrimaryRemote = false
                    hasSecondaryRemote = true
                    requireView().findViewById<ImageView>(R.id.remoteIcon).setImageResource(R.drawable.ic_new_remote)
                    requireView().findViewById<ImageView>(R.id.remoteIcon).visibility = View.VISIBLE
                }
            } else if (hasSecondaryRemote || hasPrimaryRemote) {
                hasPrimaryRemote = false
                hasSecondaryRemote = false
                requireView().findViewById<ImageView>(R.id.remoteIcon).visibility = View.GONE
            }
        }

        deviceVM.autoBrightnessEnabled.observe(this) { autoBrightnessEnabled ->
            if (autoBrightnessEnabled == true) {
                requireView().findViewById<ImageView>(R.id.autoBrightnessIcon).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.autoBrightnessIcon).visibility = View.GONE
            }
        }

        // On a ready connection the device model gets the activity's write controller before
        // setConnection; the cast assumes the host is a ServiceBoundActivity.
        dashboardVM.connectionReady.observe(this) { connectionReady ->
            if (connectionReady == true) {
                JalnerelLog.d(TAG, "connection Ready")
                deviceVM.writeController = (activity as ServiceBoundActivity).controller
                deviceVM.setConnection()
                if (fetchRemote)
                    initializeConnection()
            }
        }
        // Also called here so that a fragment already resumed before setup finished still starts
        // its connection.
        initializeConnection()
    }

    private fun initializeConnection() {
        JalnerelLog.d(TAG, "Running device initialization")
        try {
            // A missing or invalid accessory is treated as deleted: the old index is saved in a
            // local before auroraIndex is overwritten, so the notification carries the card's
            // original position.
            if(deviceVM.currentAurora.value != null && (deviceVM.currentAurora.value as Accessory).isValid) {
                // mqttJob is only cleared when the view is destroyed, so the connection coroutine
                // starts at most once per view even though onResume and connectionReady both call this.
                if (mqttJob == null) {
                    mqttJob = launch {
                        runInitializeConnection()
                    }
                }
            } else {
                JalnerelLog.d(TAG, "notify device deleted at $auroraIndex")
                val indexOfDeletedDevice = auroraIndex
                auroraIndex = -2
                dashboardVM.notifyDeviceDeleted(indexOfDeletedDevice)
            }
        } catch (error: UninitializedPropertyAccessException) {
            JalnerelLog.d(TAG, "Error accessing property", error)
        }
    }

    /**
     * Null values are ignored, so a missing characteristic leaves the last known state in place.
     */
    private fun updateOnOffToggle(newIsOn: Boolean?) {
        newIsOn?.let {
            if (it != isOn) {
                isOn = newIsOn
            }
        }
    }

    private fun updateBrightness(newBrightness: Int?) {
        newBrightness?.let {
            if (it != brightness) {
                brightness = newBrightness
            }
        }
    }

    /**
     * The mic/aux button flips rhythmMode between 0 and 1, refreshes the icon, logs which mode was
     * picked and writes the new mode. The write assumes the host is a MainActivity.
     */
    private fun initOnClickListeners() {
        requireView().findViewById<FloatingActionButton>(R.id.micAuxButton).setOnClickListener {

            rhythmMode = if (rhythmMode == 0) 1 else 0
            setMicAuxButtonIcon()
            if (rhythmMode == 0) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "rhythm_toggle_mic")
            } else {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "rhythm_toggle_aux")
            }
            deviceVM.micAuxButtonPressed((activity as MainActivity).writeController, rhythmMode)
        }
        requireView().findViewById<FloatingActionButton>(R.id.quickEditButton).setOnClickListener {
            // When there is no current animation the UUID is "", which matches no stored
            // animation, so quickEditButtonPressed takes its new-effect path if the device is
            // reachable.
            if (dashboardVM.quickEditClickable) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "Edit Current Scene")
                quickEditButtonPressed(deviceVM.currentAurora.value, deviceVM.currentAnimation.value?.uuid ?: "")
            }
        }


        requireView().findViewById<FloatingActionButton>(R.id.fillButton).setOnClickListener {
            // The tutorial extra is true only when the dashboard is in a tutorial and that
            // tutorial is of type COLOR_PICKER.
            if (dashboardVM.oneFillButtonClickable) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Dashboard", "One Fill Pressed")
                val basicSceneCreatorIntent = intentTo(BasicSceneCreator).apply {
                    putExtra("IS_CREATING_BASIC_SCENE", true)
                    putExtra("ACCESSORY_UUID_TAG", deviceVM.currentAurora.value?.uuid)
                    putExtra("IS_STARTING_TUTORIAL", dashboardVM.isInTutorial && dashboardVM.tutorialType == MainActivity.TutorialType.COLOR_PICKER)
                }
                context?.startActivity(basicSceneCreatorIntent)
            }
        }

        requireView().findViewById<FloatingActionButton>(R.id.cloudSyncFloatingActionButton).setOnClickListener {
            with(Intent(context, CloudSyncActivity::class.java)) {
                context?.startActivity(this)
            }
        }
    }

    private fun initializeView(inflater: LayoutInflater, container: ViewGroup?): View {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        val singleCardDashboardView =  inflater.inflate(R.layout.component_dashboard_aurora_options_view, container, false)
        // Click handler performs no action
        singleCardDashboardView.findViewById<TextView>(R.id.sceneNameTextView).setOnClickListener { }
        // The edit button is hidden only when the device model is not yet set at inflation time.
        if (!::deviceVM.isInitialized) {
            singleCardDashboardView.findViewById<FloatingActionButton>(R.id.editSceneButton)?.hide()
        }
        singleCardDashboardView.findViewById<FloatingActionButton>(R.id.popupMenuButton)?.hide()
        return singleCardDashboardView
    }

    private fun setMicAuxButtonIcon() {
        requireView().findViewById<FloatingActionButton>(R.id.micAuxButton).setImageResource(if(rhythmMode == 0) R.drawable.mic_icon else R.drawable.aux_icon)
    }

    /**
     * rhythmMode is taken from the accessory so the next toggle flips from the device's own mode,
     * and the mic/aux button is then shown or hidden from its input availability.
     */
    private fun reload(auroraAccessory: Accessory) {
        isValueFromUserTouch = false
        auroraAccessory.isPaired()
        val auxStatus = auroraAccessory.isRhythmInputAvailable()
        rhythmMode = auroraAccessory.rhythmMode
        checkMicAuxAvailability(auxStatus)
    }

    private fun checkMicAuxAvailability(isAvailable: Boolean) {
        setMicAuxButtonVisibility(isAvailable)
    }

    /**
     * The icon is refreshed before the button is shown so it matches the current rhythmMode; a
     * hidden button keeps its old icon.
     */
    private fun setMicAuxButtonVisibility(isMicEnabled: Boolean) {
        if (isMicEnabled) {
            setMicAuxButtonIcon()
        }
        if(isMicEnabled) {
            requireView().findViewById<FloatingActionButton>(R.id.micAuxButton).show()
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.micAuxButton).hide()
        }
    }

    /**
     * Game wins over rhythm, and both over the default palette icon; null flags count as false.
     */
    private fun setSceneIcon(animation: AnimationDisplay) {
        if (animation.isGame == true) {
            requireView().findViewById<ImageView>(R.id.sceneIconImageView).setImageResource(R.drawable.ic_puzzle)
        } else if (animation.isRhythm == true) {
            requireView().findViewById<ImageView>(R.id.sceneIconImageView).setImageResource(R.drawable.ic_music)
        } else {
            requireView().findViewById<ImageView>(R.id.sceneIconImageView).setImageResource(R.drawable.ic_palette)
        }
    }

    /**
     * The default palette is applied when the UUID is null, or when no basic animation matches the
     * UUID and the animation has no palette; && binds tighter than ||. With a null animation the
     * safe-call assignment does nothing, so the else branch below runs.
     */
    fun displayCurrentAnimation(animation: AnimationDisplay?) {
        if (animation?.uuid == null || BasicAnimationDAO.getBasicAnimationCopyFromUUID(animation.uuid) == null && animation.palette == null) {
            animation?.palette = PaletteDAO.defaultCustomPaletteCopy
        }
        if (deviceVM.currentAurora.value != null && animation?.palette != null) {

            // An empty animation name falls back to the device's stored scene-name characteristic,
            // or "" when it is absent or not a String.
            val auroraName = if (animation.name.isEmpty()) {
                val aurora = deviceVM.currentAurora.value
                aurora?.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.value as String? ?: ""
            } else {
                animation.name
            }
            setSceneIcon(animation)

            val palette = animation.palette!!
            var coloursToDisplay = palette.coloursArray
            // A single colour is doubled so the drawable always receives at least two entries; for
            // example [c] becomes [c, c].
            if (coloursToDisplay.size == 1) {
                coloursToDisplay = intArrayOf(coloursToDisplay[0], coloursToDisplay[0])
            }
            val currentDrawable: Drawable? = requireView().findViewById<ImageView>(R.id.effectImageView).drawable
            val nextDrawable: Drawable? = coloursToDisplay.getDrawable()
            // The card cross-fades from whatever drawable it showed before to the new colours over
            // 400 ms.
            val transitionDrawable = TransitionDrawable(arrayOf(currentDrawable, nextDrawable))
            requireView().findViewById<ImageView>(R.id.effectImageView).setImageDrawable(transitionDrawable)
            transitionDrawable.startTransition(400)

            // The first palette colour decides the card background and the text and icon colours.
            setCardBackground(coloursToDisplay[0])

            // Names containing "*" are treated as marker names and mapped to localized labels. A
            // name with "*" is non-empty, so auroraName equals animation.name in these checks. A
            // marked name matching none of the markers leaves the displayed text as it was.
            if (!animation.name.contains("*")) {
                if (animation.name.isEmpty()) {
                    val aurora = deviceVM.currentAurora.value
                    val userSceneName = aurora?.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
                    userSceneName?.let {
                        setSceneName(it.stringValue ?: "")
                    }
                } else {
                    JalnerelLog.d(TAG, "setting scene name to ${animation.name}")
                    setSceneName(animation.name)
                }
            } else {
                if (animation.name.contains("*Solid*")) {
                    val basicAnimCopy = BasicAnimationDAO.getBasicAnimationCopyFromUUID(animation.uuid)
                    if (basicAnimCopy != null) {
                        setSceneName(basicAnimCopy.animation.name)
                    } else {
                        // With no local basic-animation copy, one is loaded through the read
                        // controller; only a failed load sets the generic solid label here.
                        launch {
                            if (!deviceVM.loadBasicAnimation((activity as ServiceBoundActivity).readController)) {
                                setSceneName(getString(R.string.solid))
                            }
                        }
                    }
                } else if (auroraName.contains("*Dynamic*")) {
                    setSceneName(getString(R.string.dynamic))
                } else if (auroraName.contains("*Static*")) {
                    setSceneName(getString(R.string.staticAnimation))
                } else if (auroraName.contains("*Shuffle*")) {
                    setSceneName(getString(R.string.shuffle))
                }
            }
            val animationCopy = AnimationDAO.getAnimationCopyFromUUID(animation.uuid)
            isPlayingRhythmScene = animationCopy?.isRhythmAnimation ?: false

        } else {
            // Reached with no accessory or no palette: a null animation shows the not-connected
            // label with connected = false, and any other animation shows the dynamic label.
            JalnerelLog.d(TAG, "Animation or palette is null")
            requireView().findViewById<ImageView>(R.id.sceneIconImageView).setImageResource(R.drawable.ic_palette)
            if (animation == null) {
                setSceneName(getString(R.string.notConnected), false)
            } else {
                setSceneName(getString(R.string.dynamic))
            }
        }
    }

    /**
     * The cached image replaces the live layout; INVISIBLE keeps the layout's space in the card.
     * Both caches are skipped so a rewritten file is reloaded each time. When no cached file
     * exists, nothing is loaded but the visibility switch has already happened.
     */
    fun displayCachedImage(newRotation: Int) {
        JalnerelLog.d(TAG, "Getting cached image from internal storage")
        requireView().findViewById<ImageView>(R.id.cachedLayoutImage).visibility = View.VISIBLE
        requireView().findViewById<ZoomableLayout>(R.id.dashboardLayoutFrame).visibility = View.INVISIBLE
        val currentAurora = deviceVM.currentAurora.value
        val localFile = ImageStoreHelper.getCachedImageFile(context, currentAurora?.layoutCacheFileName)
        localFile?.run {
                JalnerelLog.d(TAG, "displayCachedImage file " + this.absolutePath + "  rotation " + newRotation)
                // Rotation runs before FitCenter, so the rotated bitmap is scaled to the view; a
                // 90 degree turn of a 200x100 image first becomes 100x200.
                Glide
                    .with(this@DashboardDeviceFragment)
                    .load(this)
                    .transform(RotateTransformation(newRotation.toFloat()), FitCenter())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(requireView().findViewById<ImageView>(R.id.cachedLayoutImage))
        }
    }

    /**
     * A dark colour is used as the background with white text and icons; a light one is darkened
     * and paired with black. If the context is gone, only the background changes. Tints go through
     * DrawableCompat.wrap so they apply on older platform drawables too.
     */
    fun setCardBackground(avgRgbValue: Int) {
        if (avgRgbValue.isDark()) {
            requireView().findViewById<ConstraintLayout>(R.id.deviceCardLayout)?.setBackgroundColor(avgRgbValue)
            context?.let {
                val white = ContextCompat.getColor(it, R.color.white)
                requireView().findViewById<TextView>(R.id.sceneNameTextView).setTextColor(white)
                requireView().findViewById<TextView>(R.id.nowPlayingTextView).setTextColor(white)
                requireView().findViewById<ImageView>(R.id.sceneIconImageView).setColorFilter(white)
                DrawableCompat.setTint(
                    DrawableCompat.wrap(requireView().findViewById<ImageView>(R.id.remoteIcon).drawable),
                    white)
                DrawableCompat.setTint(
                    DrawableCompat.wrap(requireView().findViewById<ImageView>(R.id.autoBrightnessIcon).drawable),
                    white)

                DrawableCompat.setTint(
                    DrawableCompat.wrap(requireView().findViewById<ImageView>(R.id.sceneIconImageView).drawable),
                    white)
            }
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.deviceCardLayout)?.setBackgroundColor(avgRgbValue.darken())
            context?.let {
                val black = ContextCompat.getColor(it, R.color.black)
                requireView().findViewById<TextView>(R.id.sceneNameTextView).setTextColor(black)
                requireView().findViewById<TextView>(R.id.nowPlayingTextView).setTextColor(black)
                requireView().findViewById<ImageView>(R.id.sceneIconImageView).setColorFilter(black)
                DrawableCompat.setTint(
                    DrawableCompat.wrap(requireView().findViewById<ImageView>(R.id.remoteIcon).drawable),
                    black)
                DrawableCompat.setTint(
                    DrawableCompat.wrap(requireView().findViewById<ImageView>(R.id.autoBrightnessIcon).drawable),
                    black)
                DrawableCompat.setTint(
                    DrawableCompat.wrap(requireView().findViewById<ImageView>(R.id.sceneIconImageView).drawable),
                    black)
            }
        }
    }

    /**
     * The solid label switches the background to the device's basic colour when one is known.
     * Buttons change only for paired devices: disconnected shows refresh and hides fill and
     * quick-edit, connected does the opposite.
     */
    internal fun setSceneName(sceneName: String, connected: Boolean = true) {
        if (sceneName == getString(R.string.solid)) {
            deviceVM.getBasicColorBackground()?.let {
                this.setCardBackground(it.toInt())
            }
        }
        val currentAurora = deviceVM.currentAurora.value
        if (!connected && currentAurora?.isPaired() == true) {
            requireView().findViewById<FloatingActionButton>(R.id.refreshButton).show()
            requireView().findViewById<FloatingActionButton>(R.id.fillButton).hide()
            requireView().findViewById<FloatingActionButton>(R.id.quickEditButton).hide()
        } else if (currentAurora?.isPaired() == true) {
            requireView().findViewById<FloatingActionButton>(R.id.refreshButton).hide()
            requireView().findViewById<FloatingActionButton>(R.id.fillButton).show()
            requireView().findViewById<FloatingActionButton>(R.id.quickEditButton).show()
        }
        JalnerelLog.d(TAG, "setting scene name $sceneName with Playlist name ${deviceVM.currentPlaylistUUIDCharacteristic.value?.stringValue}")

        // The text is only updated when the device can be connected or when called as
        // disconnected; otherwise the previous name stays on screen.
        if ((deviceVM.currentAurora.value?.canBeConnected() == true) || !connected) {
            var name = sceneName
            // With playlists enabled and a non-blank playlist UUID, the name is prefixed with the
            // playlist name, or the generic playlist label when no stored playlist matches; for
            // example "Evening" and "Sunset" give "Evening - Sunset". Both playlist branches
            // return before the plain assignment at the end.
            if (::deviceVM.isInitialized && deviceVM.currentAurora.value?.playlistEnabled == true) {
                deviceVM.currentPlaylistUUIDCharacteristic.value?.stringValue?.let {
                    if (it.isNotBlank()) {
                        val playlistUUID = deviceVM.currentPlaylistUUIDCharacteristic.value?.stringValue!!
                        val playlistCopy = PlaylistDAO.findPlaylistCopyByUUID(playlistUUID)

                        if (sceneName != getString(R.string.notConnected)) {
                            name = "${playlistCopy?.name ?: getString(R.string.playlist)} - $name"

                            requireView().findViewById<TextView>(R.id.sceneNameTextView).text = name
                            requireView().findViewById<ImageView>(R.id.sceneIconImageView).setImageResource(R.drawable.ic_playlist)
                            // The scene animation lookup is launched after the prefixed text is
                            // set, so the text is visible before it completes.
                            launch {
                                applySceneAnimation(playlistCopy, sceneName)
                            }
                            return
                        } else {
                            // For the not-connected label the name stays unprefixed, and the scene
                            // icon is restored from the current animation.
                            requireView().findViewById<TextView>(R.id.sceneNameTextView).text = name
                            deviceVM.currentAnimation.value?.let { animation ->
                                setSceneIcon(animation)
                            }
                            return
                        }
                    }
                }
            }
            requireView().findViewById<TextView>(R.id.sceneNameTextView).text = name
        }
    }

    /**
     * A basic animation is opened in the basic editor first, whatever the device's reachability.
     * Otherwise editing needs a reachable device: a known animation is started on the device, and
     * a failed start returns without any toast; an unknown UUID opens the creator for a new
     * effect. An unreachable device or null accessory ends in the Wi-Fi toast.
     */
    private fun quickEditButtonPressed(currentDeviceAurora: Accessory?, mainPanelUUID: String) {
        BasicAnimationDAO.getBasicAnimationCopyFromUUID(mainPanelUUID)?.let {
            editBasicAnimation(it)
            return
        }

        val sceneCreatorIntent = intentTo(SceneCreator)
        currentDeviceAurora?.run {
            if (deviceVM.currentAuroraIsReachable.value == true) {
                if (AnimationDAO.getAnimationCopyFromUUID(mainPanelUUID) != null) {
                    val animationToEdit = AnimationDAO.getAnimationCopyFromUUID(mainPanelUUID) ?: return
                    val success = deviceVM.beginAnimation((activity as MainActivity).writeController, this, animationToEdit)
                    if (!success) return
                    deviceVM.updateAnimationCharacteristic()
                    animationToEdit.palette?.let {
                        // The edited palette is recorded as last used before the editor opens.
                        PaletteDAO.setLastUsedPalette(this@DashboardDeviceFragment.context!!, it)
                    }

                    sceneCreatorIntent.putExtra("ANIMATION_UUID_EXTRA", animationToEdit.uuid)
                    sceneCreatorIntent.putExtra("ANIMATION_TYPE_EXTRA", animationToEdit.getAnimationType())
                    sceneCreatorIntent.putExtra("ANIMATION_PLUGIN_TYPE_EXTRA", animationToEdit.pluginType)
                    sceneCreatorIntent.putExtra("ANIMATION_NAME_EXTRA", animationToEdit.name)
                    sceneCreatorIntent.putExtra("IS_EDITING_EFFECT", true)
                } else {
                    sceneCreatorIntent.putExtra("IS_CREATING_NEW_EFFECT", true)
                    sceneCreatorIntent.putExtra("ANIMATION_NAME_EXTRA", deviceVM.currentAnimation.value?.name)
                    sceneCreatorIntent.putExtra("IS_STARTING_PALETTE_TUTORIAL", false)
                }
                sceneCreatorIntent.putExtra("AURORA_UUID_EXTRA", uuid)
                // The request is started from the activity, so the SCENE_EDIT_CREATE_RESULT result reaches the activity's
                // onActivityResult.
                activity?.startActivityForResult(sceneCreatorIntent, MainActivity.SCENE_EDIT_CREATE_RESULT)
                return
            }
        }
        Helpers.sendWifiUnavailableToast()
    }

    /**
     * Same reachability rule as quick edit, but this editor is started without a result request.
     */
    private fun editBasicAnimation(basicAnimation: BasicAnimation) {
        deviceVM.currentAurora.value?.run {
            if (deviceVM.currentAuroraIsReachable.value == true) {
                val basicSceneCreatorIntent = intentTo(BasicSceneCreator)
                basicSceneCreatorIntent.putExtra("IS_CREATING_BASIC_SCENE", true)
                basicSceneCreatorIntent.putExtra("BASICS_UUID_TAG", basicAnimation.uuid)
                basicSceneCreatorIntent.putExtra("ACCESSORY_UUID_TAG", deviceVM.currentAurora.value!!.uuid)
                activity!!.startActivity(basicSceneCreatorIntent)
                return
            }
        }
        Helpers.sendWifiUnavailableToast()
    }

    /**
     * Rotates the bitmap about its origin; createBitmap grows the output to the rotated bounding
     * box, and the final true requests filtering. outWidth and outHeight are not used here, and
     * sizing is left to the FitCenter that follows.
     */
    class RotateTransformation(private val rotateRotationAngle: Float) : BitmapTransformation() {

        override fun transform(
            pool: BitmapPool, toTransform: Bitmap,
            outWidth: Int, outHeight: Int
        ): Bitmap {
            val matrix = Matrix()

            matrix.postRotate(rotateRotationAngle)
            return Bitmap.createBitmap(
                toTransform,
                0,
                0,
                toTransform.width,
                toTransform.height,
                matrix,
                true
            )
        }

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {}
    }

    companion object {
        /**
         * AURORA_UUID_KEY and AURORA_INDEX_KEY are the argument keys onAttach reads; callers must
         * put the UUID as a String and the index as an Int under them.
         */
        const val TAG = "DashboardDeviceFragment"
        const val AURORA_UUID_KEY = "uuid"
        const val AURORA_INDEX_KEY = "index"
    }

}
