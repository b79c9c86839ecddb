/*
 * Shows the detail page for one discover effect, whose UUID arrives in the launching intent, and
 * lets the user save that effect's animation to their accessories. The view model publishes the
 * effect, its animation, the accessory list and download state. Observers set up in setupViewModel
 * push these into the header views and into the inner adapter. The adapter lays out feature rows,
 * a device header, an optional "all" row and one row per accessory. A download tap runs through
 * checkAnimationCount, then an optional overwrite prompt, then saveAnimation and the view model;
 * the outcome returns through saveAnimationToastFlow into showToast.
 */
package me.jalnerel.jalnerel.activities.discover

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.appbar.CollapsingToolbarLayout
import io.realm.Realm
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.onEach
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ReportSceneActivity
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.ColourPaletteDrawable
import me.jalnerel.jalnerel.customui.discover.DiscoverSceneDetailAccessoryCell
import me.jalnerel.jalnerel.customui.discover.DiscoverSceneDetailFeatureCell
import me.jalnerel.jalnerel.customui.discover.DiscoverSceneDetailHeaderCell
import me.jalnerel.jalnerel.dialogfragments.DeviceSelectDialogFragment
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.nanoleafclient.EffectRequest
import me.jalnerel.jalnerel.utilities.DiscoverPreviewController
import me.jalnerel.jalnerel.utilities.observeInLifecycle
import me.jalnerel.jalnerel.viewmodels.discover.DiscoverSceneDetailViewModel
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Runs coroutines on the main dispatcher through MainScope delegation, and acts as the listener
 * for the preview controller and for the accessory and feature cells built by the adapter.
 */
