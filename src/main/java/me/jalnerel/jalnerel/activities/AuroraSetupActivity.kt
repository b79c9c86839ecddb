/*
 * Guides a newly added light-panel device through naming, orienting its layout, assigning a home
 * and room, and a closing screen, then returns the device uuid to the caller. The current step is
 * held in vm.currentSetupStep. The Next and back buttons move it by one, and its observer swaps
 * the visible views, saves the name on entering step 1, and finishes the activity for any value
 * outside 0 to 3. Meanwhile setupUI registers the device with the cloud; a successful registration
 * sets provisionStatus to 0, which starts the backup check, and the closing screen reads that
 * check's results to offer a backup or a restore. Restore progress and layout changes arrive as
 * broadcasts, received only while the activity is resumed.
 */
package me.jalnerel.jalnerel.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import io.realm.Case
import io.realm.Realm

import java.nio.charset.StandardCharsets

import kotlinx.android.synthetic.main.activity_setup_aurora.*

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.onboarding.OnboardingActivity
import me.jalnerel.jalnerel.customui.panel.AuroraView
import me.jalnerel.jalnerel.customui.panel.CanvasView
import me.jalnerel.jalnerel.customui.panel.LinesView
import me.jalnerel.jalnerel.customui.panel.Panel
import me.jalnerel.jalnerel.customui.panel.PanelView
import me.jalnerel.jalnerel.customui.panel.UlpView
import me.jalnerel.jalnerel.customui.panel.ZoomableLayout
import me.jalnerel.jalnerel.customui.text.EmojiExcludeFilter
import me.jalnerel.jalnerel.dialogfragments.DeviceRestoreStatusFragment
import me.jalnerel.jalnerel.homekitclient.auroraNetworking.WACRequest
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Aurora
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.toFormattedDate
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.viewmodels.pairing.DeviceRestoreViewModel

import org.json.JSONException
import org.json.JSONObject
import org.koin.android.ext.android.inject

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Of the PanelView listener callbacks, only auroraViewRecenter and auroraOrientationFinished act;
 * the others are empty or, for auroraViewPanelShouldChangeColor, return false.
 */
class AuroraSetupActivity : ServiceBoundActivity(), PanelView.AuroraViewListener {

    companion object {
        const val FROM_DASHBOARD = 100
        /**
         * Matches whitespace, then "50", then two ":xx" groups of lowercase hex, so "Shapes
         * 50:ab:cd" becomes "Shapes" after trimming; uppercase hex digits are not matched and stay
         * in the name.
         */
        private const val MAC_ADDRESS_REGEX = "\\s50([:][a-f0-9]{2}){2}?"
        private const val TAG = "AuroraSetupActivity"
        /**
         * When this extra is present, both back and Next finish the activity at once; the value
         * "orientation" opens directly on the layout-rotation step.
         */
        const val SINGLE_STEP_KEY = "SINGLE_STEP"
        const val SINGLE_STEP_ORIENTATION = "orientation"
    }

    private lateinit var vm: DeviceRestoreViewModel

    /**
     * Set in onCreate from the ACCESSORY_UUID_TAG extra; if it is null the activity finishes
     * before setup, which is why later methods use !! on it.
     */
    internal var accessoryCopy: Accessory? = null
    private lateinit var deviceLayoutView: PanelView
    private val jalnerelNetworking: JalnerelNetworking by inject()

    private var layoutCharacteristic: Characteristic? = null
    private var orientationCharacteristic: Characteristic? = null
    private var defaultName: String? = null

    private var isSingleStep = false
    /**
     * Set once the user finishes rotating the layout, so Next does not write the orientation a
     * second time.
     */
    private var layoutViewRotated = false

