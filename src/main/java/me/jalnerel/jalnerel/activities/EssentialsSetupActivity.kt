/*
 * Runs a step-by-step setup screen for the one accessory whose UUID arrives in the launching
 * intent. An integer step in DeviceRestoreViewModel's LiveData picks what is shown: Next adds 2,
 * Back subtracts 1, and the observer maps 0, 2, 4 and every other value to naming, saving plus
 * home/room assignment, the completion screen, and returning RESULT_OK. A name must not match,
 * case-insensitively, any non-deleted home, room, scene or other accessory in Realm; this is
 * checked while typing and again before saving. Separately, a provisioning status of 0 starts a
 * backup check whose outcome picks which backup prompt the completion screen shows. Broadcasts
 * received while the activity is resumed feed restore progress and results back into the view
 * model.
 */
package me.jalnerel.jalnerel.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import io.realm.Case
import io.realm.Realm

import kotlinx.android.synthetic.main.activity_setup_aurora.*

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.toFormattedDate
import me.jalnerel.jalnerel.activities.onboarding.OnboardingActivity
import me.jalnerel.jalnerel.customui.panel.Panel
import me.jalnerel.jalnerel.customui.panel.PanelView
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
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.viewmodels.pairing.DeviceRestoreViewModel

import org.koin.android.ext.android.inject

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Of the panel-view callbacks, only recentering and orientation do any work here; the rest are
 * empty.
 */
class EssentialsSetupActivity : ServiceBoundActivity(), PanelView.AuroraViewListener {
	private val jalnerelNetworking by inject<JalnerelNetworking >()
	/**
	 * Looked up by UUID in onCreate. When nothing is found, the activity finishes before any UI is
	 * built, which is why later code uses !! on it.
	 */
	var accessoryCopy: Accessory? = null
	private val vm: DeviceRestoreViewModel by viewModels()
	private var layoutViewRotated = false
	/**
	 * Accessory name with the first MAC_ADDRESS_REGEX match removed and trimmed; it becomes the
	 * initial text of the name field.
	 */
	private var defaultName: String ?= null
	override fun finish() {
		// Stores where this accessory sits among the current room's light panels. indexOfFirst
		// yields -1 when no panel matches, including the early finish in onCreate when
		// accessoryCopy is null.
		val currentPosition = HomeDAO.lightPanelsForCurrentRoom().indexOfFirst { lightPanel -> lightPanel.uuid == accessoryCopy?.uuid }
		SharedPreferenceHelpers.putAuroraCardPosition(this, currentPosition)
		super.finish()
	}