class DiscoverSceneDetailActivity :
    ServiceBoundActivity(),
    CoroutineScope by MainScope(),
    DiscoverPreviewController.DiscoverPreviewControllerListener,
    DiscoverSceneDetailAccessoryCell.DiscoverSceneDetailAccessoryCellListener,
    DiscoverSceneDetailFeatureCell.DiscoverSceneDetailFeatureCellListener {

    /**
     * Obtained lazily through viewModels(), so it is scoped to this activity and kept across
     * configuration changes.
     */
    private val viewModel: DiscoverSceneDetailViewModel by viewModels()

    /**
     * Kept so showDeviceSelectorPage can tell whether a selector dialog is already on screen and
     * avoid opening a second one.
     */
    private var deviceSelectDialogFragment: DeviceSelectDialogFragment? = null
    /**
     * The LiveData observers in setupViewModel write into this adapter, so it must be assigned
     * before setupViewModel runs.
     */
    private lateinit var recyclerViewAdapter: AccessoriesRecyclerViewAdapter

    /**
     * The adapter is created and attached first, then observers are registered, then the effect
     * UUID is handed to the view model, so the first emissions find the adapter ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover_scene_detail)

        recyclerViewAdapter = AccessoriesRecyclerViewAdapter()

        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        recyclerView.adapter = recyclerViewAdapter

        setupViewModel()

        // Only an intent whose extras lack EFFECT_UUID finishes the activity. If the intent has no
        // extras at all, no UUID is set and the screen stays open. The early return also skips
        // wiring the report and back buttons.
        if (intent != null && intent.extras != null) {
            val effectUUID = intent.extras?.getString("EFFECT_UUID")

            if (effectUUID == null) {
                finish()
                return
            }

            viewModel.setEffectUUID(effectUUID)
        }

        val reportTextView = findViewById<AppCompatTextView>(R.id.reportTextView)
        reportTextView.setOnClickListener(View.OnClickListener {
            val reportSceneIntent = Intent(this, ReportSceneActivity::class.java)
            // Passes the UUID of the effect loaded so far. This is null if the effect LiveData has
            // not emitted yet.
            reportSceneIntent.putExtra("DISCOVER_ACTION_EFFECT_INTENT_EXTRA", viewModel.effect.value?.uuid)
            // The result comes back to onActivityResult, which only forwards it to the superclass.
            startActivityForResult(reportSceneIntent, REPORT_REQUEST_CODE)
        })
        val backButton = findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener {
            this.finish()
        }
    }

    /**********************************************************************************************
     *                                      Shared Functions
     */

    override fun onResume() {
        super.onResume()
        // The listener is registered on resume and cleared on pause, so preview controller
        // callbacks reach only the activity in the foreground.
        DiscoverPreviewController.setDiscoverPreviewControllerListener(this)
    }

    override fun onPause() {
        super.onPause()
        DiscoverPreviewController.setDiscoverPreviewControllerListener(null)
    }

    /**
     * The effect is observed twice: once to fill the header views and once to feed the adapter.
     * downloadedAccessories only triggers a redraw, because the adapter reads download state from
     * viewModel.hasAccessoryDownloaded while binding rows.
     */
    private fun setupViewModel() {
        viewModel.effect.observe(this) {
            setupEffect(it)
        }

        viewModel.animation.observe(this) {
            recyclerViewAdapter.setAnimation(it)
        }

        viewModel.accessories.observe(this) {
            recyclerViewAdapter.setAccessories(it)
        }

        viewModel.downloadedAccessories.observe(this) {
            recyclerViewAdapter.notifyDataSetChanged()
        }

        viewModel.effect.observe(this) {
            recyclerViewAdapter.setEffect(it)
        }

        // Shows the colour-mapping dialog first. The reason is passed to showToast only from that
        // dialog's callback, and a null reason there takes the success path.
        viewModel.elementsWarningFlow.onEach { reason ->
            Helpers.showElementsColorMappingDialog(this) {
                showToast(reason)
            }
        }.observeInLifecycle(this)

        // Emits the save outcome: null means the save succeeded, and a FAILURE_REASON selects the
        // error toast.
        viewModel.saveAnimationToastFlow.onEach { reason ->
            showToast(reason)
        }.observeInLifecycle(this)
    }

    /**
     * Fills the header views from the effect. The author line prefers the display name and falls
     * back to the username. If neither is present, the author text is left as the layout set it.
     */
    private fun setupEffect(effect: Effect) {
        val sceneNameTextView: AppCompatTextView = findViewById(R.id.sceneNameTextView)
        sceneNameTextView.text = effect.effectName

        if (effect.creator?.getDisplayName() != null) {
            val authorTextView: AppCompatTextView = findViewById(R.id.sceneAuthorTextView)
            authorTextView.text = getString(R.string.byUser, effect.creator?.getDisplayName())
        } else if (effect.creator?.getUsername() != null) {
            val authorTextView: AppCompatTextView = findViewById(R.id.sceneAuthorTextView)
            authorTextView.text = getString(R.string.byUser, effect.creator?.getUsername())
        }

        // Without an image URL, the header image area shrinks to 56dp and the body is pushed down
        // by the same amount. For example, at density 2.75 the result is 154px, and at density 1.5
        // it is 84px, because toInt truncates.
        if (effect.imageUrl != null) {
            val sceneImageView: ImageView = findViewById(R.id.sceneImageView)
            Glide.with(this).load(effect.imageUrl).into(sceneImageView)
        } else {
            val actualDimension = (56 * baseContext.resources.displayMetrics.density).toInt()

            val sceneHeaderAppBar: ConstraintLayout =
                findViewById(R.id.sceneHeaderAppBar)
            val lp =
                sceneHeaderAppBar.layoutParams as CollapsingToolbarLayout.LayoutParams
            findViewById<ImageView>(R.id.sceneImageView).setBackgroundColor(
                resources.getColor(
                    R.color.backgroundColor
                )
            )
            lp.height = actualDimension

            val sceneBodyAppBar: ConstraintLayout =
                findViewById(R.id.sceneBodyAppBar)
            val params =
                sceneBodyAppBar.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, actualDimension, 0, 0)
            // The params object is assigned back to the view so that the new top margin is
            // applied.
            findViewById<ConstraintLayout>(R.id.sceneBodyAppBar).layoutParams = params
        }

        if (!effect.isFeatured) {
            val featuredIconImageView: ImageView = findViewById(R.id.featuredIconImageView)
            featuredIconImageView.visibility = View.GONE
        }

        // The date is formatted with the default locale's date style and shown under the
        // upload-date label.
        effect.createdAt?.let {
            val dateFormat = SimpleDateFormat.getDateInstance()
            val updatedDateTextView: AppCompatTextView = findViewById(R.id.updatedDateTextView)
            updatedDateTextView.text = getString(R.string.uploadDate, dateFormat.format(it))
        }

        if (effect.effectDescription != null) {
            // The view is looked up as nullable and written with a safe call, so a layout without
            // this view does not throw here.
            val sceneDescriptionTextView: AppCompatTextView? = findViewById(R.id.sceneDescriptionTextView)
            sceneDescriptionTextView?.text = effect.effectDescription
        }

        val downloadTextView: AppCompatTextView = findViewById(R.id.sceneDownloadTextView)
        downloadTextView.text = effect.downloads.toString()

        // The palette drawable is set only when a colour array exists. The outline clipping below
        // is applied in every case.
        if (effect.palette?.coloursArray != null) {
            val colorsImageView: ImageView = findViewById(R.id.sceneColoursImageView)
            var colorsArray = effect.palette!!.coloursArray!!.toMutableList()
            val colorsDrawable = ColourPaletteDrawable(colorsArray)
            colorsImageView.setImageDrawable(colorsDrawable)
        }
        val colorsImageView: ImageView = findViewById(R.id.sceneColoursImageView)
        colorsImageView.clipToOutline = true

        // The icon is chosen in priority order: music type, then interactive type or interactive
        // feature, then the colour icon. A null effectType is compared as an empty string, so it
        // fails both type checks.
        if (Effect.EffectType.MUSIC.equalsName(effect.effectType ?: "")) {
            val sceneIconImageView: ImageView = findViewById(R.id.sceneIconImageView)
            sceneIconImageView.setImageResource(R.drawable.ic_music)
        } else if (Effect.EffectType.INTERACTIVE.equalsName(effect.effectType ?: "") || effect.hasFeature(
                Effect.EffectFeature.INTERACTIVE
            )
        ) {
            val sceneIconImageView: ImageView = findViewById(R.id.sceneIconImageView)
            sceneIconImageView.setImageResource(R.drawable.ic_puzzle)
        } else {
            val sceneIconImageView: ImageView = findViewById(R.id.sceneIconImageView)
            sceneIconImageView.setImageResource(R.drawable.ic_colour)
        }
    }

    /**********************************************************************************************
     *                                  Activity Result Functions
     */

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**********************************************************************************************
     *                                  DiscoverPreviewControllerListener
     */

    override fun showDeviceSelectorPage(autoSelect: Boolean) {
        // Opens a new selector only when none was created yet or the last one is no longer
        // visible. The dialog starts with the controller's current accessory UUIDs selected and
        // offers the full UUID list as recommended.
        if (deviceSelectDialogFragment == null || !deviceSelectDialogFragment!!.isVisible) {
            val selectedAccessiories = DiscoverPreviewController.getAccessoryUUIDS()
            val recommendedAccessories = DiscoverPreviewController.getAllAccessoryUUIDS()
            val accessories = DeviceSelectDialogFragment.newInstance(
                selectedAccessiories,
                object : DeviceSelectDialogFragment.DeviceSelectDialogFragmentListener {
                    override fun devicesSelected(deviceUuids: List<String>) {
                        // The chosen UUIDs are written back to the preview controller together
                        // with this activity.
                        DiscoverPreviewController.setAccessoryUUIDS(deviceUuids, this@DiscoverSceneDetailActivity)
                    }
                },
                true,
                recommendedAccessories
            )
            deviceSelectDialogFragment = accessories
            deviceSelectDialogFragment!!.show(
                supportFragmentManager,
                TAG
            )
        }
    }

    /**********************************************************************************************
     *                                  Local Functions
     */

    private fun checkAnimationCount(accessory: Accessory?, animation: Animation) {
        // Does nothing for a null accessory. Reachability is read from the Realm copy found by
        // UUID, not from the passed object. The return statements inside the inline lambdas exit
        // the whole method when the UUID is null, and use still closes the Realm instance.
        accessory?.let { safeAccessory ->
            Realm.getDefaultInstance().use { realm ->
                val auroraAccessory =
                    realm.where(Accessory::class.java)
                        .equalTo("uuid", safeAccessory.uuid)
                        .findFirst()
                if (auroraAccessory?.isReachable != true) {
                    Helpers.sendDeviceNotReachableToast()
                } else {
                    var showFailureToast = false
                    if (safeAccessory.isLightPanel) {
                        val animationCount = AnimationDAO.animationsForAccessory(
                            safeAccessory.uuid ?: return, realm
                        ).size
                        // Light panels are refused at 50 or more stored animations for that
                        // accessory.
                        if (animationCount >= 50) {
                            showFailureToast = true
                        }
                    }
                    if (!showFailureToast && safeAccessory.isEssentials) {
                        var effectCount = realm.where(SimpleScene::class.java)
                            .equalTo("accessoryUuid", safeAccessory.uuid ?: return).findAll().size
                        // Essentials devices are refused at 12 or more stored SimpleScene records.
                        // This check is skipped if the light-panel limit already failed.
                        if (effectCount >= 12) {
                            showFailureToast = true
                        }
                    }
                    if (!showFailureToast) {
                        var animationName = viewModel.effect.value?.effectName
                        // Any name containing "*" becomes an empty string, and a non-null
                        // alternate name from the view model replaces the result. For example,
                        // "Sunset*" becomes "", and with an alternate name of "Evening" it becomes
                        // "Evening".
                        animationName = if (animationName?.contains("*") == true) {
                            ""
                        } else {
                            animationName ?: ""
                        }

                        val alternateName = viewModel.alternateName
                        if (alternateName.value != null) {
                            animationName = alternateName.value!!
                        }
                        // Light panels are compared against their Animation records and every
                        // other accessory against SimpleScene records. The first exact name match
                        // opens the overwrite prompt instead of saving directly.
                        val animationsForDevice = if (safeAccessory.isLightPanel) {
                            realm.where(Animation::class.java)
                                .equalTo("accessoryUuid", safeAccessory.uuid)
                                .findAll().toList()
                        } else {
                            realm.where(SimpleScene::class.java)
                                .equalTo("accessoryUuid", safeAccessory.uuid)
                                .findAll().toList()
                        }
                        var animationExists = false
                        for (x in animationsForDevice) {
                            val animName = when (x) {
                                is Animation -> x.name
                                is SimpleScene -> x.name
                                else -> continue
                            }
                            if (animName == animationName) {
                                displayOverwritePrompt(safeAccessory, animation, animationName)
                                animationExists = true
                                break
                            }
                        }
                        if (!animationExists) {
                            saveAnimation(safeAccessory, animation, animationName)
                        }
                    } else {
                        // Logs the failed save as an analytics event, then shows the
                        // too-many-animations dialog without dimming the screen behind it.
                        JalnerelApplication.mLoggingInstance
                            .sendFirebaseEvent("Aurora Tab", "save failed")
                        val dialog = AlertDialog.Builder(this)
                            .setMessage(R.string.tooManyAnimations)
                            .setPositiveButton(R.string.ok) { dialog1: DialogInterface, _ ->
                                dialog1.dismiss()
                            }
                            .create()
                        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        dialog.show()
                    }
                }
            }
        }
    }

    /**
     * Only the positive button saves. Dismissing the dialog any other way leaves the stored
     * animation untouched. Confirming goes through the same rhythm checks in saveAnimation.
     */
    private fun displayOverwritePrompt(
        auroraAccessory: Accessory,
        animation: Animation,
        animationName: String
    ) {
        val dialog = AlertDialog.Builder(this)
            .setMessage(
                String.format(
                    getString(R.string.auroraAnimationOverwrite),
                    auroraAccessory.name
                )
            )
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                saveAnimation(auroraAccessory, animation, animationName)
            }.create()
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.show()
    }

    /**
     * A rhythm animation needs the rhythm module to be connected, which is checked first, and then
     * compatible. Only when those checks pass does the view model perform the save, using
     * writeController; its result arrives later through saveAnimationToastFlow.
     */
    private fun saveAnimation(
        auroraAccessory: Accessory,
        animation: Animation,
        animationName: String
    ) {
        if (animation.isRhythmAnimation && !auroraAccessory.isRhythmConnected()) {
            Helpers.showRhythmRequiredMessage(this)
        } else if (animation.isRhythmAnimation && !auroraAccessory.isRhythmCompatible()) {
            val messageResId = R.string.rhythmSoftwareUpgradeNeededMessage
            Helpers.showRhythmUpgradeNeededMessage(this, getString(messageResId))
        } else {
            viewModel.saveAnimation(auroraAccessory, animation, animationName, writeController)
        }
    }

    /**
     * Runs only on the success path of showToast. It reports the save to the server for the
     * current effect UUID, sends nothing when the UUID is null, and only logs the outcome.
     */
    private fun incrementDownloadCount() {
        JalnerelLog.d(TAG, "Incrementing download count for effect: ${viewModel.effect.value?.effectName!!}")
        val request = EffectRequest()
        viewModel.effect.value?.uuid?.let { uuid ->
            request.saveAnimation(uuid, object : Callback<Void> {
                override fun success(aVoid: Void?, response: Response) {
                    JalnerelLog.d(TAG, "Download count was successfully incremented")
                }

                override fun failure(error: RetrofitError) {
                    Log.e(
                        TAG,
                        "There was an error incrementing the download count for: ${viewModel.effect.value?.effectName!!}",
                        error
                    )
                }
            })
        }
    }

    /**
     * A null reason means success: it shows the saved toast, bumps the server download count and
     * offers the review prompt anchored in the coordinator layout. A non-null reason goes to
     * showErrorToast.
     */
    fun showToast(reason: Constants.FAILURE_REASON?) {
        reason?.let {
            showErrorToast(it)
        } ?: run {
            Helpers.sendCustomToast(R.string.animationSaved)
            incrementDownloadCount()
            Helpers.showReviewPrompt(this, findViewById(R.id.coordinatorLayout))
        }
    }

    /**
     * Wi-Fi and connection failures get their dedicated toasts. Every other reason gets the
     * generic scene error.
     */
    private fun showErrorToast(reason: Constants.FAILURE_REASON) {
        when (reason) {
            Constants.FAILURE_REASON.WIFI_UNAVAILABLE -> Helpers.sendWifiUnavailableToast()
            Constants.FAILURE_REASON.NO_CONNECTION -> Helpers.sendDeviceNotReachableToast()
            else -> Helpers.showErrorToast(R.string.errorGettingScene)
        }
    }

    /**
     * Lays out the rows in this order: features header, touch feature, an optional interactive
     * feature, device header, an optional "all" row, then the accessories. For example, a
     * non-interactive effect with 3 accessories gives 0 features header, 1 touch, 2 device header,
     * 3 all, and 4 to 6 devices.
     */
    inner class AccessoriesRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Each of these fields is replaced by its setter from a view-model observer, and every
         * setter redraws the whole list.
         */
        private var animation: Animation? = null
        private var effect: Effect? = null
        private var accessories: List<Accessory> = listOf()

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // The two header types share one layout, and the two feature types share another.
            // Every other type, including the "all" row, uses the accessory cell.
            return when (viewType) {
                CELL_TYPE_FEATURE_HEADER -> {
                    val layoutView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.cell_discover_scene_detail_header, parent, false)
                    DiscoverSceneDetailHeaderCell(layoutView)
                }

                CELL_TYPE_TOUCH_FEATURE,
                CELL_TYPE_INTERACTIVE_FEATURE -> {
                    val layoutView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.cell_discover_scene_detail_feature, parent, false)
                    DiscoverSceneDetailFeatureCell(
                        layoutView,
                        this@DiscoverSceneDetailActivity
                    )
                }

                CELL_TYPE_DEVICE_HEADER -> {
                    val layoutView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.cell_discover_scene_detail_header, parent, false)
                    DiscoverSceneDetailHeaderCell(layoutView)
                }

                else -> {
                    val layoutView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.cell_discover_scene_detail_accessory, parent, false)
                    DiscoverSceneDetailAccessoryCell(
                        layoutView,
                        this@DiscoverSceneDetailActivity
                    )
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The safe casts skip binding when a holder does not match the type computed for its
            // position.
            when (getItemViewType(position)) {
                CELL_TYPE_FEATURE_HEADER ->
                    (holder as? DiscoverSceneDetailHeaderCell)?.bind(R.string.features)

                CELL_TYPE_TOUCH_FEATURE ->
                    (holder as? DiscoverSceneDetailFeatureCell)?.bind(CELL_TYPE_TOUCH_FEATURE)

                CELL_TYPE_INTERACTIVE_FEATURE ->
                    (holder as? DiscoverSceneDetailFeatureCell)?.bind(CELL_TYPE_INTERACTIVE_FEATURE)

                CELL_TYPE_DEVICE_HEADER ->
                    (holder as? DiscoverSceneDetailHeaderCell)?.bind(R.string.download_scene_on)

                // The "all" row binds a null accessory. downloadPressed treats a null accessory as
                // saving to every accessory not yet downloaded.
                CELL_TYPE_DEVICE_ALL ->
                    (holder as? DiscoverSceneDetailAccessoryCell)?.bind(
                        null,
                        animation,
                        false
                    )

                CELL_TYPE_DEVICE -> {
                    // The position is converted to an index in accessories by getDeviceOffset,
                    // which must agree with getItemViewType.
                    val accessory = accessories[getDeviceOffset(position)]
                    (holder as? DiscoverSceneDetailAccessoryCell)?.bind(
                        accessory,
                        animation,
                        viewModel.hasAccessoryDownloaded(accessory)
                    )
                }
            }

        }

        override fun getItemCount(): Int {
            // There are 3 fixed rows (features header, touch, device header), plus 1 for an
            // interactive effect. For example, an interactive effect with 1 accessory gives 4 + 1
            // = 5 rows, with no "all" row.
            val effectCount: Int = if (effect?.isInteractive() == true) 4 else 3
            var deviceCount = accessories.size
            deviceCount = if (shouldAddAllCell()) deviceCount + 1 else deviceCount
            return effectCount + deviceCount
        }

        fun setAccessories(accessories: List<Accessory>) {
            this.accessories = accessories
            notifyDataSetChanged()
        }

        fun setEffect(effect: Effect) {
            this.effect = effect
            notifyDataSetChanged()
        }

        fun setAnimation(animation: Animation) {
            this.animation = animation
            notifyDataSetChanged()
        }

        private fun shouldAddAllCell(): Boolean {
            // With zero or one accessory, no "all" row is added.
            return accessories.size > 1
        }

        /**
         * Walks the positions past the feature rows, then subtracts them. For example, for a
         * non-interactive effect with 2 accessories, position 3 gives offset 1, which is the "all"
         * row, and position 4 gives offset 2, which is a device.
         */
        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                // Header position
                return CELL_TYPE_FEATURE_HEADER
            } else if (position == 1) {
                // Touch feature
                return CELL_TYPE_TOUCH_FEATURE
            }

            var offsetPosition = position

            if (effect?.isInteractive() == true) {
                if (position == 2) {
                    return CELL_TYPE_INTERACTIVE_FEATURE
                }

                offsetPosition -= 1
            }

            offsetPosition -= 2

            if (offsetPosition == 0) {
                return CELL_TYPE_DEVICE_HEADER
            }

            val shouldAddAllCell: Boolean = shouldAddAllCell()

            if (shouldAddAllCell && offsetPosition == 1) {
                return CELL_TYPE_DEVICE_ALL
            }

            return CELL_TYPE_DEVICE
        }

        /**
         * Skips 3 fixed rows, 1 more for an interactive effect, and 1 more when the "all" row
         * exists. For example, for a non-interactive effect with 3 accessories, position 4 gives 4
         * - 3 - 1 = 0, the first accessory.
         */
        private fun getDeviceOffset(position: Int): Int {
            var offset = 2

            offset += 1

            if (effect?.isInteractive() == true) {
                offset += 1
            }

            var offsetPosition = position - offset

            if (shouldAddAllCell()) {
                offsetPosition -= 1
            }

            return offsetPosition
        }
    }

    /**********************************************************************************************
     *                                  DiscoverSceneDetailAccessoryCellListener
     */

    override fun downloadPressed(accessory: Accessory?) {
        // Does nothing until the animation has loaded. A null accessory runs the check for each
        // accessory not yet downloaded, which can open several dialogs in turn. A specific
        // accessory is checked even if it has already downloaded, so a matching name leads to the
        // overwrite prompt.
        if (viewModel.animation.value != null) {
            if (accessory == null) {
                viewModel.accessories.value?.forEach { accessory ->
                    if (!viewModel.hasAccessoryDownloaded(accessory)) {
                        checkAnimationCount(accessory, viewModel.animation.value!!)
                    }
                }
            } else {
                checkAnimationCount(accessory, viewModel.animation.value!!)
            }

        }
    }

    /**********************************************************************************************
     *                                  DiscoverSceneDetailFeatureCellListener
     */

    override fun featurePressed(featureType: Int) {

        // Maps the feature row type to a title and a message. Any unknown type falls back to the
        // interactive strings.
        AlertDialog.Builder(this)
            .setTitle(
                when (featureType) {
                    CELL_TYPE_TOUCH_FEATURE -> R.string.touch
                    CELL_TYPE_INTERACTIVE_FEATURE -> R.string.interactive
                    else -> R.string.interactive
                }
            )
            .setMessage(
                when (featureType) {
                    CELL_TYPE_TOUCH_FEATURE -> R.string.scene_touch_message
                    CELL_TYPE_INTERACTIVE_FEATURE -> R.string.scene_interactive_message
                    else -> R.string.interactive
                }
            )
            .setPositiveButton(
                R.string.ok
            ) { dialog, _ -> dialog.dismiss() }
            .create().show()
    }

    /**********************************************************************************************
     *                                  Seizure warning
     */
    override fun showSeizureWarningDiscover(): Boolean {
        // Answers the listener's seizure-warning query with false for this screen.
        return false
    }

    /**********************************************************************************************
     *                                      Constants
     */

    companion object {
        /**
         * Used both as the log tag and as the fragment tag for the device selector dialog.
         */
        private const val TAG = "DiscoverSceneDetail"

        private const val REPORT_REQUEST_CODE = 6969

        /**
         * Adapter view types. The touch and interactive values are also passed to the feature
         * cell's bind method and compared in featurePressed.
         */
        private const val CELL_TYPE_FEATURE_HEADER = 0
        private const val CELL_TYPE_TOUCH_FEATURE = 1
        private const val CELL_TYPE_INTERACTIVE_FEATURE = 2
        private const val CELL_TYPE_DEVICE_HEADER = 3
        private const val CELL_TYPE_DEVICE_ALL = 4
        private const val CELL_TYPE_DEVICE = 5
    }

}
