package me.jalnerel.jalnerel

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.github.druk.rxdnssd.BonjourService
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewManagerFactory
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.IOException
import java.math.BigInteger
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.text.NumberFormat
import java.text.ParseException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import me.jalnerel.jalnerel.customui.ColourPaletteDrawable
import me.jalnerel.jalnerel.homekitclient.auroraNetworking.WACRequest
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPConnection
import me.jalnerel.jalnerel.homekitclient.networking.ip.IPScanResult
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Accessory.TYPE
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.FirmwareVersion
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.helpers.CharacteristicHelper
import me.jalnerel.jalnerel.models.helpers.JalnerelMigration
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import org.shredzone.commons.suncalc.SunTimes

/**
 * Singleton that keeps the display metrics captured in initRealm. screenWidth and screenHeight
 * throw NullPointerException until initRealm has run.
 */
@SuppressLint("StaticFieldLeak")
object Helpers {
    private const val TAG: String = "Helpers"
    var TEST_MODE = false
    private var displayMetrics: DisplayMetrics? = null

    val screenWidth: Int
        get() = displayMetrics!!.widthPixels

    val screenHeight: Int
        get() = displayMetrics!!.heightPixels

    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    fun isNightMode(applicationContext: Context): Boolean {
        // UI_MODE_NIGHT_YES lies inside UI_MODE_NIGHT_MASK, so only the night bits of uiMode are
        // compared.
        return (applicationContext.resources.configuration.uiMode and (UI_MODE_NIGHT_MASK or UI_MODE_NIGHT_YES)) == UI_MODE_NIGHT_YES
    }

    private val specialCharacterPattern: Pattern by lazy {
        // Matches when the string contains at least one of < > ~ ! # * ( ) % ; . anywhere. The
        // lookahead finds it, then .* consumes the rest so that matches() succeeds. An empty
        // string gives false.
        Pattern.compile("((?=.*[<>~!#*()%;.])+.*)")
    }

    fun hasSpecialCharacters(str: String): Boolean {
        return specialCharacterPattern.matcher(str).matches()
    }

    fun isPlayServicesAvailable(context: Context): Boolean {
        val googlePlayServicesAvailable =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        // Results such as SERVICE_VERSION_UPDATE_REQUIRED still count as available. Only missing,
        // invalid or disabled services count as unavailable.
        return googlePlayServicesAvailable != ConnectionResult.SERVICE_MISSING
                && googlePlayServicesAvailable != ConnectionResult.SERVICE_INVALID && googlePlayServicesAvailable != ConnectionResult.SERVICE_DISABLED
    }

    /**
     * Initialize Realm and store the display metrics.
     */
    fun initRealm(ctx: Context) {
        // Stored first so that dp conversions are scaled from here on. Before this, screenWidth
        // and screenHeight throw, and the dp helpers return their input unscaled.
        displayMetrics = ctx.resources.displayMetrics
        Realm.init(ctx)
        val config = RealmConfiguration.Builder()
            .schemaVersion(JalnerelMigration.SCHEMA_VERSION.toLong())
            .migration(JalnerelMigration()).build()
        Realm.setDefaultConfiguration(config)
        // Realm compacts only a file with no open instances, so this must stay before the first
        // getDefaultInstance.
        Realm.compactRealm(config)
        JalnerelLog.d(TAG, "Realm path: " + Realm.getDefaultInstance().path)
    }

    fun dpToPxDecimal(dp: Float): Float {
        // Without metrics, the density is taken as 1. With metrics, 16 dp at density 2.75 gives 44
        // px.
        return if (displayMetrics == null) dp else dp * displayMetrics!!.density
    }

    fun dpToPxDecimal(dp: Double): Double {
        return if (displayMetrics == null) dp else dp * displayMetrics!!.density
    }

    fun dpToPx(dp: Float): Int {
        return if (displayMetrics == null) dp.roundToInt() else (dp * displayMetrics!!.density).roundToInt()
    }

    fun dpToPx(dp: Double): Int {
        return if (displayMetrics == null) dp.roundToInt() else (dp * displayMetrics!!.density).roundToInt()
    }

    fun dpToPx(dp: Int): Int {
        // Results are rounded, so 10 dp at density 2.625 gives 26.25, which becomes 26.
        return if (displayMetrics == null) dp else (dp * displayMetrics!!.density).roundToInt()
    }

    fun pxToDp(px: Int): Int {
        // Because of rounding in both directions, pxToDp(dpToPx(x)) can differ from x by one.
        return if (displayMetrics == null) px else (px / displayMetrics!!.density).roundToInt()
    }

    fun pxToDp(px: Float): Float {
        return if (displayMetrics == null) px else px / displayMetrics!!.density
    }

    /**
     * Convert an IP connection to the Home UUID that it represents
     * @param realm Realm instance
     * @param connection IP connection that represents 1 Home
     * @return The UUID of the Home that this connection represents
     */
    fun getHomeUuidForConnection(realm: Realm, connection: IPConnection): String {
        // The accessory's uuid is the pairing id with "-1" appended, and deleted rows are
        // excluded. "" is returned when there is no match or the accessory has no home.
        val acc = realm.where(
            Accessory::class.java
        ).equalTo(
            "uuid",
            connection.accessoryPairingId + "-1"
        ).equalTo("deleted", false)
            .findFirst()
        if (acc != null) {
            if (acc.home != null) {
                return acc.home!!.uuid ?: ""
            }
        }
        return ""
    }

    /**
     * Create a colored circle
     * @param color The color to fill the circle
     * @return The colored circle
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    fun getBulbCircleForColor(context: Context, @ColorInt color: Int): Drawable {
        val d: Drawable = context.resources.getDrawable(R.drawable.white_circle)
        // The multiply colour 0xFF000000 zeroes the source RGB, and the add colour supplies the
        // new RGB. The circle's alpha, including its anti-aliased edge, is kept.
        val filter = LightingColorFilter(-0x1000000, color)
        d.colorFilter = filter
        return d
    }

    /**
     * Check that an email is valid
     * @param email Email to check
     * @return If the email is formatted correctly
     */
    fun validEmail(email: String?): Boolean {
        // This is only a loose shape check. For example, "a@." passes, because only the length,
        // '@' and '.' are checked.
        return email != null && email.length > 2 && email.contains("@") && email.contains(".")
    }

    /**
     * Get a greyscale color for a given white level
     * @param brightness Brightness level from 0 - 100
     * @return Color object representing white at this level
     */
    @ColorInt
    fun colorFromBrightness(brightness: Float): Int {
        return if (brightness == 0f) {
            Color.BLACK
        } else {
            // Non-zero brightness is mapped onto 60%..100% of 255. 1 gives 154, 50 gives 204, and
            // 100 gives 255. Zero is special-cased, because otherwise the floor would be about
            // 153, not black.
            val level = ((brightness * .4f + 60f) * 2.55f).toInt()
            Color.rgb(level, level, level)
        }
    }

    /**
     * Convert a Kelvin temperature to a [ColorInt]
     * @param kelvin The temperature in Kelvin
     */
    @ColorInt
    fun colorFromTemperature(kelvin: Float): Int {
        // This is a piecewise fit with its break at 6600 K (tempFactor 66). At 2700 K the factor
        // is 27, giving red 255, green 99.47 * ln 27 - 161.12 = 166, and blue 138.52 * ln 17 -
        // 305.04 = 87.
        val tempFactor = kelvin / 100.0
        val red: Double
        var green: Double
        var blue = 255.0
        // Calculate Red:
        red = if (tempFactor <= 66) {
            255.0
        } else {
            clamp(329.698727446 * (tempFactor - 60).pow(-0.1332047592), 0.0, 255.0)
        }

        // Calculate Green:
        green = if (tempFactor <= 66) {
            // For kelvin at or below 0, ln is non-finite. Clamp turns -Infinity into 0, and NaN
            // passes through clamp but becomes 0 in toInt.
            clamp(99.4708025861 * ln(tempFactor) - 161.1195681661, 0.0, 255.0)
        } else {
            clamp(288.1221695283 * (tempFactor - 60).pow(-0.0755148492), 0.0, 255.0)
        }

        // Calculate Blue:
        blue = if (tempFactor >= 66) {
            255.0
        } else if (tempFactor <= 19) {
            0.0
        } else {
            clamp(138.5177312231 * ln(tempFactor - 10) - 305.0447927307, 0.0, 255.0)
        }
        return Color.rgb(red.toInt(), green.toInt(), blue.toInt())
    }