	companion object {
		/**
		 * Matches whitespace, then "50", then exactly two colon-plus-lowercase-hex pairs. So
		 * replaceFirst plus trim turns "Lamp 50:ab:cd" into "Lamp"; uppercase hex pairs do not
		 * match and stay in the name.
		 */
		private const val MAC_ADDRESS_REGEX = "\\s50([:][a-f0-9]{2}){2}?"
		const val SINGLE_STEP_KEY = "SINGLE_STEP"
		const val SINGLE_STEP_ORIENTATION = "orientation"
		const val SINGLE_STEP_NO_ANIMATION = "noAnimation"
		private const val TAG = "EssentialSetupActivity"
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The !! throws when the intent has no extras at all. A missing key yields "", which the
		// blank check treats the same as an unknown UUID.
		val accessoryUUID = intent.extras!!.getString("ACCESSORY_UUID_TAG", "")
		if (!accessoryUUID.isNullOrBlank()) {
			accessoryCopy = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessoryUUID)
		}
		if (accessoryCopy == null) {
			Log.e(TAG, "No Essential with that uuid!")
			finish()
			return
		}
		// The UI must exist before the view model is set up, because setting the step to 0
		// immediately runs an observer that touches the views.
		setupUI()
		setupViewModel()
		// The filter is assigned only after setupUI has already put the default name into the
		// field.
		deviceNameEditText.filters = arrayOf<InputFilter>(EmojiExcludeFilter())
	}

	private fun setupUI(){
		setContentView(R.layout.activity_setup_aurora)
		setupToolbarView()
		val parsedName = accessoryCopy!!.name!!.replaceFirst(Regex(MAC_ADDRESS_REGEX), "").trim()
		defaultName = parsedName
		// The watcher is added before setText, so setting the default name already runs the
		// uniqueness check and shows or hides the error.
		deviceNameEditText.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(editable: Editable) {
				errorTextView.visibility = if(isEssentialsNameUnique(editable.toString().trim(), accessoryCopy!!.uuid)) View.INVISIBLE else View.VISIBLE
			}

			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			}
		})
		deviceNameEditText.setText(defaultName)
		deviceNameEditText.setSelection(defaultName?.length ?: 0)
		// Posted so the duplicate check and its dialog run after the current layout pass, not in
		// the middle of onCreate.
		deviceNameEditText.post {
			checkForDuplicateEssentials()
		}
		setupLayoutView()
	}

	private fun setupViewModel(){
		// Example trace: start at 0 (name view); Next gives 2 (validate, save, open onboarding);
		// Next gives 4 (completion screen); Next gives 6, which falls to else and finishes. Back
		// from 0 gives -1 and Back from 2 gives 1, and both also reach setupCompleted.
		vm.currentSetupStep.observe(this, Observer {

			when (it){
				null -> {
				}
				0 -> {
					showNameDeviceView()
				}
				2 -> {
					// The name is checked again here because the watcher only shows the error. A
					// refused name puts the step back to 0.
					if (isEssentialsNameUnique(deviceNameEditText.text.toString().trim(), accessoryCopy!!.uuid)){
						errorTextView.visibility = View.INVISIBLE
						hideKeyboard()
						addAccessory()
						showHomeRoomView()
					}else {
						errorTextView.visibility = View.VISIBLE
						Helpers.sendCustomToast(R.string.enterAnUniqueNameForAurora)
						// Setting 0 runs this observer again, so the name view is shown once more.
						vm.currentSetupStep.value = 0
					}
				}
				4 -> {
					showSetupComplete()
				}
				else -> {
					setupCompleted()
				}
			}
		})

		vm.currentSetupStep.value = 0

		// Only status 0 starts the backup check. A failed restore later sets this to -1, which
		// does not restart it.
		vm.provisionStatus.observe(this, Observer {
			if(it == 0){
				checkForDeviceBackUp()
			}
		})

		// Status 0 means the restore succeeded and setup ends. In the branch below, elvis binds
		// tighter than <, so a null status counts as 0 and is ignored, while any negative status
		// sets provisionStatus to -1.
		vm.restoreFinishedStatus.observe(this, Observer {
			if(it == 0){
				setupCompleted()
			}
			else if(it?: 0 < 0) {
				vm.provisionStatus.value = -1
			}
		})
	}

	/**
	 * Returns early when the characteristic or its string value is missing; in that case the error
	 * refresh at the end is skipped too.
	 */
	private fun checkForDuplicateEssentials() {
		val characteristic = accessoryCopy?.getCharacteristic("3E", "30")
		if (characteristic?.stringValue == null) return
		// Check for duplicate Auroras
		val numDupes = AccessoryDAO.checkAndDeleteDuplicate(characteristic, accessoryCopy?.uuid!!, this)
		// A count above 1 shows a blocking dialog with a single OK button that does nothing more.
		if (numDupes > 1) {
			// Display a prompt
			AlertDialog.Builder(this).setTitle(R.string.duplicateDevicePromptTitle)
					.setMessage(R.string.duplicateDevicePromptMessage)
					.setPositiveButton(
							R.string.ok
					) { _, _ -> }.setCancelable(false).create().show()
		}

		errorTextView.visibility = if(isEssentialsNameUnique(deviceNameEditText.text.toString().trim(), accessoryCopy!!.uuid)) View.INVISIBLE else View.VISIBLE
	}

	/**
	 * Backup decision: a logged-out user, or a characteristic value of 1, gets the enable-backup
	 * prompt. A value of 0 asks the server for a backup date first. Any other value, or a missing
	 * characteristic, leaves shouldShowEnableBackupPopup untouched here.
	 */
	private fun checkForDeviceBackUp() {
		if(User.isUserLoggedIn) {
			val characteristic = accessoryCopy!!.getCharacteristic("A18EB901-CFA1-4D37-A10F-0071CEEEEEBD", "A18EB902-CFA1-4D37-A10F-0071CEEEEEBD")
			JalnerelLog.d(TAG, " sssss ${characteristic?.value}")
			if(characteristic?.value == 0L) {
				jalnerelNetworking.checkBackUpDate(Accessory.getJalnerelId(accessoryCopy!!), object : Callback<Map<String, Long>> {
					override fun failure(error: RetrofitError?) {
						JalnerelLog.d(TAG, "check back up failed ${error?.message}")
						vm.shouldShowEnableBackupPopup.value = true
					}

					// Both branches turn the popup on. Only a response containing this device's id
					// switches to the restore prompt, and the date is formatted only when that id
					// is not blank.
					override fun success(t: Map<String, Long>, response: Response?) {
						if (!t.containsKey(Accessory.getJalnerelId(accessoryCopy!!))) {
							vm.shouldShowEnableBackupPopup.value = true
						} else {
							vm.shouldShowEnableBackupPopup.value = true
							vm.showBackup = true
							val jalnerelId = Accessory.getJalnerelId(accessoryCopy!!)
							if (jalnerelId.isNotBlank()) {
								vm.backupDate = t.getValue(jalnerelId).toFormattedDate()
							}

						}
					}

				})
			} else if (characteristic?.value == 1L) {
				vm.shouldShowEnableBackupPopup.value = true
			}
		}
			else {
			vm.shouldShowEnableBackupPopup.value = true
		}
	}

	/**
	 * Back Up writes cloud sync value 2 and Not Now writes 1. Either write is skipped when
	 * writeController or accessoryCopy is null.
	 */
	private fun showEnableBackUpPrompt(){
		JalnerelLog.d(TAG, "showing Enable Back up Prompt")
		AlertDialog.Builder(this)
			.setTitle(getString(R.string.deviceRestoreCreateTitle))
			.setMessage(String.format(getString(R.string.deviceRestoreCreateDescription), accessoryCopy!!.name))
			.setPositiveButton(R.string.deviceRestorePromptBackUp) { _, _ ->
				writeController?.writeCloudSync(accessoryCopy ?: return@setPositiveButton, 2, null)
			}
			.setNegativeButton(R.string.notNow) { _, _ ->
				writeController?.writeCloudSync(accessoryCopy ?: return@setNegativeButton, 1, null)
			}
			.setCancelable(false).create().show()

	}

	/**
	 * Offers three choices: Restore writes a cloud restore and opens the progress dialog, Sync
	 * Current writes sync value 2, and Cancel writes sync value 1.
	 */
	private fun showBackUpPrompt(date : String){
		JalnerelLog.d(TAG, "showing Back up Restore Prompt")
		val characteristic = accessoryCopy!!.getCharacteristic("A18EB901-CFA1-4D37-A10F-0071CEEEEEBD", "A18EB902-CFA1-4D37-A10F-0071CEEEEEBD")
		AlertDialog.Builder(this)
			.setTitle(getString(R.string.deviceRestoreFromBackUpTitle))
			.setMessage(String.format(getString(R.string.deviceRestoreFromBackUpDescription), date))
			.setPositiveButton(R.string.restore) { _, _ ->
				writeController?.writeCloudRestore(accessoryCopy ?: return@setPositiveButton, true, null)
				// The dialog is shown right after the restore write is issued. The result arrives
				// later through the ACCESSORY_RESTORE_PROGRESS broadcasts handled by
				// updateReciever.
				showBackUpProgress()
			}
			.setNegativeButton(R.string.deviceRestorePromptSyncCurrent) { _, _ ->
				writeController?.writeCloudSync(accessoryCopy ?: return@setNegativeButton, 2, null)
			}
			.setNeutralButton(R.string.cancel) { _, _ ->
				writeController?.writeCloudSync(accessoryCopy ?: return@setNeutralButton, 1, null)
			}
			.setCancelable(false).create().show()
	}

	private fun setupToolbarView() {
		// Set status bar color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarColor)
		}
		// On M and above, the transparent colour replaces the one set just before it. Fullscreen
		// layout draws content under the status bar, so the toolbar is pushed down by a 24dp top
		// margin.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
			val decor = window.decorView
			decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			val layoutParams = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			)
			layoutParams.setMargins(0, Helpers.dpToPx(24), 0, 0)
			toolbar.layoutParams = layoutParams
		}

		nextButton.setText(R.string.next)
		nextButton.setOnClickListener { nextButtonPressed() }

		backButton.setOnClickListener { onBackPressed() }
	}

	private fun showBackUpProgress() {
		DeviceRestoreStatusFragment.newInstance().show(supportFragmentManager, "DeviceRestoreStatusFragment")
	}

	/**
	 * super is not called, so Back never closes the activity directly; it always goes through the
	 * step observer, where odd or negative steps finish with RESULT_OK.
	 */
	override fun onBackPressed() {
		vm.currentSetupStep.value = (vm.currentSetupStep.value ?: 0) - 1
	}

	private fun setupCompleted() {
		val intent = Intent()
		intent.putExtra("ACCESSORY_UUID_TAG", accessoryCopy!!.uuid)
		setResult(RESULT_OK, intent)
		finish()
	}

	private fun nextButtonPressed() {
		// Steps of 2 leave room for odd values, which Back produces and the observer treats as
		// finishing.
		vm.currentSetupStep.value = (vm.currentSetupStep.value ?: 0) + 2
	}

	/**
	 * Opens onboarding with the accessory UUID so it can be assigned to a home and room; this
	 * activity stays underneath.
	 */
	private fun showHomeRoomView(){
		startActivity(Intent(this, OnboardingActivity::class.java)
			.putExtra("Onboarding", true).putExtra("assignAccessoryTag", accessoryCopy?.uuid))
	}

	private fun showNameDeviceView() {

		titleText.setText(R.string.nameYourDevice)
		descriptionLabel.setText(R.string.whatDoYouWantToCall)
		deviceSetupContainer.visibility = View.VISIBLE
		deviceNameEditText.visibility = View.VISIBLE
		deviceNameEditText.requestFocus()
		backButton.visibility = View.GONE
		zoomableLayoutContainer.visibility = View.GONE
	}

	private fun showLayoutView(){
		titleText.setText(R.string.configureYourDevice)
		descriptionLabel.setText(if (accessoryCopy!!.isAurora) R.string.onboardingLPRotateDevice else R.string.onboardingCanvasRotateDevice)
		deviceNameEditText.visibility = View.GONE
		backButton.visibility = View.VISIBLE
		nextButton.setText(R.string.next)
		deviceSetupContainer.visibility = View.VISIBLE
		zoomableLayoutContainer.visibility = View.VISIBLE
		zoomableLayout.post {
			zoomableLayout.recenter()
		}
	}

	private fun setupLayoutView() {
		JalnerelLog.d("PAN", "Added empty view to zoomable layout")
	}


	/**
	 * Chained fades: when the setup container's fade-out ends, the container is hidden and the
	 * completion layout fades in, becoming visible once the fade-in ends. The backup prompt, when
	 * any is set, is shown right away rather than after the animations.
	 */
	private fun showSetupComplete() {
		val animFadeIn = AnimationUtils.loadAnimation(applicationContext, android.R.anim.fade_in)
		animFadeIn.setAnimationListener(object : Animation.AnimationListener{
			override fun onAnimationRepeat(animation: Animation) {}
			override fun onAnimationStart(animation: Animation) {}
			override fun onAnimationEnd(animation: Animation) {
				setupCompleteLayout.visibility = View.VISIBLE
			}

		})

		val animFadeOut = AnimationUtils.loadAnimation(applicationContext, android.R.anim.fade_out)
		animFadeOut.setAnimationListener(object : Animation.AnimationListener{
			override fun onAnimationRepeat(animation: Animation) {}
			override fun onAnimationStart(animation: Animation) {}
			override fun onAnimationEnd(animation: Animation) {
				deviceSetupContainer.visibility = View.GONE
				setupCompleteLayout.startAnimation(animFadeIn)
			}
		})

		deviceSetupContainer.startAnimation(animFadeOut)
		nextButton.setText(R.string.done)
		// showBackup is set only when the server reported a backup for this device. Otherwise the
		// enable-backup prompt is used.
		if (vm.shouldShowEnableBackupPopup.value == true) {
			if (vm.showBackup)
				showBackUpPrompt(vm.backupDate)
			else showEnableBackUpPrompt()
		}
	}

	/**
	 * Checks in a fixed order: empty, homes, rooms, scenes, other accessories. The first conflict
	 * sets its own message and returns false. Only the error text is set here; callers decide
	 * visibility.
	 */
	private fun isEssentialsNameUnique(name: String, accessoryUuidToIgnore: String?): Boolean {
		if (name.isEmpty()) {
			errorTextView.setText(R.string.nameCannotBeEmpty)
			return false
		}
		val realm = Realm.getDefaultInstance()
		var isNameUnique = true
		val errorTextView = findViewById<TextView>(R.id.errorTextView)

		// use closes the Realm instance even on the early returns inside the block.
		realm.use {
			// Records with an empty uuid are excluded, and deleted records never count as
			// conflicts.
			isNameUnique = it.where(Home::class.java).notEqualTo("uuid", "").equalTo("name", name, Case.INSENSITIVE).equalTo("deleted", false).findFirst() == null

			if (!isNameUnique) {
				errorTextView.setText(R.string.homeNameAlreadyExists)
				return false
			}

			isNameUnique = it.where(Room::class.java).notEqualTo("uuid", "").equalTo("name", name, Case.INSENSITIVE).equalTo("deleted", false).findFirst() == null

			if (!isNameUnique) {
				errorTextView.setText(R.string.roomNameAlreadyExists)
				return false
			}

			isNameUnique = it.where(ActionSet::class.java).notEqualTo("uuid", "").equalTo("name", name, Case.INSENSITIVE).equalTo("deleted", false).findFirst() == null

			if (!isNameUnique) {
				errorTextView.setText(R.string.sceneNameAlreadyExists)
				return false
			}

			// This accessory's own uuid is excluded, so keeping the current name is not a
			// conflict.
			isNameUnique = it.where(Accessory::class.java).notEqualTo("uuid", accessoryUuidToIgnore).equalTo("name", name, Case.INSENSITIVE).equalTo("deleted", false).findFirst() == null

			if (!isNameUnique) {
				errorTextView.setText(R.string.deviceNameAlreadyExists)
				return false
			}
		}
		// Only reached when all four queries found nothing, so this is true.
		return isNameUnique
	}

	private fun addAccessory() {
		// Saves the same trimmed text that was validated. A null uuid is passed as "".
		AccessoryDAO.renameAndSaveAsync(accessoryCopy?.uuid ?: "", deviceNameEditText.text.toString().trim())
		WACRequest.WAC_IN_USE = false
		HomeSyncV2.getInstance(this).tryToAutoSync(true)
	}

	private fun hideKeyboard() {
		val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		// Hides the keyboard only when an input method is currently accepting text.
		if (inputMethodManager.isAcceptingText) {
			val contentView = findViewById<View>(android.R.id.content)
			val windowToken = contentView.windowToken
			inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
		}
	}

	/**
	 * The receiver is registered only between onResume and onPause, so broadcasts sent while
	 * paused, for example during onboarding, are not received here.
	 */
	override fun onResume() {
		super.onResume()
		val intentFilter = IntentFilter()
		intentFilter.addAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")
		intentFilter.addAction("me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_CHANGED")
		intentFilter.addAction("me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_COMPLETED")
		registerReceiver(updateReciever, intentFilter)
	}

	override fun onPause() {
		super.onPause()
		unregisterReceiver(updateReciever)
	}

	override fun auroraViewRecenter() {
		zoomableLayout?.recenter()
	}

	override fun auroraViewBrightnessChanged(aurora: Aurora) {}

	override fun auroraViewPanelColorChanged() {}

	override fun auroraViewBrightnessFinished(aurora: Aurora) {}

	override fun auroraViewBrightnessStarted(aurora: Aurora) {}

	override fun auroraViewPanelPressed(panel: Panel) {}

	override fun auroraViewPanelShouldChangeColor(panel: Panel): Boolean {return false}

	/**
	 * Marks the layout as rotated and writes the angle, when writeController is present.
	 */
	override fun auroraOrientationFinished(rotationAngle: Float) {
		layoutViewRotated = true
		if (accessoryCopy != null) {
			writeController?.writeOrientation(accessoryCopy!!, rotationAngle, null)
		}
	}

	private val updateReciever = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			when (intent.action) {
				"me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_COMPLETED" -> {
					// LiveData.setValue must run on the main thread, hence runOnUiThread. A status
					// extra of 0 ends setup through the restoreFinishedStatus observer. Any other
					// value present in the intent is forwarded as is, and a negative one resets
					// provisionStatus.
					runOnUiThread {
						if (intent.getIntExtra("ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG", -1) == 0) {
							vm.restoreFinishedStatus.value = 0
							JalnerelLog.d(TAG, "backup finish success")
						} else {
							if (intent.hasExtra("ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG"))
								vm.restoreFinishedStatus.value = intent.getIntExtra("ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG", -1)
							JalnerelLog.d(TAG, "backup finish failure")
						}
					}
				}
				"me.jalnerel.jalnerel.ACCESSORY_RESTORE_PROGRESS_CHANGED" -> {
					runOnUiThread {
						// A missing extra is reported as -1.
						vm.restoreProgress.value = intent.getIntExtra("ACCESSORY_BRIGHTNESS_SENSOR_STATUS_TAG", -1)
					}
				}
				"me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED" -> {
					// Broadcasts without extras are ignored.
					if (intent.extras == null) return
					val accessoryUUID = intent.extras?.getString(
						"ACCESSORY_UUID_KEY",
						""
					) ?: ""
					val characteristicUUID = intent.extras?.getString(
						"CHARACTERISTIC_UUID_KEY",
						""
					) ?: ""
					AccessoryRealmFinder.findAccessoryCopyFromUUID(
						accessoryUUID
					)
					Characteristic.findCharacteristicCopyFromUUID(characteristicUUID)
				}
			}
		}
	}

}
