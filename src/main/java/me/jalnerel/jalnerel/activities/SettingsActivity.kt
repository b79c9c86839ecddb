/*
 * Shows the settings screen. Each row goes through onClick to a handler that sends an analytics
 * event and then opens another activity, a browser page, the system notification page or a dialog.
 * Every onResume rebuilds the badges for pending updates and panel warnings. It also reloads the
 * cached light-panel list and the shop sign-in state, so changes made on other screens show when
 * the user comes back. The cached lightPanels list decides whether calibration is offered and
 * whether a lone panel is preselected. A calibration reset is written through the writeController
 * inherited from ServiceBoundActivity.
 */
package me.jalnerel.jalnerel.activities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import io.realm.Realm

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.DeviceSelectView
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.RemoteDAO
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.FirmwareUpdatesActivity
import me.jalnerel.jalnerel.utilities.dashboard.PanelCalibrationActivity
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper
import me.jalnerel.jalnerel.utilities.dashboard.ShopLogin

class SettingsActivity : ServiceBoundActivity(), View.OnClickListener {
    private var user: User? = null
    /**
     * Running total behind the update badge, rebuilt from zero on every getFirmwareCount call.
     */
    private var firmwareCount = 0
    /**
     * Light panels of the current home. The list is empty until the first onResume fills it.
     */
    private var lightPanels: List<Accessory> = emptyList()

    /*----------------------- Overrides -----------------------*/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // All rows share this activity as listener and are told apart by view id in onClick.
        findViewById<RelativeLayout>(R.id.firmwareUpdateButton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.warningsButton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.privacyButton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.shopAccountButton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.jalnerelShopHeader).setOnClickListener(this)