    /**
     * Show an error toast for something running out of memory
     * @param deviceName The device out of memory
     */
    fun showOutOfMemoryToast(deviceName: String) {
        JalnerelApplication.getContext().get()?.let { ctx: Context ->
            JalnerelApplication.cancelToast()
            val text = ctx.getString(R.string.outOfMemory)
            val toast = Toast.makeText(ctx, String.format(text, deviceName), Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            toast.show()
            JalnerelApplication.setCurrentToast(toast)
        }
    }

    /**
     * Show a toast for an error message
     * @param stringId String resource
     */
    fun showErrorToast(@StringRes stringId: Int) {
        // This toast is never passed to setCurrentToast, unlike the other helpers in this object.
        if (JalnerelApplication.getContext().get() != null) {
            JalnerelApplication.cancelToast()

            val toast =
                Toast.makeText(
                    JalnerelApplication.getContext().get(),
                    JalnerelApplication.getContext().get()?.getString(stringId), Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            toast.show()
        }
    }

    /**
     * Show a custom toast
     * @param resId The message string resource
     */
    fun sendCustomToast(@StringRes resId: Int) {
        if (JalnerelApplication.getContext().get() != null) {
            JalnerelApplication.cancelToast()
            val toast =
                Toast.makeText(
                    JalnerelApplication.getContext().get(),
                    JalnerelApplication.getContext().get()?.getString(resId), Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            toast.show()
            JalnerelApplication.setCurrentToast(toast)
        }
    }


    /**
     * Show a custom toast
     * @param resId The message string resource
     * @param duration The duration for this toast to show, such as Toast.LENGTH_LONG
     */
    fun sendCustomToastLength(@StringRes resId: Int, duration: Int) {
        if (JalnerelApplication.getContext().get() != null) {
            JalnerelApplication.cancelToast()
            val toast =
                Toast.makeText(
                    JalnerelApplication.getContext().get(),
                    JalnerelApplication.getContext().get()?.getString(resId), duration)
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            toast.show()
            JalnerelApplication.setCurrentToast(toast)
        }
    }

    /**
     * Show a custom toast
     * @param resId The message string resource
     * @param value The int value for plurally annotated messages
     */
    fun sendCustomToast(@StringRes resId: Int, value: Int) {
        if (JalnerelApplication.getContext().get() != null) {
            JalnerelApplication.cancelToast()
            // resId must be a plurals resource. value selects the plural form and also fills the
            // placeholder.
            val message = JalnerelApplication.getContext().get()?.resources!!.getQuantityString(resId, value, value)
            val toast = Toast.makeText(
                JalnerelApplication.getContext().get(), message, Toast.LENGTH_SHORT
            )
            toast.setGravity(Gravity.BOTTOM, 0, 0)
            toast.show()
            JalnerelApplication.setCurrentToast(toast)
        }
    }

    fun sendDeviceNotReachableToast() {
    }

    fun sendWifiUnavailableToast() {
        if (JalnerelApplication.getContext().get() != null) {
            JalnerelApplication.cancelToast()
            val toast = Toast.makeText(
                JalnerelApplication.getContext().get(),
                JalnerelApplication.getContext().get()?.getString(R.string.networkUnavailable),
                Toast.LENGTH_SHORT
            )
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            toast.show()
            JalnerelApplication.setCurrentToast(toast)
        }
    }

    /**
     * Send the toast for properly connecting to a Rhythm for an Aurora
     * @param aurora The Aurora that the Rhythm is not connected to
     */
    fun sendRhythmNotConnectedForAurora(aurora: Accessory?) {
        if (JalnerelApplication.getContext().get() != null) {
            JalnerelApplication.cancelToast()
            val message: String? = if (aurora != null) {
                JalnerelApplication.getContext().get()?.getString(R.string.noRhythmConnectedForAurora)?.let {
                    String.format(it, aurora.name)
                }
            } else {
                JalnerelApplication.getContext().get()?.getString(R.string.noRhythmConnected)
            }
            val toast = Toast.makeText(JalnerelApplication.getContext().get(), message, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            toast.show()
            JalnerelApplication.setCurrentToast(toast)
        }
    }

    /**
     * Send the toast for dealing with a Palette in use for an Aurora.
     */
    fun sendPaletteInUseToast() {
        if (JalnerelApplication.getContext().get() != null) {
            JalnerelApplication.cancelToast()
            val t: Toast =
                Toast.makeText(
                    JalnerelApplication.getContext().get(),
                    JalnerelApplication.getContext().get()?.getString(R.string.paletteInUse), Toast.LENGTH_SHORT
                )
            t.show()
            JalnerelApplication.setCurrentToast(t)
        }
    }

    /**
     * Create a Rhythm upgrade message dialog.
     * @param context The context to use for displaying the dialog
     * @param message The message to show
     */
    fun showRhythmUpgradeNeededMessage(context: Context, message: String) {
        AlertDialog.Builder(context)
            .setTitle(R.string.rhythmUpgradeNeeded)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .setNeutralButton(R.string.learnMore) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Create a Rhythm required message dialog, meant to show when that Rhythm is required to use that device.
     * @param context The context to use for displaying the dialog.
     */
    fun showRhythmRequiredMessage(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(R.string.rhythm_required)
            .setMessage(R.string.rhythm_required_message)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Show a dialog noting that the current controller doesn't have the touch API
     * @param context The context to show this dialog in
     */
    fun showNoTouchSupportMessage(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(R.string.no_touch_support)
            .setMessage(R.string.no_touch_support_message)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Show a dialog for an Aurora that is not compatible with a Rhythm
     * @param context Context for the dialog
     */
    fun showAuroraNotRhythmCompatibleMessage(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(R.string.upgradeAurora)
            .setMessage(R.string.upgradeAuroraForRhythmMessage)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    fun showNoBluetoothMessage(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(R.string.error)
            .setMessage(R.string.bluetooth_connection_error_message)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Show a dialog to notify the user that Essentials are not supported
     * @param context Context to show the alert dialog in
     */
    fun showEssentialsNotSupportedMessage(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(R.string.warning)
            .setMessage(R.string.essentials_device_not_supported)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Show a warning dialog about mapping colors/effects when toggling an Elements control.
     * Will disable any further checks for this warning if the user clicks on "Do not show again".
     * @param context The context to use for showing this dialog
     * @param dismissCallback Any additional action to perform on dismissal of the dialog,
     * or when the popup display criteria is not met.
     */
    fun showElementsColorMappingDialog(context: Context, dismissCallback: (() -> Unit)?) {
        // When the warning is switched off, the callback still runs at once, so callers get it in
        // both paths.
        if (!SharedPreferenceHelpers.shouldShowElementsColorMappingWarning(context)) {
            dismissCallback?.invoke()
            return
        }

        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_warning_with_do_not_show, null).apply {
                findViewById<TextView>(R.id.txtWarningTitle).setText(R.string.elementsColorMappingWarningTitle)
                findViewById<TextView>(R.id.txtWarningDesc).setText(R.string.elementsColorMappingWarningDesc)
                findViewById<CheckBox>(R.id.checkBoxDoNotShow)
                    .apply {
                        // The preference is written on every toggle and stores the inverse of the
                        // checkbox state. Unchecking before dismissal restores the warning.
                        setOnCheckedChangeListener { buttonView, isChecked ->
                            SharedPreferenceHelpers.setShouldShowElementsColorMappingWarning(buttonView.context, !isChecked)
                        }
                    }
            }

        MaterialAlertDialogBuilder(context)
            .setView(view)
            .setPositiveButton(R.string.ok, null)
            .setOnDismissListener { dismissCallback?.invoke() }
            .show()
    }

    @DrawableRes
    fun getDirectionImageResourceForString(direction: String): Int {
        // Matching is case-sensitive. Unknown strings give 0, which is never a valid resource id,
        // so callers must check for it.
        val imageResource = when (direction) {
            "up" -> R.drawable.plugin_option_image_up
            "down" -> R.drawable.plugin_option_image_down
            "left" -> R.drawable.plugin_option_image_left
            "right" -> R.drawable.plugin_option_image_right
            "cw" -> R.drawable.plugin_option_image_cw
            "ccw" -> R.drawable.plugin_option_image_ccw
            "in" -> R.drawable.plugin_option_image_in
            "out" -> R.drawable.plugin_option_image_out
            else -> 0
        }
        return imageResource
    }

    fun showJoiningEeroNetworkDialog(context: Context, onDismiss: (() -> Unit)?) {
        MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.starting_eero))
            .setMessage(context.getString(R.string.auto_add_bt_devices_to_thread))
            .setOnDismissListener { onDismiss?.invoke() }
            .show()
    }

    fun showCloudSignInDialog(context: Context) {
        MaterialAlertDialogBuilder(context)
            .setMessage(context.getString(R.string.you_need_to_be_signed_to_jalnerel_account_to_access_eero_thread))
            .setPositiveButton(R.string.log_in) { dialog, _ -> dialog.dismiss() }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Show the user a prompt to leave a review.
     * The prompt is shown at most 5 times, and not before the stored re-prompt date.
     */
    fun showReviewPrompt(activity: Activity, snackbarParentView: ViewGroup) {
        val reviewSubmitted = SharedPreferenceHelpers.getUserHasSubmittedReview(activity)

        if (reviewSubmitted) {
            return
        }

        var isInFuture = false
        val date = SharedPreferenceHelpers.getNextDateForPrompt(activity)
        val today = LocalDate.now()
        var afterDate: LocalDate
        try { //check if the re-prompt date is still in the future
            if (date.isNotEmpty()) {
                afterDate = LocalDate.parse(date, reviewDateFormat)
                // isBefore is strict, so on the re-prompt day itself the prompt is allowed again.
                // An empty or unparseable stored date also allows it.
                isInFuture = today.isBefore(afterDate)
            }
        } catch (e: DateTimeParseException) {
            e.printStackTrace()
            Log.e(TAG, "Failed to parse next review date: " + e.message)
        }

        if (isInFuture) {
            return
        }

        val noOfTimesUserPrompted: Int =
            SharedPreferenceHelpers.getNoOfTimesUserPrompted(activity)

        // The count is raised only when the snackbar is actually built. A failed review-flow
        // request therefore does not use up one of the 5 shows.
        if (noOfTimesUserPrompted < Constants.MAX_REVIEW_PROMPTS) {
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    createAppReviewSnackBar(snackbarParentView, activity, noOfTimesUserPrompted)
                }
            }
        }
    }

    /**
     * Sets the date, one month from now, after which the user may be prompted to review again.
     */
    internal fun setReviewPromptDate(context: Context) {
        // Uses the same formatter as the parse in showReviewPrompt. java.time clamps month ends,
        // so Jan 31 becomes Feb 28 (or Feb 29).
        val reprompt = reviewDateFormat.format(LocalDate.now().plusMonths(1))
        SharedPreferenceHelpers.setRePromptDate(context, reprompt)
    }

    /**
     * Get the host addresses for a V4 service
     * @param auroraService The discovered service
     * @return List of addresses
     */
    fun getHostAddresses(auroraService: IPScanResult): List<InetAddress> {
        val addressList = ArrayList<InetAddress>(2)
        if (auroraService.inet4Address != null) {
            addressList.add(auroraService.inet4Address)
        }
        return addressList
    }

    /**
     * Get the host strings for a V4 service
     * @param bonjourService The discovered service
     * @return List of string addresses
     */
    fun getHostStrings(bonjourService: BonjourService): List<String> {
        val hostStrings = ArrayList<String>(2)
        if (bonjourService.inet4Address != null) {
            JalnerelLog.d(TAG, "Host: " + bonjourService.inet4Address!!.toString())
            hostStrings.add(bonjourService.inet4Address!!.toString().substring(1))
        }
        JalnerelLog.d(TAG, "host strings:" + hostStrings.size)
        for (address: String in hostStrings) {
            JalnerelLog.d(TAG, "address:$address")
        }
        return hostStrings
    }

    /**
     * Get the host strings for a V4 service
     * @param auroraService The discovered service
     * @return List of string addresses
     */
    fun getHostStrings(auroraService: IPScanResult): List<String> {
        val hostStrings = ArrayList<String>(2)
        if (auroraService.inet4Address != null) {
            JalnerelLog.d(TAG, "Host: " + auroraService.inet4Address.hostAddress.toString())
            // hostAddress has no leading slash, so no trimming is needed here.
            hostStrings.add(auroraService.inet4Address.hostAddress.toString())
        }
        JalnerelLog.d(TAG, "host strings:" + hostStrings.size)
        for (address: String in hostStrings) {
            JalnerelLog.d(TAG, "address:$address")
        }
        return hostStrings
    }

    /**
     * Get the host string for a V4 address
     * @param address The address to convert
     * @return The address without its leading slash, or an empty string if it is not IPv4
     */
    fun getHostString(address: InetAddress): String {
        JalnerelLog.d(TAG, "Serice: $address")
        if (address is Inet4Address) {
            JalnerelLog.d(TAG, "Host: " + address.toString())
            // The same leading-slash rule as getHostStrings applies. Any non-IPv4 address yields
            // "".
            return address.toString().substring(1)
        }
        return ""
    }

    /**
     * Check if the app has an internet connection
     * @return if the app has an internet connection
     */
    fun hasInternetConnection(context: Context?): Boolean {
        if (context == null) {
            return false
        }

        // While a WAC request is in progress, this reports no connection regardless of the active
        // network.
        if (WACRequest.WAC_IN_USE) {
            return false
        }

        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        // A null active network counts as no connection.
        return activeNetwork?.isConnected == true
    }

    //convert IP from an 32-bit int to an INetAddress object
    fun intToInet(value: Int): InetAddress? {
        // byteOfInt takes index 0 from the least-significant byte, so the low byte becomes the
        // first octet. 0x0101A8C0 becomes 192.168.1.1.
        val bytes = ByteArray(4)
        for (i in 0..3) {
            bytes[i] = byteOfInt(value, i)
        }
        return try {
            InetAddress.getByAddress(bytes)
        } catch (e: UnknownHostException) {
            null
        }
    }

    fun setMargins(v: View, l: Int, t: Int, r: Int, b: Int) {
        // Only RelativeLayout parameters are updated. Views with other layout params are left
        // unchanged.
        if (v.layoutParams is RelativeLayout.LayoutParams) {
            val lp = v.layoutParams as RelativeLayout.LayoutParams
            lp.setMargins(l, t, r, b)
            // Handler() binds to the calling thread's Looper, so this must be called on a thread
            // that has one. The layout pass is posted rather than run inline.
            Handler().post { v.requestLayout() }
        }
    }

    /**
     * Set the appropriate color for the progress bar of a seek bar.
     * @param seekBar The bar to check for
     * @param newColor The appropriate color
     */
    fun setBrightnessBarColor(seekBar: SeekBar?, @ColorInt newColor: Int) {
        JalnerelLog.d(TAG, "Setting bar color: $newColor")
        if (seekBar != null) {
            // The progress drawable must be a LayerDrawable with a layer whose id is
            // R.id.progress. Otherwise the cast or the lookup fails.
            val progress: LayerDrawable = seekBar.progressDrawable as LayerDrawable
            val progressLayer = progress.findDrawableByLayerId(R.id.progress)
            // Mutated so that the colour filter does not spread to other seek bars sharing the
            // same drawable state.
            progressLayer.mutate()
            progressLayer.colorFilter = PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Get the interpolated speed on a logarithmic scale
     * @param progress Linear progress from 0-100
     * @return Speed from 600 down to 1 on a logarithmic scale
     */
    fun getInterpolatedSpeed(progress: Int): Int {
        // The exponential curve puts most of the speed change in the low part of the bar. Progress
        // 0 gives 600, progress 50 gives 600 - (599 * 0.9526).toInt() = 30, and progress 100 gives
        // 1.
        return Constants.AURORA_ANIMATION_SLOWEST_SPEED - (Constants.AURORA_ANIMATION_SPEED_RANGE * interpolateSpeed(progress)).toInt()
    }

    /**
     * Get the deinterpolated speed
     * @param speed Speed from 1-600 on a logarithmic scale
     * @return Linear progress from 0-100
     */
    fun getDeinterpolatedSpeed(speed: Int): Int {
        // This is the inverse of getInterpolatedSpeed, but both directions truncate with toInt, so
        // a round trip can lose a step. Progress 50 gives speed 30, and speed 30 gives back
        // progress 49.
        return (100 * deinterpolateSpeed((Constants.AURORA_ANIMATION_SLOWEST_SPEED - speed) / Constants.AURORA_ANIMATION_SPEED_RANGE.toFloat())).toInt()
    }

    /**
     * Get the interpolated value
     * @param progress Linear progress from 0-100
     * @param min Minimum value
     * @param max Maximum value
     * @return Value from max down to min on a logarithmic scale
     */
    fun getInterpolatedValue(progress: Int, min: Int, max: Int): Int {
        return (max - ((max - min) * interpolateSpeed(progress)).toInt())
    }

    /**
     * Get the deinterpolated value
     * @param speed Value between min and max on a logarithmic scale
     * @return Linear progress from 0-100
     */
    fun getDeinterpolatedValue(speed: Double, min: Int, max: Int): Double {
        // No clamping is done. A value outside min..max gives progress outside 0..100, or NaN.
        // When min == max the division yields a non-finite ratio.
        return deinterpolateMappedSpeed(((max - speed) / (max - min)).toFloat()).toDouble()
    }

    /**
     * Map linear progress onto a logarithmic curve
     * @param unmappedSpeed Progress from 0-100
     * @return Logarithmic value from 0-1
     */
    fun interpolateSpeed(unmappedSpeed: Int): Float {
        // The curve is normalised so that 0 maps to exactly 0 and 100 to exactly 1. The -6 sets
        // its steepness, and 25 maps to about 0.779.
        return ((1 - exp((Constants.AURORA_INTERPOLATION_EXPONENT * (unmappedSpeed / 100.0f)).toDouble())) / (1 - exp(Constants.AURORA_INTERPOLATION_EXPONENT.toDouble()))).toFloat()
    }

    /**
     * Convert a logarithmic value back to linear progress
     * @param speed Logarithmic value from 0-1
     * @return Linear progress from 0-100
     */
    fun deinterpolateMappedSpeed(speed: Float): Float{
        // Unlike deinterpolateSpeed, this returns 0..100 rather than 0..1, and it does not clamp
        // its input.
        return ((ln(1 - (speed * (1 - exp(Constants.AURORA_INTERPOLATION_EXPONENT.toDouble()))))) / (Constants.AURORA_INTERPOLATION_EXPONENT.toDouble())).toFloat() * 100.0f
    }

    /**
     * Convert a value mapped on a logarithmic curve to its linear equivalent
     * @param speed Value from 0-1
     * @return Value from 0-1 scaled linearly
     */
    fun deinterpolateSpeed(speed: Float): Float {
        // Input is clamped: above 1 gives 1, and 0, negatives and NaN give 0. For inputs in range,
        // 0.5 maps to about 0.116.
        val deinterpolated = if (speed > 0f && speed <= 1f) {
            ln(1 - (speed * (1 - exp(Constants.AURORA_INTERPOLATION_EXPONENT.toDouble())))).toFloat() / Constants.AURORA_INTERPOLATION_EXPONENT
        } else if (speed > 1) {
            1f
        } else {
            0f
        }
        JalnerelLog.d(TAG, "Original speed: $speed, $deinterpolated")
        return deinterpolated
    }

    /**
     * Only the descendants are changed, never the passed group itself.
     */
    fun enableDisableViewGroup(viewGroup: ViewGroup, enabled: Boolean) {
        val childCount = viewGroup.childCount
        for (i in 0 until childCount) {
            val view = viewGroup.getChildAt(i)
            view.isEnabled = enabled
            if (view is ViewGroup) {
                enableDisableViewGroup(view, enabled)
            }
        }
    }


    /**
     * Get the targeted security for a scan result.
     *
     * @param scanResult scan result
     * @return 2 if "EAP" is in the capabilities, else 1 if "PSK" is,
     * else 0 if "WEP" is, else 3.
     */
    fun getTargetSecurity(scanResult: ScanResult): Int {
        // Modes are checked from the end of the array, so EAP outranks PSK, which outranks WEP.
        // The returned number is the array index. "[WPA2-EAP-CCMP]" gives 2, "[WPA2-PSK-CCMP]"
        // gives 1, and "[ESS]" gives 3. Reordering the array changes the codes.
        val cap = scanResult.capabilities
        val securityModes = arrayOf("WEP", "PSK", "EAP")
        for (i in securityModes.indices.reversed()) {
            if (cap.contains(securityModes[i])) {
                return i
            }
        }
        return 3
    }

    /**
     * Get the full-value equivalent of a color (value = 100%)
     *
     * @param color Color to alter
     * @return Altered color
     */
    @ColorInt
    fun equivalentMaxValueColor(@ColorInt color: Int): Int {
        // Hue and saturation are kept, so any grey or black becomes white. Alpha is dropped, and
        // the result is always opaque.
        val hsv: FloatArray = floatArrayOf(0f, 0f, 0f)
        Color.colorToHSV(color, hsv)
        hsv[2] = 1f
        return Color.HSVToColor(hsv)
    }


    /**
     * Convert a hex string to a byte array.
     */
    fun hexStringToByteArray(s: String): ByteArray {
        // Expects an even number of hex digits, because an odd count reads past the end and
        // throws. "A1FF" gives [0xA1, 0xFF].
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    fun hexStringToByteArrayWithPadding(s: String, size: Int): ByteArray {
        val len = s.length
        val sLength = len / 2

        // Longer input is cut to its first size bytes.
        if (sLength > size){
            return hexStringToByteArray(s).copyOf(size)
        }

        // Shorter input is zero-filled on the right, so "0A0B" with size 4 gives [0A, 0B, 00, 00].
        val data = ByteArray(size)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        for (j in sLength until size) {
            data[j] = 0
        }
        return data
    }

    //region HelpersConstants
    private val reviewDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    //endregion

    /**
     * Get the accessories in a given scene
     */
    private fun accessoriesInScene(scene: ActionSet): ArrayList<Accessory> {
        val realm = Realm.getDefaultInstance()
        val accs = ArrayList<Accessory>()
        for (action in scene.actions!!) {
            accs.add(CharacteristicHelper.getAccessoryForCharacteristic(realm, action.characteristic))
        }
        // The LinkedHashSet drops repeated accessories while keeping first-seen order.
        val uniqueAccessories: HashSet<Accessory> = LinkedHashSet(accs)
        accs.clear()
        accs.addAll(uniqueAccessories)
        Log.w(TAG, "acc count: " + accs.size)
        realm.close()
        return accs
    }

    /**
     * Get all of the colours used by an ActionSet
     * @return The list of colors to use
     */
    @ColorInt
    private fun coloursForScene(actionSet: ActionSet?): List<Int> {
        val colours: MutableList<Int> = ArrayList()
        val realm = Realm.getDefaultInstance()
        if (actionSet != null) {
            for (acc in accessoriesInScene(actionSet)) {
                var lightness: Characteristic? = null
                var effectId: String? = null
                var hue = 0f
                var saturation = 0f
                var brightness = 0f
                for (action in actionSet.actions!!) {
                    val char = action.characteristic
                    if (char != null) {
                        if (char.accessoryUuid != acc.uuid) {
                            continue
                        }
                    } else {
                        continue
                    }

                    //Get color components
                    if (char.type == "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD") {
                        effectId = action.stringValue
                        break
                    }

                    if (char.type == "13") { //Hue
                        hue = (action.value as Number).toFloat()
                        continue
                    } else if (char.type == "2F") { //Saturation
                        saturation = (action.value as Number).toFloat()
                        continue
                    } else if (char.type == "8") { //Lightness
                        lightness = char
                        brightness = (action.value as Number).toFloat()
                    }
                }

                //Add the color if set and no effect
                if (lightness != null && effectId == null) {
                    JalnerelLog.d(TAG, "brightness " + brightness)
                    if (brightness != 0f) {
                        // Non-zero brightness 1..100 is remapped to HSV value 0.604..1.0, so 50
                        // becomes 0.8. Zero stays 0 and gives black. This matches the curve in
                        // colorFromBrightness.
                        brightness = brightness * .4f / 100.0f + .6f
                        JalnerelLog.d(TAG, "adjusting brightness: $brightness")
                    }
                    colours.add(Color.HSVToColor(floatArrayOf(hue, saturation, brightness)))
                }

                //Add the colours of the effect applied to this accessory
                val  color = acc.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6903-CFA1-4D37-A10F-0071CEEEEEBD")
                val currentAnimation: Animation? = realm.where(Animation::class.java)
                        .equalTo("uuid", acc.uuid + "-" + effectId).findFirst()
                if (currentAnimation != null && color!= null) {
                    if (currentAnimation.getAnimationType() == Constants.ANIMATION_TYPE.STATIC) {
                        val coloration = currentAnimation.animationData!!
                        val tokens = coloration.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        val tokenList = listOf(*tokens)
                        var counter = 1
                        while (counter < tokenList.size) {
                            // Static animation data is read as space-separated tokens. Token 0 is
                            // skipped, then groups of 7 tokens begin at index 1, and the 3rd to
                            // 5th tokens of each group are red, green and blue. For example, "1 5
                            // 1 255 0 0 0 10" yields pure red. Tokens may be decimals, because
                            // they pass through toFloat first. A tail group with fewer than 5
                            // tokens throws IndexOutOfBoundsException.
                            val colorInt = Color.rgb(tokenList[counter + 2].toFloat().toInt(), tokenList[counter + 3].toFloat().toInt(), tokenList[counter + 4].toFloat().toInt())
                            colours.add(colorInt)
                            counter += 7
                        }
                    } else {
                        val palette: Palette? = currentAnimation.palette
                        for (colorVal in palette!!.coloursArray) {
                            colours.add(colorVal)
                        }

                    }
                }

            }
        }
        // Never returns an empty list, because white is used when nothing else was found.
        if (colours.size == 0) {
            colours.add(Color.WHITE)
        }
        realm.close()
        return colours
    }

    /**
     * Create a simple gradient
     * @param coloursArray Colors to make use of
     *                   If there is only 1, it will fill it in
     */
    fun createGradientDrawable(orientation: GradientDrawable.Orientation, @ColorInt coloursArray: IntArray?): GradientDrawable {
        // GradientDrawable needs at least two colours, so a single colour is doubled to give a
        // solid fill. Null or empty input gives white.
        val colors: IntArray = if (coloursArray != null && coloursArray.isNotEmpty()) {
            if (coloursArray.size == 1) {
                intArrayOf(coloursArray[0], coloursArray[0])
            } else {
                coloursArray
            }
        } else { //Set to white for no default colors
            intArrayOf(Color.WHITE, Color.WHITE)
        }
        return GradientDrawable(orientation, colors)
    }

    fun createColourPaletteDrawable(coloursArray: IntArray): ColourPaletteDrawable {
        val colours = ArrayList<Int?>()
        for (colour in coloursArray) {
            colours.add(colour)
        }
        return ColourPaletteDrawable(colours)
    }

    /**
     * Check that all of the characters are in the ASCII table. Does not account for null characters
     * @param string The string to check
     * @return If all of the characters can be represented by the ASCII character set
     */
    fun allCharsASCII(string: String): Boolean {
        // chars() yields UTF-16 units, so any non-ASCII unit fails, including surrogate halves. An
        // empty string gives true.
        return string.chars().allMatch { ch: Int -> ch <= 127 }
    }

    /**
     * Check to make sure that the firmware versions can be compared
     * @param version1 One of two firmwares to compare
     * @param version2 One of two firmwares to compare
     * @return If the two are comparable, a tuple representing the two components
     */
    fun getFirmwareVersions(version1: String?, version2: String?): FirmwareVersion? {
        // A missing version or "N/A" anywhere makes the pair incomparable. Every comparison helper
        // then returns false, in both directions.
        if (version1 == null || version2 == null
                || version1.contains("N/A")
                || version2.contains("N/A")) {
            return null
        }

        if (!allCharsASCII(version1) || !allCharsASCII(version2)) {
            return null
        }

        //Get compared versions
        return FirmwareVersion(
            version1.split("[.\\-]".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray(),
            version2.split("[.\\-]".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        )
    }

    /**
     * Check if one firmware version is greater than or equal to another
     * Assumes the major and minor version components are greater than the sub-version order
     * @param version1 One of two firmwares to compare
     * @param version2 One of two firmwares to compare
     * @return If [version1] is equal to or newer than [version2]
     */
    fun versionGreaterThanOrEqualTo(version1: String?, version2: String?): Boolean {
        val versions: FirmwareVersion = getFirmwareVersions(version1, version2) ?: return false

        //Check each of the numerical orders in the version sequence
        val minVersionLength = min(versions.versionOne.size.toDouble(),
            versions.versionTwo.size.toDouble()).toInt()
        for (a in 0 until minVersionLength) {
            if (versions.versionOne[a].toInt() < versions.versionTwo[a].toInt()) {
                return false
            } else if (versions.versionOne[a].toInt() > versions.versionTwo[a].toInt()) {
                return true
            }
        }
        // When the shared prefix is equal, the version with more or equal components counts as
        // greater-or-equal. "3.0" >= "3.0.0" is false, while "3.0.0" >= "3.0" is true. Equal
        // strings give true.
        return versions.versionOne.size >= versions.versionTwo.size
    }

    /**
     * Check if one firmware version is less than or equal to another
     * Assumes the major and minor version components are less than the sub-version order
     * @param version1 One of two firmwares to compare
     * @param version2 One of two firmwares to compare
     * @return If [version1] is equal to or older than [version2]
     */
    fun versionLessThanOrEqualTo(version1: String?, version2: String?): Boolean {
        val versions: FirmwareVersion = getFirmwareVersions(version1, version2) ?: return false

        //Check each of the numerical orders in the version sequence
        val minVersionLength = min(versions.versionOne.size.toDouble(),
            versions.versionTwo.size.toDouble()).toInt()
        for (a in 0 until minVersionLength) {
            if (versions.versionOne[a].toInt() < versions.versionTwo[a].toInt()) {
                return true
            } else if (versions.versionOne[a].toInt() > versions.versionTwo[a].toInt()) {
                return false
            }
        }
        // This applies the same prefix rule as versionGreaterThanOrEqualTo. "3.0" <= "3.0.0" is
        // true, "3.0.1" <= "3.0" is false, and equal strings give true.
        return versions.versionOne.size <= versions.versionTwo.size
    }

    /**
     * Check if one firmware version is less than another
     * @param version1 One of two firmwares to compare
     * @param version2 One of two firmwares to compare
     * @return If [version1] is older than [version2]
     */
    fun versionLessThan(version1: String?, version2: String?): Boolean {
        val versions: FirmwareVersion = getFirmwareVersions(version1, version2) ?: return false

        if (versions.versionOne.contentEquals(versions.versionTwo)) {
            return false
        }

        //Check each of the numerical orders in the version sequence
        val minVersionLength = min(versions.versionOne.size.toDouble(),
            versions.versionTwo.size.toDouble()).toInt()
        for (a in 0 until minVersionLength) {
            if (versions.versionOne[a].toInt() < versions.versionTwo[a].toInt()) {
                return true
            } else if (versions.versionOne[a].toInt() > versions.versionTwo[a].toInt()) {
                return false
            }
        }
        // Equal arrays were already excluded above, so reaching here with an equal prefix means
        // the lengths differ. "3.0" < "3.0.0" is true, and "3.0.0" < "3.0" is false.
        return versions.versionOne.size <= versions.versionTwo.size
    }

    /**
     * Check if an Aurora's firmware version is greater than or equal to another
     * Assumes the major and minor version components are greater than the sub-version order
     * @param version Firmware to compare against
     */
    fun auroraVersionGreaterThanOrEqualTo(version: String): Boolean {
        // With no Aurora in the current home, this is false without consulting any firmware.
        if (HomeDAO.aurorasForCurrentHome().isEmpty()) {
            return false
        }
        return versionGreaterThanOrEqualTo(AccessoryRealmFinder.highestAuroraFirmware, version)
    }

    /**
     * Check if an Canvas's firmware version is greater than or equal to another
     * Assumes the major and minor version components are greater than the sub-version order
     * @param version Firmware to compare against
     */
    fun canvasVersionGreaterThanOrEqualTo(version: String): Boolean {
        if (HomeDAO.canvasForCurrentHome().isEmpty()) {
            return false
        }
        return versionGreaterThanOrEqualTo(AccessoryRealmFinder.highestCanvasFirmware, version)
    }

    /**
     * Get whether an Aurora's, or Canvas's firmware version is greater than or equal to a minimum requirment
     * Assumes the major and minor version components are greater than the sub-version order
     * @return whether the version is greater than minimum specified
     */
    fun canShowLatestColorAnimation(): Boolean {
        // Either product line meeting its own minimum is enough.
        return auroraVersionGreaterThanOrEqualTo(Constants.MIN_ANIMATION_2_0_AURORA_FIRMWARE_VERSION) || canvasVersionGreaterThanOrEqualTo(Constants.MIN_ANIMATION_2_0_CANVAS_FIRMWARE_VERSION)
    }

    /**
     * Given two points in a rectangular coordinate system, return the distance between them
     */
    fun getDistance(p1: Point, p2: Point): Double {
        return sqrt(((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y)).toDouble())
    }

    /**
     * Returns the PointF on the specified line segment nearest to the specified PointF
     */
    fun pointFProjectionOfPointOntoLineSegmentBetweenPoints(aPoint: PointF, aLinePoint1: PointF, aLinePoint2: PointF): PointF {
        //if both points of the line segment are the same, the nearest point is that line point
        if (aLinePoint1 == aLinePoint2) {
            // The line-point argument instance itself is returned here and in the two end cases,
            // not a copy. Mutating the result mutates the caller's point.
            return aLinePoint1
        }
        val AP = PointF(aPoint.x - aLinePoint1.x, aPoint.y - aLinePoint1.y) //Vector from A to P
        val AB = PointF(aLinePoint2.x - aLinePoint1.x, aLinePoint2.y - aLinePoint1.y) //Vector from A to B

        //The magnitude of AB, or how long the aLinearPoints (line segment) are
        val magnitudeAB = AB.x * AB.x + AB.y * AB.y //Magnitude of AB vector (it's length squared)

        //Normalized value along AB where the aPoint test point lies
        //A dot product tells you how much of one vector lies along another
        //this finds the fraction of AB the aPoint is located at
        val ABAPProduct = AP.x * AB.x + AP.y * AB.y //The DOT product of a_to_p and a_to_b
        // Worked example: A = (0,0), B = (10,0), P = (4,3). AP·AB = 40 and |AB|² = 100, so the
        // fraction is 0.4 and the nearest point is (4,0). For P = (-2,5) the fraction is -0.2, so
        // A itself is returned.
        val normalizedValueAlongAB = ABAPProduct / magnitudeAB

        //If the aPoint test point normalized value  is out of the range [0,1] then it isn't projecting onto the line segment within the segments points.
        //it is projecting before the starting point (less than 0.0) or after the ending point (more than 1.0) and hence the nearest point will be outside the line segment
        val nearestPoint: PointF = if (normalizedValueAlongAB < 0) { //Off the "tail" of the line segment, so the nearest point is the line segment starting point
            aLinePoint1
        } else if (normalizedValueAlongAB > 1) { //Off the "head" of the line segment, so the nearest point is the line segment ending point
            aLinePoint2
        } else { //Projects onto the line segment, so it's somewhere in between

            //interpolate from aLinePoint1 to aLinePoint2 using the normalized Value Along the Line as the parametric value of the interpolation
            //i.e.,ixAtNormal is the point at (normalized Value Along AB) percent in between aLinePoint1 and aLinePoint2
            PointF(aLinePoint1.x + AB.x * normalizedValueAlongAB, aLinePoint1.y + AB.y * normalizedValueAlongAB)
        }
        return nearestPoint
    }

    /**
     * Check if a point intersects or lies within a circle
     * @param circleCenter Center of the circle
     * @param circleRadius Radius to check for
     * @param point Point to check
     * @return If [point] intersects or lies within the circle
     */
    fun circleContainsPoint(circleCenter: PointF, circleRadius: Float, point: PointF): Boolean {
        //Compare squared distances to avoid the square root
        return (point.x - circleCenter.x) * (point.x - circleCenter.x) +
                (point.y - circleCenter.y) * (point.y - circleCenter.y) <= circleRadius * circleRadius
    }

    fun isValidUsername(username: String?): Boolean {
        // Accepts 3 to 15 letters, digits or underscores. "ab" fails and "user_01" passes.
        val pattern = Pattern.compile("[A-Za-z0-9_]{3,15}+")
        return username != null && pattern.matcher(username).matches()
    }

    /**
     * Verifies that the string contains only alphanumeric characters and may contain whitespace.
     */
    fun isValidAlphanumericWhitespaceString(string: String?): Boolean {
        // The star allows an empty string, and \s also admits tabs and newlines.
        val pattern = Pattern.compile("[A-Za-z0-9\\s]*")
        return string != null && pattern.matcher(string).matches()
    }

    /**
     * Strips null characters
     */
    fun removeNullCharacters(string: String): String {
        return string.replace("\u0000".toRegex(), "")
    }

    fun loadDataFromAsset(inFile: String, context: Context): String {
        var contents = ""
        try {
            // Any IOException yields "", the same result as an empty asset.
            context.assets.open(inFile).use { stream ->
                val size = stream.available()
                val buffer = ByteArray(size)
                stream.read(buffer)
                contents = String(buffer)
            }
        } catch (e: IOException) {
        }
        return contents
    }

    /**
     * Convert seconds, minutes and hours to minutes
     *
     * @param hours   number of hours
     * @param minutes number of minutes
     * @param seconds number of seconds
     * @return total number of minutes
     */
    fun convertToMinutes(hours: Int, minutes: Int, seconds: Int): Int {
        // Seconds are truncated to whole minutes, so (1, 30, 59) gives 90.
        return hours * 60 + minutes + seconds / 60
    }

    fun removePercentageSignfromBrightness(currentBrightness: String): Int {
        val parser = NumberFormat.getIntegerInstance()
        try {
            // The parser reads the leading integer and stops at the first non-digit, so "75%" and
            // "75.6%" both give 75. Input with no leading number gives 0.
            return parser.parse(currentBrightness).toInt()
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return 0
    }

    fun formatTimeToString(seconds: Int): String {
        // 3725 seconds splits into (1, 2, 5).
        return formatTimeToString(seconds / 3600, seconds % 3600 / 60, seconds % 60)
    }

    fun formatTimeToString(hours: Int, minutes: Int, seconds: Int): String {
        val context = JalnerelApplication.getContext().get()
        val stringBuilder = StringBuilder()
        if (hours > 0) {
            val hoursStr = context?.getString(R.string.formatHours)?.let { String.format(it, hours) }
            stringBuilder.append(hoursStr)
            // With hours present, a non-zero seconds value forces minutes to show even when they
            // are 0, as in (1, 0, 5). With no minutes and no seconds, only the hours are shown.
            if (seconds > 0) {
                stringBuilder.append(" ")
                stringBuilder.append(context?.getString(R.string.formatMinutes)?.let { String.format(it, minutes) })
                stringBuilder.append(" ")
                stringBuilder.append(String.format(context!!.getString(R.string.formatSeconds), seconds))
            } else if (minutes > 0) {
                stringBuilder.append(" ")
                stringBuilder.append(String.format(context!!.getString(R.string.formatMinutes), minutes))
            }
        } else if (minutes > 0) {
            stringBuilder.append(String.format(context?.getString(R.string.formatMinutes)!!, minutes))
            if (seconds > 0) {
                stringBuilder.append(" ")
                stringBuilder.append(String.format(context?.getString(R.string.formatSeconds)!!, seconds))
            }
        } else {
            // A total of zero formats as 0 seconds.
            stringBuilder.append(String.format(context?.getString(R.string.formatSeconds)!!, seconds))
        }
        return stringBuilder.toString()
    }

    fun minValue(values: IntArray): Int {
        // An empty array throws here.
        var min = values[0]
        for (i in values) {
            if (i < min) {
                min = i
            }
        }
        return min
    }

    fun minValue(values: DoubleArray): Double {
        var min = values[0]
        for (i in values) {
            if (i < min) {
                min = i
            }
        }
        return min
    }

    fun maxValue(values: DoubleArray): Double {
        var max = values[0]
        for (i in values) {
            if (i > max) {
                max = i
            }
        }
        return max
    }

    fun roundTwoDigit(value: Double): Double {
        // roundToInt throws on NaN and saturates at Int bounds, so magnitudes above about 21
        // million are clipped. 1.236 becomes 1.24.
        return (value * 100).roundToInt() / 100.0
    }

    /**
     * Format a value as space-separated hex bytes, left-padded with "00" bytes
     * while the hex digits are fewer than [dataLength]
     */
    fun generateformattedHexString(decimalValue: Int, dataLength: Int): String {
        // dataLength counts hex digits, not bytes. Longer values are regrouped into
        // space-separated bytes, with a leading 0 added for an odd digit count. Then whole "00 "
        // bytes are prepended until the digit count reaches dataLength, rounding down. For
        // example, (0x1A2B3, 8) gives "00 01 A2 B3". A single byte such as 5 gives "05" and is not
        // regrouped. Negative ints format as eight two's-complement digits.
        var string = String.format("%02X", decimalValue)
        if (string.length > 2) {
            var hexStringToInsert = if (string.length % 2 != 0) "0" else ""
            var space = ""
            for (char in string) {
                hexStringToInsert = String.format("%s%C", hexStringToInsert, char)
                if (hexStringToInsert.length == 2) {
                    hexStringToInsert = String.format("%s ", hexStringToInsert)
                    space = String.format("%s%s", space, hexStringToInsert)
                    hexStringToInsert = ""
                }
            }
            space = space.trim { it <= ' ' }
            string = space
        }
        val digits = string.replace(" ", "")
        if (digits.length < dataLength) {
            val padding = (dataLength - digits.length) / 2
            for (i in 0 until padding) {
                string = String.format("00 %s", string)
            }
        }
        return string
    }

    /**
     * Convert a setup payload string to its pairing code
     */
    fun pairingCodeFromSetupPayload(setupPayload: String): Int {
        //Get rid of prefix information and postfix
        val encodedSetupCode = setupPayload.substring(7, setupPayload.length - 4)
        val encodedValue = BigInteger(encodedSetupCode, 36)
        return encodedValue.toInt() and 0x7ffffff
    }

    fun formatHubCode(hubCode: String): String {
        // Needs at least 8 characters: "12345678" becomes "123-45-678". Anything after the 8th
        // character is dropped.
        return "${hubCode.substring(0, 3)}-${hubCode.substring(3, 5)}-${hubCode.substring(5, 8)}"
    }

    /**
     * Decode the big-endian representation of a 32-bit integer
     */
    fun byteArrayToInt(encodedValue: ByteArray): Int {
        // Masking with 0xFF undoes byte sign extension. [00, 00, 01, 02] gives 258. The array
        // needs at least 4 bytes, and any further bytes are ignored.
        val b1 = (encodedValue[0].toInt() and 0xFF).shl(24)
        val b2 = (encodedValue[1].toInt() and 0xFF).shl(16)
        val b3 = (encodedValue[2].toInt() and 0xFF).shl(8)
        val b4 = encodedValue[3].toInt() and 0xFF
        return b1 or b2 or b3 or b4
    }

    /**
     * Decode the big-endian representation of a 16-bit integer
     */
    fun byteArrayToShort(encodedValue: ByteArray): Short {
        // The first byte is not masked, but toShort keeps only the low 16 bits, so its sign
        // extension is discarded. [0x01, 0x02] gives 258, and [0xFF, 0xFE] gives -2.
        val b1 = (encodedValue[0].toInt()).shl(8)
        val b2 = encodedValue[1].toInt()
        return (b1 or (b2 and 0xFF)).toShort()
    }

    /**
     * Get a byte from an int at a particular (little-endian) position
     */
    fun byteOfInt(value: Int, which: Int): Byte {
        val shift = which * 8
        // Kotlin masks Int shift distances to their low 5 bits, so which must be 0..3. For
        // example, which = 4 shifts by 32, which acts as 0 and returns the low byte again. For
        // 0x12345678, which = 1 gives 0x56.
        return (value shr shift).toByte()
    }

    /**
     * Clamp a value to lie within a range
     *
     * @param x Value to be clamped
     * @param a Minimum of the range
     * @param b Maximum of the range
     * @return Clamped value x
     */
    fun clamp(x: Double, a: Double, b: Double): Double {
        var x = x
        // Assumes a <= b. If a > b, any x below a returns a, even though a is larger than b. NaN
        // passes through unchanged.
        if (x < a) {
            x = a
        } else if (x > b) {
            x = b
        }
        return x
    }

    /**
     * Clamp a value to lie within a range
     *
     * @param x Value to be clamped
     * @param a Minimum of the range
     * @param b Maximum of the range
     * @return Clamped value x
     */
    fun clamp(x: Float, a: Float, b: Float): Float {
        var x = x
        if (x < a) {
            x = a
        } else if (x > b) {
            x = b
        }
        return x
    }

    /**
     * Clamp a value to lie within a range
     *
     * @param x Value to be clamped
     * @param a Minimum of the range
     * @param b Maximum of the range
     * @return Clamped value x
     */
    fun clamp(x: Int, a: Int, b: Int): Int {
        var x = x
        if (x < a) {
            x = a
        } else if (x > b) {
            x = b
        }
        return x
    }

    /**
     * Clamp a value to lie within a range
     *
     * @param x Value to be clamped
     * @param a Minimum of the range
     * @param b Maximum of the range
     * @return Clamped value x
     */
    fun clamp(x: Long, a: Long, b: Long): Long {
        var x = x
        if (x < a) {
            x = a
        } else if (x > b) {
            x = b
        }
        return x
    }

    fun isPlayStoreInstalled(context: Context): Boolean {
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage("com.android.vending")
        }
        return intent.resolveActivity(context.packageManager) != null
    }

    fun isARCoreEnabled(context: Context): Boolean {
        var enabled = false
        try {
            // A missing package and an installed but disabled package both give false.
            enabled = context.packageManager.getApplicationInfo("com.google.ar.core", 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return enabled
    }

    fun convertToSeconds(hours: Int, minutes: Int, seconds: Int): Int {
        var totalSeconds = 0
        totalSeconds += 3600 * hours
        totalSeconds += 60 * minutes
        totalSeconds += seconds
        return totalSeconds
    }

    /**
     * @return - true if [freq] lies in the 5GHz band.
     */
    fun is5GHz(freq: Int) = freq in (4901..5899)

    /**
     * Don't show Australian's non-region specific store
     */
    fun australianStorePrompt(context: Context): Boolean {
        // True only for the AU default locale when the stored selection flag reads true, and the
        // flag is written before returning.
        val cc = Locale.getDefault().country;
        if (cc == "AU" && SharedPreferenceHelpers.getAustralianShopSelection(context)) {
            SharedPreferenceHelpers.putAustralianShopSelection(context)
            return true
        }
        return false
    }

    /**
     * Gets the SSID of the currently connected wireless network.
     * @param context the context of the activity this is being called from.
     * @return the SSID for the currently active network connection, or an empty string if there is none.
     */
    fun getNetworkSsid(context: Context?): String {
        val wifiInfo = (context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
        if (wifiInfo?.supplicantState == SupplicantState.COMPLETED) {
            // SSIDs reported in quotes are unwrapped, so "\"Home\"" becomes Home. Anything short
            // of a completed association gives "".
            return wifiInfo.ssid.removeSurrounding("\"")
        }
        return ""
    }

    /**
     * Checks if bluetooth is on.
     * @return true if Bluetooth is on.
     */
    fun bluetoothEnabled(): Boolean {
        // Get local Bluetooth adapter
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled
    }


    fun toByteArray(hexString:String) :ByteArray{
        // BigInteger.toByteArray gives the shortest big-endian two's-complement form, so the
        // result is normalised to 8 bytes. "FF00000000000001" comes back as 9 bytes with a leading
        // 0x00 sign byte, which is dropped. "1" comes back as [01] and is left-padded to 00 00 00
        // 00 00 00 00 01. Values needing more than 8 bytes are returned as they are.
        val bytes = BigInteger(hexString, 16).toByteArray()
        if (bytes[0] == 0.toByte() && bytes.size == 9) {
            return bytes.copyOfRange(1, 9)
        }
        if (bytes.size < 8) {
            var extraBytes = ArrayList<Byte>()

            while (bytes.size + extraBytes.size < 8) {
                extraBytes.add(0)
            }

            var bytesNew =  ByteArray(bytes.size + extraBytes.size)
            System.arraycopy(extraBytes.toByteArray(), 0, bytesNew, 0, extraBytes.size)
            System.arraycopy(bytes, 0, bytesNew, extraBytes.size, bytes.size)
            return bytesNew
        }
        return bytes
    }
    
    /**
     * Calculate the sunrise and sunset time given the current lat/long
     */
    fun calculateSunTimes(longitude: Int, latitude: Int): Pair<Calendar, Calendar> {
        val sunrise = Calendar.getInstance();
        val sunset = Calendar.getInstance();
        // This signature takes longitude first, while at() takes latitude first. Both are whole
        // degrees. If either rise or set is null, both calendars keep the current time.
        val result = SunTimes.compute().on(sunrise).at(latitude.toDouble(), longitude.toDouble()).execute()
        if( result.rise != null && result.set != null ) {
            sunrise.time = result.rise!!
            sunset.time = result.set!!
        }
        return Pair(sunrise, sunset)
    }

    /**
     * Sets the Drawable for an ImageView to be specific to the AccessoryType
     *
     * @param accessoryType  The AccessoryType to change the image to
     * @param imageView     The ImageView to set the image and imageTint on
     */
    fun setImageResourceForAccessoryType(accessoryType: TYPE?, imageView: ImageView) {
        if (accessoryType != null) {
            // Elements and the light strips listed with them clear the tint so their multicoloured
            // art shows. Other types keep the view's tint. A null or unlisted type leaves the
            // image unchanged.
            when (accessoryType) {
                TYPE.AURORA -> imageView.setImageResource(R.drawable.ic_light_panels)
                TYPE.CANVAS -> imageView.setImageResource(R.drawable.ic_canvas)
                TYPE.ULP -> imageView.setImageResource(R.drawable.ic_shapes)
                TYPE.ELEMENTS -> {
                    imageView.setImageResource(R.drawable.ic_elements_modular)
                    imageView.imageTintList = null
                }
                TYPE.RHYTHM -> imageView.setImageResource(R.drawable.ic_light_panels)
                TYPE.HUB -> imageView.setImageResource(R.drawable.hub_icon)
                TYPE.A19 -> imageView.setImageResource(R.drawable.a19_bulb)
                TYPE.LIGHT_STRIPS -> imageView.setImageResource(R.drawable.light_strips)
                TYPE.SECRETLABS_LIGHT_STRIPS -> {
                    imageView.setImageResource(R.drawable.ic_secretlab_magrgb)
                    imageView.imageTintList = null
                }
                else -> {
                }
            }
        }
    }

    /**
     * Check the prefs and see if an accessory has been provisioned.
     * The key is the Essentials EUI for Essentials devices, otherwise the serial number.
     *
     * @param context   Context used to read the prefs
     * @param accessory The accessory to check for
     * @return True, if the accessory has been provisioned. False, if not
     */
    fun isAccessoryProvisioned(context: Context, accessory: Accessory): Boolean {
        //Get the key to check for
        val uniqueKey: String? = if (accessory.isEssentials) {
            accessory.getEssentialEui()
        } else {
            accessory.getSerialNumber()
        }
        // The key is the Essentials EUI for Essentials devices, and the serial number otherwise. A
        // null key counts as not provisioned.
        return if (uniqueKey != null) SharedPreferenceHelpers.hasProvisionedDevice(context, uniqueKey) else false
    }

    fun setCustomFont(v: View?, font: Typeface) {
        // Each recursive call catches its own exceptions, so one failing view does not stop its
        // siblings.
        try {
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) {
                    setCustomFont(v.getChildAt(i), font)
                }
            } else if (v is TextView) {
                v.setTypeface(font)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    internal fun createAppReviewSnackBar(snackbarParentView: ViewGroup, activity: Activity, noOfTimesUserPrompted: Int) {
        val contentView: View

        // The text stays empty because the custom layout is added below. LENGTH_INDEFINITE keeps
        // the snackbar up until one of the three buttons dismisses it.
        val snackBar = Snackbar.make(snackbarParentView, "", Snackbar.LENGTH_INDEFINITE)
        val snackBarLayout = snackBar.view as Snackbar.SnackbarLayout

        contentView = LayoutInflater.from(activity).inflate(R.layout.component_review_prompt, null)

        val snackbarTitle: TextView = contentView.findViewById(R.id.reviewTitleText)
        val snackbarMessage: TextView = contentView.findViewById(R.id.reviewMessageText)

        val positiveButton: Button = contentView.findViewById(R.id.yesButton)
        val negativeButton: Button = contentView.findViewById(R.id.noButton)
        val closeButton: View = contentView.findViewById(R.id.closeIcon)

        closeButton.setOnClickListener {
            snackBar.dismiss()
            // All three actions only dismiss the snackbar and push the next prompt one month out.
            setReviewPromptDate(activity)
        }
        negativeButton.setOnClickListener {
            snackBar.dismiss()
            setReviewPromptDate(activity)
        }
        positiveButton.setOnClickListener {
            snackBar.dismiss()
            setReviewPromptDate(activity)
        }

        snackBarLayout.addView(contentView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ))

        val snackBarView = snackBar.view
        val layoutParams = snackBarView.layoutParams
        val params = layoutParams as CoordinatorLayout.LayoutParams

        // The bottom margin lifts the snackbar above the bottom navigation. The cast requires the
        // snackbar's parent to be a CoordinatorLayout, and any other parent throws
        // ClassCastException.
        params.setMargins(0, 0, 0, activity.resources.getDimension(R.dimen.bottomNavigationViewHeight).toInt())

        snackBarLayout.setPadding(0, 0, 0, 0)

        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("APP_REVIEW", "review_prompt_shown")

        snackBar.view.layoutParams = params
        snackBar.show()

        // The count is raised on every show, whichever button is later pressed, and it feeds the
        // limit of 5 in showReviewPrompt.
        SharedPreferenceHelpers.putNoOfTimesUserPrompted(activity, noOfTimesUserPrompted + 1)
    }

}