    override fun finish() {
        // Remember where this device sits in the current room's panel list (-1 if absent)
        val cardPosition = HomeDAO.lightPanelsForCurrentRoom().indexOfFirst { it.uuid == accessoryCopy?.uuid }
        SharedPreferenceHelpers.putAuroraCardPosition(this@AuroraSetupActivity, cardPosition)
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.extras?.apply {
            // A missing extra becomes "" here, and the finder's result for it decides whether
            // setup continues.
            val uuid = this.getString("ACCESSORY_UUID_TAG", "")
            accessoryCopy = AccessoryRealmFinder.findAccessoryCopyFromUUID(uuid)

            accessoryCopy?.apply {
                // Both characteristics are read once from this copy; loadLayoutView later reads
                // these same objects rather than querying again.
                orientationCharacteristic = getCharacteristic(
                    "A18E7901-CFA1-4D37-A10F-0071CEEEEEBD",
                    "A18E7904-CFA1-4D37-A10F-0071CEEEEEBD"
                )
                layoutCharacteristic = getCharacteristic(
                    "A18E7901-CFA1-4D37-A10F-0071CEEEEEBD",
                    "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD"
                )
            }
        }

        if (accessoryCopy == null) {
            Log.e(TAG, "No Aurora with that uuid!")
            finish()
            return
        }

        // setupUI must run first because it calls setContentView, and the views used by the step
        // observers and by the filter below exist only after that.
        setupUI()
        setupViewModel()

        // This runs after setupViewModel so that the step it sets replaces the initial 0.
        intent.extras?.getString(SINGLE_STEP_KEY)?.apply {
            isSingleStep = true
            when (this) {
                SINGLE_STEP_ORIENTATION -> {
                    singleStepOrientation()
                }
            }
        }
        // The filter is added after setupUI has placed the default name, so it applies only to
        // later edits.
        deviceNameEditText.filters = Array<InputFilter>(1) { EmojiExcludeFilter() }

    }