        // The app notification settings action exists only from API 26 (O), so on older versions
        // the row is hidden instead of being left clickable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<View>(R.id.notificationButton).setOnClickListener(this)
        } else {
            findViewById<View>(R.id.notificationButton).visibility = View.GONE
        }

        // Produces " 7.0.1 (260)", which is appended to the localized version label text below.
        val version = String.format(" %s (%d)", "7.0.1", 260)
        val versionTemplate = resources.getString(R.string.version)
        val versionNumber = String.format(versionTemplate) + version
        val versionLabel = findViewById<TextView>(R.id.versionLabel)
        versionLabel.text = versionNumber

        // onResume also runs this right after onCreate, so on first start the count is computed
        // twice; the reset inside keeps the result the same.
        getFirmwareCount()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home arrow acts like the back button; any other item is left to the
        // superclass.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        getFirmwareCount()
        getWarningCount()

        // Reloaded on each resume so that panels added or removed while away show or hide the
        // calibration row.
        lightPanels = HomeDAO.lightPanelsForCurrentHome()

        if ((lightPanels).isEmpty()) {
            findViewById<View>(R.id.panelCalibration).visibility = View.GONE
        } else {
            // The listener is attached only here, so calibration can't be started before a
            // non-empty list is loaded.
            findViewById<View>(R.id.panelCalibration).setOnClickListener(this)
            findViewById<View>(R.id.panelCalibration).visibility = View.VISIBLE
        }

        getShopAccount()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK for request 9003 is passed on to this screen's caller; other codes and
        // results are dropped.
        if (requestCode == 9003) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK)
            }
        }
    }

    /*-----------------------------------------------*/

    /*----------------------- Events -----------------------*/

    override fun onClick(view: View) {
        when (view.id) {
            R.id.firmwareUpdateButton -> firmwareUpdateButtonPressed()
            R.id.warningsButton -> warningButtonPressed()
            R.id.privacyButton -> privacyButtonPressed()
            R.id.notificationButton -> notificationButtonPressed()
            R.id.shopAccountButton -> shopAccountButtonPressed()
            R.id.jalnerelShopHeader -> {
                // A header click does nothing unless the redeem text is visible, and
                // getShopAccount makes it visible only while signed in to the shop.
                val redeemTextView = findViewById<View>(R.id.redeemText)
                if (redeemTextView.visibility == View.VISIBLE) {
                    jalnerelShopHeaderPressed()
                }
            }
            R.id.panelCalibration -> panelCalibrationButtonPressed()
        }
    }

    private fun shopAccountButtonPressed() {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Settings", "shop_signin_create")

        startActivity(intentTo(ShopLogin))
    }

    private fun jalnerelShopHeaderPressed() {
        // Keeps the activity for the button lambda, where the shop domain lookup needs a context.
        val context = this
        AlertDialog.Builder(this)
            .setTitle(R.string.jalnerelShop)
            .setMessage(R.string.redeemPromptMessage)
            .setPositiveButton(R.string.ok) { _, _ ->
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://${ShopHelper.getDomain(context)}"))
                startActivity(browserIntent)
                // Reports success to the caller and closes this screen once the browser has been
                // started.
                setResult(RESULT_OK)
                finish()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun privacyButtonPressed() {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Settings", "privacy policy")
        JalnerelLog.d(TAG, "Settings: Privacy Policy Selected")
        Log.w(TAG, "Privacy Policy")

        val uri = Uri.parse("https://vendor.example/privacy")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun firmwareUpdateButtonPressed() {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Settings", "firmware update")
        JalnerelLog.d(TAG, "Settings: Firmware Updates Selected")
        Log.w(TAG, "Firmware Updates")
        startActivity(intentTo(FirmwareUpdatesActivity))
    }

    private fun warningButtonPressed() {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Settings", "warnings")
        JalnerelLog.d(TAG, "Settings: Warnings Selected")
        Log.w(TAG, "Warnings")
        startActivity(Intent(applicationContext, WarningsActivity::class.java))
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    private fun notificationButtonPressed() {
        // Same API 26 check as in onCreate, guarding the settings action in the handler itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Settings", "notifications")
            // The package extra makes the system open this app's own notification page rather than
            // a general one.
            val settingsIntent: Intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            startActivity(settingsIntent)
        }
    }

    private fun panelCalibrationButtonPressed() {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Settings", "panel_calibration")
        showDeviceSelectDialog()
    }

    /*-----------------------------------------------*/

    /*----------------------- Functions -----------------------*/

    private fun getShopAccount() {
        // The redeem chevron and text show only while signed in; otherwise the account label asks
        // the user to sign in or create an account.
        if (SharedPreferenceHelpers.getIsLoggedInToShop(this)) {
            getCustomerEmail()
            findViewById<ImageView>(R.id.redeemChevron).visibility = View.VISIBLE
            findViewById<TextView>(R.id.redeemText).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.accountNameLabelText).setText(R.string.signInOrCreate)
            findViewById<ImageView>(R.id.redeemChevron).visibility = View.GONE
            findViewById<TextView>(R.id.redeemText).visibility = View.GONE
        }
    }

    private fun getFirmwareCount() {
        // Accessory updates
        Realm.getDefaultInstance().use { realm ->
            val home = realm.where(Home::class.java).equalTo("isCurrentHome", true)
                    .equalTo("deleted", false).findFirst()

            // Reset before counting so repeated resumes don't add up. It sits outside the home
            // check, so a missing home also clears the old total.
            firmwareCount = 0
            if (home != null) {
                // Non-deleted accessories linked to the home by its uuid.
                realm.where(Accessory::class.java).equalTo("home.uuid", home.uuid)
                        .equalTo("deleted", false).findAll()?.let { it ->
                    for (device in it) {
                        // Not all Accessories have this characteristic!
                        val firmwareUpdate: Characteristic? = device.getCharacteristic(
                                "A18E1901-CFA1-4D37-A10F-0071CEEEEEBD",
                                "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD")

                        // Counted only when the characteristic exists and reads true; accessories
                        // without it are skipped.
                        firmwareUpdate?.let {
                            if (it.booleanValue) {
                                firmwareCount++
                            }
                        }
                    }
                }

                JalnerelLog.d(TAG, "Updated firmware count: $firmwareCount")
            }
        }

        // Remote updates
        for (remote in RemoteDAO.remotesCopyForCurrentHome()) {
            if (remote.isUpdateAvailable) {
                firmwareCount++
            }
        }

        // The badge icon and its number are shown together, and only for a positive count.
        if (firmwareCount > 0) {
            findViewById<TextView>(R.id.firmwareCountTextView).text = "$firmwareCount"
            findViewById<ImageView>(R.id.firmwareCountImageView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.firmwareCountTextView).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.firmwareCountImageView).visibility = View.GONE
            findViewById<TextView>(R.id.firmwareCountTextView).visibility = View.GONE
        }
    }

    /**
     * Sums the display warnings over the light panels from a fresh DAO call rather than the cached
     * list. Panels with 1 and 2 warnings show 3; a total of zero hides the badge.
     */
    private fun getWarningCount() {
        var warningSize = 0
        for (accessory in HomeDAO.lightPanelsForCurrentHome()) {
            warningSize += accessory.displayWarnings.size
        }
        if (warningSize == 0) {
            findViewById<RelativeLayout>(R.id.warningsNotification).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.warningsNotification).visibility = View.VISIBLE
            findViewById<TextView>(R.id.warningsCountTextView).text = "$warningSize"
        }

    }

    /**
     * A null, empty or whitespace-only stored email shows the cannot-fetch message instead.
     */
    private fun getCustomerEmail() {
        val email = SharedPreferenceHelpers.getShopEmail(this)
        if (email.isNullOrBlank()) {
            findViewById<TextView>(R.id.accountNameLabelText).setText(R.string.cannotFetchAccountInfo)
        } else {
            findViewById<TextView>(R.id.accountNameLabelText).text = email
        }
    }

    private fun showDeviceSelectDialog() {
        val intent = intentTo(PanelCalibrationActivity)

        val context = this
        val deviceSelectView = DeviceSelectView(context)
        // Elements accessories are left out of the pick list, and the minimum firmware values are
        // handed to the view before the dialog is built.
        deviceSelectView.hideAccessoryType(Accessory.TYPE.ELEMENTS)
        deviceSelectView.setMinimumFirmware("2.3.0", "1.0.0")
            .setMessage(R.string.calibrationMessage)
            .setErrorMessage(R.string.mustSelectDeviceAddToScene)
            .showMessage(true)

        // With exactly one panel, item 0 of the view is preselected so the user can press
        // calibrate at once.
        if(lightPanels.size == 1) {
            deviceSelectView.setSelectedItem(0)
        }

        val comboDialog =
                AlertDialog.Builder(context)
                        .setTitle(R.string.calibrateLightPanels)
                        .setView(deviceSelectView)
                        .setPositiveButton(R.string.calibrate, null)
                        .setNegativeButton(R.string.reset, null)
                        .create()

        comboDialog.setOnShowListener { dialog ->
            val d = dialog as AlertDialog
            val calibrateButton: Button = d.getButton(AlertDialog.BUTTON_POSITIVE)
            calibrateButton.setOnClickListener {
                // With nothing selected, the info message is swapped for an error and the dialog
                // stays open.
                if (deviceSelectView.selectedDevices.size == 0) {
                    deviceSelectView.setErrorMessage(R.string.noDeviceSelected)
                    deviceSelectView.showMessage(false)
                    deviceSelectView.showErrorMessage(true)
                } else {
                    // Only the first selected device is calibrated, even when several are
                    // selected.
                    val panel: Accessory? = deviceSelectView.firstSelectedDevice
                    panel?.let {
                        // An unreachable panel gets a toast instead of the calibration screen; the
                        // dialog closes either way.
                        if (it.canBeConnected()) {
                            intent.putExtra("ACCESSORY_UUID_TAG", deviceSelectView.firstSelectedDevice.uuid)
                            startActivity(intent)
                        } else {
                            Toast.makeText(context, R.string.lightPanelUnreachable, Toast.LENGTH_SHORT).show()
                        }
                    }
                    dialog.dismiss()
                }
            }
            val resetButton: Button = d.getButton(AlertDialog.BUTTON_NEGATIVE)
            resetButton.setOnClickListener {
                // Shows whichever error text was last set. That is mustSelectDeviceAddToScene at
                // first, or noDeviceSelected after a calibrate press with no selection.
                if (deviceSelectView.selectedDevices.size == 0) {
                    deviceSelectView.showMessage(false)
                    deviceSelectView.showErrorMessage(true)
                } else {
                    // The reset is confirmed in a second dialog, and the selection dialog closes
                    // right after that dialog is shown. Because of the `?.`, nothing is written
                    // and no toast appears when writeController is null.
                    AlertDialog.Builder(context)
                        .setTitle(R.string.restoreFactorySettings)
                        .setMessage(R.string.restorePanelMessage)
                        .setPositiveButton(R.string.restore) { _, _ ->
                            writeController?.writeResetCalibration(deviceSelectView.firstSelectedDevice, {
                                // Runs as the success callback of the reset write; no failure
                                // callback is given.
                                Toast.makeText(this, R.string.deviceCalibrationReset, Toast.LENGTH_SHORT).show()
                            }, null)
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show()
                    dialog.dismiss()
                }
            }
        }

        // The show listener above runs on this call, so the custom button handlers are in place
        // before the user can press them.
        comboDialog.show()
    }

    /*-----------------------------------------------*/

    /*----------------------- Companion -----------------------*/

    companion object {
        private const val TAG = "SettingsActivity"
        private const val FIREBASE_EVENT_LABEL = "Settings"
    }

    /*-----------------------------------------------*/
}