    /**
     * Builds the screen, prefills the name field with the device name stripped by
     * MAC_ADDRESS_REGEX, creates the layout view and starts cloud registration.
     */
    private fun setupUI() {
        setContentView(R.layout.activity_setup_aurora)
        setupToolbarView()
        // Example: a stored name of "Canvas 50:1f:2e " gives "Canvas".
        defaultName = accessoryCopy!!.name!!
            .replaceFirst(MAC_ADDRESS_REGEX.toRegex(), "").trim()

        // The watcher is attached before setText, so the prefilled name is validated at once and
        // the error text is shown if it clashes.
        deviceNameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                errorTextView.visibility =
                    if (isAuroraNameUnique(s.toString().trim(), accessoryCopy!!.uuid)) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })

        deviceNameEditText.setText(defaultName)

        // Puts the cursor after the prefilled name, or at 0 when it is null.
        deviceNameEditText.setSelection(defaultName?.length ?: 0)

        // Posting defers the duplicate check until after the current main-thread work, when the
        // field already holds the default name.
        deviceNameEditText.post {
            checkForDuplicateAuroras()
        }

        setupLayoutView()
        initDeviceProvisioning()
    }

    /**
     * The step values are 0 name, 1 layout, 2 home and room, 3 completion; any other value,
     * including -1 from back on step 0 or 4 from Next on step 3, finishes with RESULT_OK.
     */
    private fun setupViewModel() {
        vm = ViewModelProvider(this).get(DeviceRestoreViewModel::class.java)


        // Setup ViewModel
        vm.currentSetupStep.observe(this, Observer {
            it?.let {
                when (it) {
                    0 -> {
                        showNameDeviceView()
                    }
                    // Entering step 1 re-checks the name, because Next does not validate before
                    // advancing.
                    1 -> {
                        errorTextView.visibility =
                            if (isAuroraNameUnique(
                                    deviceNameEditText.text.toString().trim(),
                                    accessoryCopy!!.uuid
                                )
                            ) View.INVISIBLE else View.VISIBLE

                        // An invalid name stops here: nothing is saved, the layout view is not
                        // shown and the step goes back to the name.
                        if (errorTextView.visibility == View.VISIBLE) {
                            Helpers.sendCustomToast(R.string.enterAnUniqueNameForAurora)
                            vm.currentSetupStep.value = 0
                            return@Observer
                        }
                        // Only a valid name reaches here; the rename is saved before the layout
                        // view is shown.
                        hideKeyboard()
                        addAccessory()
                        showLayoutView()
                    }

                    // Starts onboarding on top of this activity; this activity stays on its step
                    // until it is shown again.
                    2 -> {
                        showHomeRoomView()
                    }
                    3 -> {
                        showSetupComplete()
                    }
                    else -> {
                        setupCompleted()
                    }
                }
            }
        })

        vm.currentSetupStep.value = 0

        // 0 means the cloud registration in initDeviceProvisioning succeeded, which is the only
        // place the backup check starts.
        vm.provisionStatus.observe(this, Observer {
            it?.let {
                if (it == 0)
                    checkForDeviceBackUp()
            }
        })

        // 0 ends setup; a negative value marks provisioning as failed; positive values are
        // ignored.
        vm.restoreFinishedStatus.observe(this, Observer{
            it?.let {
                if (it == 0) {
                    setupCompleted()
                } else if (it < 0){
                    vm.provisionStatus.value = -1
                }
            }
        })
    }

    /**
     * The first matching device flag picks the view class, in the order Aurora, Canvas, ULP or
     * Elements, then Lines.
     */
    private fun setupLayoutView() {
        when {
            accessoryCopy!!.isAurora -> {
                deviceLayoutView = AuroraView(baseContext)
            }
            accessoryCopy!!.isCanvas -> {
                deviceLayoutView = CanvasView(baseContext)
            }
            accessoryCopy!!.isULP || accessoryCopy!!.isElements -> {
                deviceLayoutView = UlpView(baseContext)
            }
            accessoryCopy!!.isLines -> {
                deviceLayoutView = LinesView(baseContext)
            }
        }

        JalnerelLog.d("PAN", "Added view to zoomable layout")
        // The view is added to the ZoomableLayout, whose recenter() auroraViewRecenter calls.
        findViewById<ZoomableLayout>(R.id.zoomableLayout).addView(deviceLayoutView)

        // Starts from an empty layout in setup mode; loadLayoutView then fills in the device's
        // real layout and rotation.
        deviceLayoutView.initWithLayoutString("")
        deviceLayoutView.setSetUpMode(true)
        deviceLayoutView.listener = this
        loadLayoutView()
    }

    /**
     * Also called from the broadcast receiver when this device's layout characteristic changes, so
     * it must cope with being run more than once.
     */
    internal fun loadLayoutView() {
        if (accessoryCopy != null) {

            layoutCharacteristic?.let { layout ->
                val layoutString = layout.stringValue

                if (layoutString != null && layoutString.isNotEmpty()) {
                    if (accessoryCopy!!.isAurora) {
                        try {
                            // Aurora layouts are stored as Base64 of an ASCII JSON object whose
                            // "layoutData" field holds the layout string; other device types store
                            // the layout string directly.
                            val decoded = String(
                                Base64.decode(layout.stringValue, Base64.DEFAULT),
                                StandardCharsets.US_ASCII
                            )
                            JalnerelLog.d(TAG, "Layout string: " + decoded)
                            val layoutJson = JSONObject(decoded)

                            deviceLayoutView.updateLayoutString(
                                layoutJson.getString("layoutData")
                            )
                        } catch (e: JSONException) {
                            JalnerelLog.d(TAG, "Could not load panel JSON: " + e.message)
                        }
                    } else if (accessoryCopy!!.isCanvas || accessoryCopy!!.isULP || accessoryCopy!!.isElements
                        || accessoryCopy!!.isLines
                    ) {
                        JalnerelLog.d(TAG, "Layout string: " + layout.stringValue)

                        layout.stringValue?.let { deviceLayoutView.updateLayoutString(it) }
                    }
                } else {
                    JalnerelLog.d(TAG, "Layout String null")
                }
            } ?: JalnerelLog.d(TAG, "Layout Characteristic null")

            // The orientation value must be a Number; it is applied as the view's rotation angle
            // and the zoomable layout is then recentered to fit the rotated shape.
            orientationCharacteristic?.let {
                deviceLayoutView.rotationAngle = (it.value as Number).toFloat()
                auroraViewRecenter()
            }

        } else {
            JalnerelLog.d(TAG, "Aurora accessoryCopy null")
        }
    }

    /**
     * Checks for other records of the same physical device via the ("3E", "30") characteristic and
     * warns when the DAO reports more than one.
     */
    private fun checkForDuplicateAuroras() {
        accessoryCopy?.let {
            val deviceIdCharac: Characteristic? = it.getCharacteristic("3E", "30")

            deviceIdCharac?.apply {
                // The DAO returns a count and may delete records; only a count above 1 shows the
                // non-cancelable notice.
                val duplicates = AccessoryDAO.checkAndDeleteDuplicate(this, it.uuid!!, this@AuroraSetupActivity)
                
                if (duplicates > 1) {
                    AlertDialog.Builder(this@AuroraSetupActivity)
                        .setTitle(R.string.duplicateDevicePromptTitle)
                        .setMessage(R.string.duplicateDevicePromptMessage)
                        .setPositiveButton(R.string.ok) { _, _ -> }
                        .setCancelable(false)
                        .create()
                        .show()
                }

                // The name check is run again after the DAO call, with the current field text.
                errorTextView.visibility =
                    if (isAuroraNameUnique(deviceNameEditText.text.toString().trim(), it.uuid)
                    ) View.INVISIBLE else View.VISIBLE
            }
        }
    }

    /**
     * Sets the view-model fields that showSetupComplete reads: whether to show a backup popup,
     * whether a backup exists, and its date.
     */
    private fun checkForDeviceBackUp() {
        if (User.isUserLoggedIn) {
            // enable back up popup for cloud login
            // check for any back ups

            val statusCharacteristic = accessoryCopy!!.getCharacteristic(
                "A18EB901-CFA1-4D37-A10F-0071CEEEEEBD",
                "A18EB902-CFA1-4D37-A10F-0071CEEEEEBD"
            )

            JalnerelLog.d(TAG, " sssss ${statusCharacteristic?.value}")

            // The comparison is with a Long, so the characteristic value must be stored as a Long
            // for either branch to match; any other value sets nothing.
            if (statusCharacteristic?.value == 0L) {
                // The response maps device ids to Long values; a missing key means no backup
                // exists for this device.
                jalnerelNetworking.checkBackUpDate(Accessory.getJalnerelId(accessoryCopy!!), object : Callback<Map<String, Long>> {
                    override fun success(t: Map<String, Long>, response: Response?) {
                        if (!(t.containsKey(Accessory.getJalnerelId(accessoryCopy!!)))) {
                            // was no back-up
                            vm.shouldShowEnableBackupPopup.value = true
                        } else {
                            // was a back-up
                            vm.shouldShowEnableBackupPopup.value = true
                            // showBackup switches the closing prompt from offering a new backup to
                            // offering a restore.
                            vm.showBackup = true

                            val jalnerelId = Accessory.getJalnerelId(accessoryCopy!!)

                            if (jalnerelId.isBlank()) {
                                return
                            }

                            // getValue is safe here because the key was checked above; the Long is
                            // formatted for the restore prompt text.
                            vm.backupDate = t.getValue(jalnerelId).toFormattedDate()
                        }
                    }

                    // A failed lookup still shows the enable-backup prompt, the same as having no
                    // backup.
                    override fun failure(error: RetrofitError?) {
                        JalnerelLog.d(TAG, "check back up failed ${error?.message}")
                        vm.shouldShowEnableBackupPopup.value = true
                    }

                })
            } else if (statusCharacteristic?.value == 1L) {
                vm.shouldShowEnableBackupPopup.value = true
            }
        } else {
            // Users who are not logged in always get the enable-backup prompt.
            vm.shouldShowEnableBackupPopup.value = true
        }
    }

    private fun showEnableBackUpPrompt() {
        JalnerelLog.d(TAG, "showing Enable Back up Prompt")
        // Non-cancelable, so one of the two buttons must be chosen; back up writes cloud-sync
        // value 2 and not now writes 1, and nothing is written if writeController is null.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.deviceRestoreCreateTitle))
            .setMessage(
                String.format(
                    getString(R.string.deviceRestoreCreateDescription),
                    accessoryCopy!!.name
                )
            )
            .setPositiveButton(R.string.deviceRestorePromptBackUp) { _, _ ->
                writeController?.let { controller ->
                    accessoryCopy?.let { accessory ->
                        controller.writeCloudSync(accessory, 2, null)
                    }
                }
            }
            .setNegativeButton(R.string.notNow) { _, _ ->
                writeController?.let { controller ->
                    accessoryCopy?.let { accessory ->
                        controller.writeCloudSync(accessory, 1, null)
                    }
                }
            }
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * Offers restore, sync current (the same value 2 as the backup button above) or cancel (value
     * 1), with date filled into the message.
     */
    private fun showBackUpPrompt(date: String) {
        JalnerelLog.d(TAG, "showing Back up Restore Prompt")

        accessoryCopy!!.getCharacteristic(
            "A18EB901-CFA1-4D37-A10F-0071CEEEEEBD",
            "A18EB902-CFA1-4D37-A10F-0071CEEEEEBD"
        )

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.deviceRestoreFromBackUpTitle))
            .setMessage(
                String.format(
                    getString(R.string.deviceRestoreFromBackUpDescription),
                    date
                )
            )
            .setPositiveButton(R.string.restore) { _, _ ->
                writeController?.let { controller ->
                    val accessory = accessoryCopy ?: return@setPositiveButton
                    controller.writeCloudRestore(accessory, true, null)
                }
                // The progress dialog opens even when writeController is null and no restore was
                // written.
                showBackUpProgress()
            }
            .setNegativeButton(R.string.deviceRestorePromptSyncCurrent) { _, _ ->
                writeController?.let { controller ->
                    accessoryCopy?.let { accessory ->
                        controller.writeCloudSync(accessory, 2, null)
                    }
                }
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                writeController?.let { controller ->
                    accessoryCopy?.let { accessory ->
                        controller.writeCloudSync(accessory, 1, null)
                    }
                }

            }
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * On API 23 and up the status bar turns transparent and the layout is drawn under it, so the
     * toolbar gets a 24 dp top margin to stay below the bar.
     */
    private fun setupToolbarView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarColor)
        }

        // This overrides the status bar color set just above on API 23 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, Helpers.dpToPx(24), 0, 0)
            toolbar.layoutParams = params
        }

        nextButton.setText(R.string.next)
        nextButton.setOnClickListener { nextButtonPressed() }
        backButton.setOnClickListener { onBackPressed() }
    }

    private fun showBackUpProgress() {
        val fragment = DeviceRestoreStatusFragment.newInstance()
        fragment.show(supportFragmentManager, "DeviceRestoreStatusFragment")
    }

    /**
     * Outside single-step mode, back steps down one; from step 0 this gives -1, which the observer
     * treats as finished.
     */
    override fun onBackPressed() {
        if (isSingleStep) {
            setupCompleted()
            return
        }
        // A null step counts as 0, so back then gives -1.
        vm.currentSetupStep.value = (vm.currentSetupStep.value ?: 0) - 1
    }

    /**
     * The caller receives the device uuid under ACCESSORY_UUID_TAG with RESULT_OK, even when the
     * user leaves from the first step.
     */
    private fun setupCompleted() {
        val returnIntent = Intent()
        //adding the extras into the intent so the calling activity can handle them.
        returnIntent.putExtra("ACCESSORY_UUID_TAG", accessoryCopy!!.uuid)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * On step 1, if the user never finished a rotation, the view's current angle is written as the
     * orientation before moving on.
     */
    private fun nextButtonPressed() {
        if (vm.currentSetupStep.value == 1 && !layoutViewRotated) {
            // Float remainder keeps the sign: 450 becomes 90, 360 becomes 0, and -30 stays -30.
            val rotatedAngle = deviceLayoutView.rotationAngle % 360

            if (accessoryCopy != null) {
                writeController?.writeOrientation(accessoryCopy!!, rotatedAngle, null)
            }
        }

        if (isSingleStep) {
            setupCompleted()
            return
        }
        // A null step counts as 0, so Next then moves to 1.
        vm.currentSetupStep.value = (vm.currentSetupStep.value ?: 0) + 1
    }

    /**
     * The assignAccessoryTag extra tells onboarding which device to place in a home and room.
     */
    private fun showHomeRoomView() {
        startActivity(Intent(this, OnboardingActivity::class.java)
                .putExtra("Onboarding", true)
                .putExtra("assignAccessoryTag", accessoryCopy?.uuid)
        )
    }

    /**
     * Step 0 shows the name field with the keyboard forced open and hides back, so leaving step 0
     * uses the system back key.
     */
    private fun showNameDeviceView() {
        titleText.setText(R.string.nameYourDevice)
        descriptionLabel.setText(R.string.whatDoYouWantToCall)
        deviceSetupContainer.visibility = View.VISIBLE
        deviceNameEditText.visibility = View.VISIBLE
        deviceNameEditText.requestFocus()
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        backButton.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the layout container's space in the page.
        zoomableLayoutContainer.visibility = View.INVISIBLE
    }

    /**
     * The description text depends only on isAurora; every other device type gets the Canvas text.
     */
    private fun showLayoutView() {
        titleText.setText(R.string.configureYourDevice)
        descriptionLabel.setText(
            if (accessoryCopy!!.isAurora)
                R.string.onboardingLPRotateDevice
            else
                R.string.onboardingCanvasRotateDevice
        )
        deviceNameEditText.visibility = View.GONE
        backButton.visibility = View.VISIBLE
        nextButton.setText(R.string.next)
        deviceSetupContainer.visibility = View.VISIBLE
        // The layout container appears 200 ms after the rest of step 1 is shown.
        Handler().postDelayed({
            zoomableLayoutContainer.visibility = View.VISIBLE
        }, 200)
    }

    /**
     * Fades the setup container out and then the completion layout in, and shows a backup prompt
     * if checkForDeviceBackUp asked for one by now.
     */
    private fun showSetupComplete() {
        val animFadeIn = AnimationUtils.loadAnimation(applicationContext, android.R.anim.fade_in)

        animFadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                setupCompleteLayout.visibility = View.VISIBLE
            }

            override fun onAnimationStart(animation: Animation) {
            }

        })

        val animFadeOut = AnimationUtils.loadAnimation(applicationContext, android.R.anim.fade_out)

        animFadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            // The fade-in starts only when the fade-out ends, so the two layouts never show
            // together.
            override fun onAnimationEnd(animation: Animation) {
                deviceSetupContainer.visibility = View.GONE
                setupCompleteLayout.startAnimation(animFadeIn)
            }

            override fun onAnimationStart(animation: Animation) {
            }

        })
        deviceSetupContainer.startAnimation(animFadeOut)
        nextButton.setText(R.string.done)

        // These fields are read once, here; a backup check that completes after step 3 has been
        // reached shows no prompt.
        if (vm.shouldShowEnableBackupPopup.value == true) {
            if (vm.showBackup) {
                showBackUpPrompt(vm.backupDate)
            } else {
                showEnableBackUpPrompt()
            }
        }
    }

    /**
     * Registers the device with the cloud unless it is already provisioned, using the string from
     * the ("3E", A18E8903…) characteristic with null characters removed and the device's id.
     */
    private fun initDeviceProvisioning() {
        accessoryCopy?.let { accessory ->
            val nanakoChar = accessory.getCharacteristic("3E", "A18E8903-CFA1-4D37-A10F-0071CEEEEEBD")
            // Null characters are stripped before use; a missing characteristic or value gives
            // null and stops here.
            val npkString = nanakoChar?.stringValue?.let { Helpers.removeNullCharacters(it) }

            if (npkString == null) {
                Log.e(TAG, "NPK is null")
                return
            }

            val serialNumber = Accessory.getJalnerelId(accessory)
            if (serialNumber.isBlank()) {
                Log.e(TAG, "Serial number is blank")
                return
            }

            // An already provisioned device does not set provisionStatus, so checkForDeviceBackUp
            // is not started from here.
            if (Helpers.isAccessoryProvisioned(this, accessory)) {
                return
            }

            // The callback arrives later, so vm, which setupViewModel assigns right after setupUI,
            // exists by then.
            jalnerelNetworking.addDeviceToCloud(npkString, serialNumber, object : Callback<Void> {
                override fun success(aVoid: Void?, response: Response) {
                    // The device is marked provisioned before status 0 is posted to the UI thread,
                    // where its observer starts the backup check.
                    AccessoryDAO.setAccessoryProvisioned(serialNumber)
                    runOnUiThread {
                        vm.provisionStatus.value = 0
                    }
                }

                // Any failure sets -1; only a non-null error also queues an "ADD" provisioning job
                // in the application.
                override fun failure(error: RetrofitError?) {
                    vm.provisionStatus.value = -1
                    if (error != null) {
                        val app = application as JalnerelApplication
                        app.addDeviceProvisioningJobInBackground(accessory, "ADD")
                    }
                }
            })
        }
    }

    /**
     * Returns false for an empty name or a case-insensitive, non-deleted match among homes, rooms,
     * scenes and other devices, and as a side effect sets errorTextView to the first matching
     * reason.
     */
    private fun isAuroraNameUnique(name: String, uuid: String?): Boolean {
        // Callers trim first, so a name of only spaces reaches here as empty.
        if (name.isEmpty()) {
            errorTextView.setText(R.string.nameCannotBeEmpty)
            return false
        }

        // The Realm instance is closed when the block ends, including on the early returns.
        // Example: "kitchen" clashes with a room named "Kitchen" and yields roomNameAlreadyExists.
        Realm.getDefaultInstance().use { realm ->
            if (realm.where(Home::class.java)
                    .notEqualTo("uuid", "")
                    .equalTo("name", name, Case.INSENSITIVE)
                    .equalTo("deleted", false)
                    .findFirst() != null
            ) {
                errorTextView.setText(R.string.homeNameAlreadyExists)
                return false
            }

            if (realm.where(Room::class.java)
                    .notEqualTo("uuid", "")
                    .equalTo("name", name, Case.INSENSITIVE)
                    .equalTo("deleted", false)
                    .findFirst() != null
            ) {
                errorTextView.setText(R.string.roomNameAlreadyExists)
                return false
            }

            if (realm.where(ActionSet::class.java)
                    .notEqualTo("uuid", "")
                    .equalTo("name", name, Case.INSENSITIVE)
                    .equalTo("deleted", false)
                    .findFirst() != null
            ) {
                errorTextView.setText(R.string.sceneNameAlreadyExists)
                return false
            }

            // The device's own record is excluded by uuid, so keeping its current name is allowed.
            if (realm.where(Accessory::class.java)
                    .notEqualTo("uuid", uuid)
                    .equalTo("name", name, Case.INSENSITIVE)
                    .equalTo("deleted", false)
                    .findFirst() != null
            ) {
                errorTextView.setText(R.string.deviceNameAlreadyExists)
                return false
            }

        }
        return true
    }

    /**
     * Saves the trimmed name for this uuid asynchronously, clears the WAC_IN_USE flag, then asks
     * for a forced automatic home sync.
     */
    private fun addAccessory() {
        AccessoryDAO.renameAndSaveAsync(
            accessoryCopy?.uuid ?: "",
            deviceNameEditText.text.toString().trim()
        )

        WACRequest.WAC_IN_USE = false

        HomeSyncV2.getInstance(this).tryToAutoSync(true)
    }


    /**
     * Hides the keyboard only if it is currently accepting text, using the content view's window
     * token.
     */
    private fun hideKeyboard() {
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isAcceptingText) {
            imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
        }
    }

    /**
     * Registered in onResume and removed in onPause, so broadcasts sent while paused are not
     * received.
     */
    private val updateReciever = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED" -> {
                    if (intent.extras != null) {
                        val uuid = intent.extras?.getString("ACCESSORY_UUID_KEY", "") ?: ""
                        val characteristicUuid = intent.extras?.getString("CHARACTERISTIC_UUID_KEY", "") ?: ""

                        val accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(uuid)
                        val characteristic = Characteristic.findCharacteristicCopyFromUUID(characteristicUuid)

                        // Only layout changes for this activity's device reload the view; other
                        // characteristics and devices are ignored.
                        if (accessory != null && accessoryCopy != null && accessory.uuid == accessoryCopy!!.uuid) {
                            if (characteristic!!.type == "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD") {
                                loadLayoutView()
                            }
                        }
                    }
                }

                "me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_CHANGED" -> {

                    // Progress values are posted on the UI thread; -1 is used when the extra is
                    // absent.
                    runOnUiThread {
                        vm.restoreProgress.value =
                            intent.getIntExtra("ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG", -1)
                    }
                }

                "me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_COMPLETED" -> {
                    runOnUiThread {
                        // A status of 0 ends setup through the restoreFinishedStatus observer.
                        if (intent.getIntExtra("ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG", -1) == 0) {
                            vm.restoreFinishedStatus.value = 0
                            JalnerelLog.d(TAG, "backup finish success")
                        } else {
                            // Any other status is passed on only if the extra is present: negative
                            // values mark provisioning as failed, positive ones are ignored by the
                            // observer.
                            if (intent.hasExtra("ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG")) {
                                vm.restoreFinishedStatus.value =
                                    intent.getIntExtra(
                                        "ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG",
                                        -1
                                    )
                            }
                            JalnerelLog.d(TAG, "backup finish failure")
                        }
                    }
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()

        val filter = IntentFilter()

        filter.addAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")
        filter.addAction("me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_CHANGED")
        filter.addAction("me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_COMPLETED")

        registerReceiver(updateReciever, filter)
    }

    override fun onPause() {
        super.onPause()

        unregisterReceiver(updateReciever)
    }


    override fun auroraViewPanelColorChanged() {
    }

    override fun auroraViewPanelShouldChangeColor(panel: Panel): Boolean {
        return false
    }

    override fun auroraViewPanelPressed(panel: Panel) {
    }

    override fun auroraViewBrightnessChanged(aurora: Aurora) {
    }

    override fun auroraViewBrightnessFinished(aurora: Aurora) {
    }

    /**
     * The zoomable layout is looked up on each call, so a missing view just skips the recenter.
     */
    override fun auroraViewRecenter() {
        findViewById<ZoomableLayout>(R.id.zoomableLayout)?.recenter()
    }

    override fun auroraViewBrightnessStarted(aurora: Aurora) {}

    /**
     * Writes the angle as reported, without the % 360 that nextButtonPressed applies.
     */
    override fun auroraOrientationFinished(rotationAngle: Float) {
        layoutViewRotated = true
        if (accessoryCopy != null) {
            writeController?.writeOrientation(accessoryCopy!!, rotationAngle, null)
        }
    }

    /**
     * Opens directly on the layout step, with back hidden and Next relabeled to done.
     */
    private fun singleStepOrientation() {
        showLayoutView()
        // Step 1 makes the observer run its step-1 branch, including the name check and the rename
        // save, once the activity has started.
        vm.currentSetupStep.value = 1
        backButton.visibility = View.INVISIBLE
        nextButton.text = getString(R.string.done)
    }
}
