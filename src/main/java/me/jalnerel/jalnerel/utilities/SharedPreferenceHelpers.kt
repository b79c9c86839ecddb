/*
 * Keeps the app's small settings and state in the default shared preferences file, with one getter
 * and setter pair per setting. Every typed accessor goes through the private put, get and remove
 * helpers, which pick the editor or reader call from the runtime type of the value or default, so
 * each key must be written and read with the same type. Writes use apply, so memory updates at
 * once and disk later; the helpers that take a map or a list change several keys in one edit. Some
 * keys are built at call time from a prefix or format pattern plus an id, and the provisioned
 * device list is the only value stored as a string set.
 */
package me.jalnerel.jalnerel.utilities

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.util.Date
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers
import me.jalnerel.jalnerel.models.dao.HomeDAO

/**
 * Holds no state of its own. Every value lives in the app's default preferences file, so a call
 * made with any Context of the app reads and writes the same data.
 */
object SharedPreferenceHelpers {

    private const val NOTIFICATION_CHANNEL_CREATE_STEP = "NotificationCreateStep"
    private const val OLD_NOTIFICATION_LANGUAGE = "OLD_NOTIFICATION_LANGUAGE"
    private const val IS_FIRST_TIME_PAINTING = "IS_FIRST_TIME_PAINTING"
    private const val IS_FIRST_TIME_SENDING_DATA = "IS_FIRST_TIME_SENDING_DATA"
    private const val LAST_PRODUCT_SELECTED = "LAST_PRODUCT_SELECTED"
    /**
     * Filled in by String.format with the tutorial type, so each tutorial gets its own flag: a
     * type of intro gives the key VIEWED_TUTORIAL_intro.
     */
    private const val VIEWED_TUTORIAL = "VIEWED_TUTORIAL_%s"
    private const val IS_LOGGED_IN_TO_SHOP = "IS_LOGGED_IN_TO_SHOP"
    private const val NO_OF_TIMES_USER_PROMPTED = "NO_OF_TIMES_USER_PROMPTED"
    private const val USER_HAS_SUBMITTED_REVIEW = "USER_HAS_SUBMITTED_REVIEW_3.5.0"
    private const val NEXT_DATE_FOR_PROMPT = "NEXT_DATE_FOR_PROMPT_3.5.0"
    private const val CURRENT_USER_ID = "CURRENT_USER_ID_TAG"
    private const val DEVICE_PAIRING_ID_KEY = "JalnerelHomekitDevicePairingId"
    /**
     * These three prefixes are followed by the text that Helpers.bytesToHexString makes from a
     * pairing id, giving one entry per id.
     */
    private const val ACCESSORY_PUBLIC_KEY_PREFIX = "Jalnerel-Homekit-Accessory-"
    private const val DEVICE_PUBLIC_KEY_PREFIX = "Jalnerel-Homekit-Device-"
    private const val DEVICE_PRIVATE_KEY_PREFIX = "Jalnerel-Homekit-Device-Private-"
    /**
     * These two prefixes take the accessory id string as it is given, with no conversion, unlike
     * the key prefixes above.
     */
    private const val BLUETOOTH_AUTHENTICATION_TOKEN_PREFIX = "BluetoothConnectionStoreAuthenticationToken-"
    private const val PAIRING_CODE_PREFIX = "BluetoothConnectionStorePairingCode-"
    private const val CANVAS_LAYOUT_STRING = "CANVAS_LAYOUT_STRING"
    private const val LINES_LAYOUT_STRING = "LINES_LAYOUT_STRING"
    private const val SHAPES_LAYOUT_STRING = "SHAPES_LAYOUT_STRING"
    private const val LIGHT_PANELS_LAYOUT_STRING = "LIGHT_PANELS_LAYOUT_STRING"
    private const val ELEMENTS_LAYOUT_STRING = "ELEMENTS_LAYOUT_STRING"
    private const val DEVICE_ID_KEY = "DEVICE_ID_KEY"
    private const val ONBOARDING_FINISHED = "FINISHED_ONBOARDING"
    private const val ONBOARDING_PROGRESS_KEY = "onboardingProgress"
    private const val SHOULD_SYNC_HOME_KEY = "SHOULD_SYNC_HOME_KEY"
    private const val HAS_PRESENTED_HOMESYNC_POPUP = "HAS_PRESENTED_HOMESYNC_POPUP"
    private const val LAST_SYNC_HOMES = "LAST_SYNC_HOMES"
    private const val LAST_SYNC_ROOMS = "LAST_SYNC_ROOMS"
    private const val LAST_SYNC_ACCESSORIES = "LAST_SYNC_ACCESSORIES"
    private const val LAST_SYNC_THREAD_NETWORKS = "LAST_SYNC_THREAD_NETWORKS"
    private const val LAST_SYNC_ACTION_SETS = "LAST_SYNC_ACTION_SETS"
    private const val HAS_SEEN_PRODUCT_TIP = "HAS_SEEN_PRODUCT_TIP"
    private const val HAS_SEEN_LAYOUT_TIP = "HAS_SEEN_LAYOUT_TIP"
    private const val HAS_SEEN_LINKER_TIP = "HAS_SEEN_LINKER_TIP"
    private const val IS_MOTION_SENSOR_ALLOWED = "IS_MOTION_SENSOR_ALLOWED"
    /**
     * Public, unlike most keys, so code outside this object can refer to the key by name.
     */
    const val SELECTED_STORE = "SELECTED_STORE"
    private const val GROUP_SCENE_SELECTED_POSITION = "GROUP_SCENE_SELECTED_POSITION"
    private const val PREVIOUS_TAB_KEY = "PREVIOUS_TAB_KEY"
    /**
     * Formatted with the current home id, so each home keeps its own card position.
     */
    private const val AURORA_CARD_POSITION = "AURORA_CARD_POSITION_%s"
    private const val NO_OF_CONSECUTIVE_DAY_APP_LAUNCHED = "NO_OF_CONSECUTIVE_DAY_APP_LAUNCHED"
    private const val DAY_LAST_APP_LAUNCH = "DAY_LAST_APP_LAUNCH"
    private const val SKIP_VERSION = "SKIP_VERSION"
    private const val IS_FIRST_TIME = "IS_FIRST_TIME"
    private const val IS_FIRST_TIME_UPDATING_ESSENTIALS = "IS_FIRST_TIME_UPDATING_ESSENTIALS"
    private const val SHOP_EMAIL = "SHOP_EMAIL"
    private const val SHOP_ACCESS_TOKEN = "SHOP_ACCESS_TOKEN"
    private const val LOADED_WHITES_ANIMATION = "LOADED_WHITES_ANIMATION"
    private const val LOADED_WHITES_ELEMENTS_ANIMATION = "LOADED_ELEMENTS_WHITES_ANIMATION"
    private const val REMOTE_SELECTED_INDEX = "REMOTE_SELECTED_INDEX"
    private const val SHOW_SEIZURE_WARNING = "SHOW_SEIZURE_WARNING"
    private const val SHOW_ELEMENTS_COLOR_MAPPING_WARNING = "SHOW_ELEMENTS_COLOR_MAPPING_WARNING"
    private const val HAS_EERO_NETWORK = "HAS_EERO_NETWORK"
    private const val AUSTRALIAN_SHOP_SELECTION = "AUSTRALIAN_SHOP_SELECTION"
    private const val DASHBOARD_CAMPAIGN_AD_PICTRUE = "DASHBOARD_CAMPAIGN_AD_PICTRUE"
    private const val DASHBOARD_CAMPAIGN_AD_LINK = "DASHBOARD_CAMPAIGN_AD_LINK"
    private const val DASHBOARD_CAMPAIGN_AD_COUNT = "DASHBOARD_CAMPAIGN_AD_COUNT"
    private const val DASHBOARD_CAMPAIGN_AD_EXPIRE_DATE = "DASHBOARD_CAMPAIGN_AD_EXPIRE_DATE"
    private const val DASHBOARD_CAMPAIGN_AD_SHOW_MAX_COUNT = "DASHBOARD_CAMPAIGN_AD_SHOW_MAX_COUNT"
    private const val SPLASH_CAMPAIGN_AD_PICTURE = "SPLASH_CAMPAIGN_AD_PICTURE"
    private const val SPLASH_CAMPAIGN_AD_LINK = "SPLASH_CAMPAIGN_AD_LINK"
    private const val SPLASH_CAMPAIGN_AD_COUNT = "SPLASH_CAMPAIGN_AD_COUNT"
    private const val SPLASH_CAMPAIGN_AD_EXPIRE_DATE = "SPLASH_CAMPAIGN_AD_EXPIRE_DATE"
    private const val SPLASH_CAMPAIGN_AD_SHOW_MAX_COUNT = "SPLASH_CAMPAIGN_AD_SHOW_MAX_COUNT"
    private const val SHOULD_SHOW_EERO_NETWORK_PROMPT = "SHOULD_SHOW_EERO_NETWORK_PROMPT"
    private const val SHOULD_SHOW_THREAD_PROMPT = "SHOULD_SHOW_THREAD_PROMPT"
    private const val SHOULD_SHOW_ESSENTIALS_SCHEDULE_PROMPT = "SHOULD_SHOW_ESSENTIALS_SCHEDULE_PROMPT"
    private const val SHOULD_SHOW_ESSENTIALS_UPDATE_PROMPT = "SHOULD_SHOW_ESSENTIALS_UPDATE_PROMPT"
    /**
     * Public sentinel value for a store selection; nothing in this object stores or compares it.
     */
    const val NO_STORE_SELECTED = -1
    private const val CACHE_CLEAR_TIME = "CACHE_CLEAR_TIME"
    private const val SHOW_LEGACY_RHYTHM_MODE_PROMPT = "SHOW_LEGACY_RHYTHM_MODE_PROMPT"
    private const val SHOW_LEGACY_RHYTHM_MODE_PROMPT_ACCESSORY_ID = "SHOW_LEGACY_RHYTHM_MODE_PROMPT_ACCESSORY_ID"
    /**
     * These three strings are values, not keys. They are the states of one setting stored under
     * SHOW_LEGACY_RHYTHM_MODE_PROMPT, read and written by the rhythm prompt accessors near the
     * end.
     */
    private const val HAS_NOT_SHOWN_LEGACY_RHYTHM_MODE_PROMPT = "HAS_NOT_SHOWN_LEGACY_RHYTHM_MODE_PROMPT"
    private const val SHOULD_SHOW_LEGACY_RHYTHM_MODE_PROMPT = "SHOULD_SHOW_LEGACY_RHYTHM_MODE_PROMPT"
    private const val HAS_SHOWN_LEGACY_RHYTHM_MODE_PROMPT = "HAS_SHOWN_LEGACY_RHYTHM_MODE_PROMPT"
    /**
     * Key prefix followed by the slot index, so the first slot is SAVED_COLORS0.
     */
    private const val SAVED_COLORS = "SAVED_COLORS"
    private const val PALETTE_COLOR_CONVERSION_ALERT = "COLOR_CONVERSION_ALERT"
    private const val IPV6_ADDRESS_FOUND = "IPV6_ADDRESS_FOUND"
    /**
     * Key for a string set that only the provisioned device methods read and write, bypassing the
     * typed put and get helpers.
     */
    private const val PROVISIONED_DEVICES = "PROVISIONS_DEVICES"
    private const val TIME_OF_LAST_DISCOVERY_CHECK_MUSIC = "TIME_OF_LAST_DISCOVERY_CHECK_MUSIC"
    private const val TIME_OF_LAST_DISCOVERY_CHECK_INTERACTIVE = "TIME_OF_LAST_DISCOVERY_CHECK_INTERACTIVE"
    private const val TIME_OF_LAST_DISCOVERY_CHECK_COLOR = "TIME_OF_LAST_DISCOVERY_CHECK_COLOR"

    /**
     * Picks the editor call from the runtime type of value. Any other type, such as a Double or an
     * enum, is stored as its toString text and can only be read back as a String: a Double 1.5 is
     * saved as the text 1.5. Each call opens and applies its own edit, so two calls in a row are
     * two separate writes.
     */
    private fun put(context: Context, key: String, value: Any) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        when (value) {
            is String -> sharedPrefs.putString(key, value)
            is Boolean -> sharedPrefs.putBoolean(key, value)
            is Int -> sharedPrefs.putInt(key, value)
            is Float -> sharedPrefs.putFloat(key, value)
            is Long -> sharedPrefs.putLong(key, value)
            else -> sharedPrefs.putString(key, value.toString())
        }
        // apply updates the in-memory copy at once and writes the file in the background, so a
        // read right after this call already sees the new value.
        sharedPrefs.apply()
    }

    /**
     * Uses the same type dispatch as the single put, but all entries go into one editor and one
     * apply, so the whole group changes together in memory. Callers use it for keys that belong
     * together, such as onboarding progress and its finished flag.
     */
    private fun put(context: Context, map: HashMap<String, Any>) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        for (entry in map) {
            when (entry.value) {
                is String -> sharedPrefs.putString(entry.key, entry.value as String)
                is Boolean -> sharedPrefs.putBoolean(entry.key, entry.value as Boolean)
                is Int -> sharedPrefs.putInt(entry.key, entry.value as Int)
                is Float -> sharedPrefs.putFloat(entry.key, entry.value as Float)
                is Long -> sharedPrefs.putLong(entry.key, entry.value as Long)
                else -> sharedPrefs.putString(entry.key, entry.value.toString())
            }
        }
        sharedPrefs.apply()
    }

    /**
     * The default's runtime type chooses the typed getter, so the stored value must have that same
     * type. Reading a key that holds an Int with a String default makes the preferences reader
     * throw ClassCastException. A default of any other type returns null without reading the key.
     */
    private fun get(context: Context, key: String, defaultObj: Any): Any? {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        return when (defaultObj) {
            is String -> sharedPrefs.getString(key, defaultObj)
            is Boolean -> sharedPrefs.getBoolean(key, defaultObj)
            is Int -> sharedPrefs.getInt(key, defaultObj)
            is Float -> sharedPrefs.getFloat(key, defaultObj)
            is Long -> sharedPrefs.getLong(key, defaultObj)
            else -> null
        }
    }

    /**
     * Removes one key in its own edit. Removing a key that is absent has no effect.
     */
    private fun remove(context: Context, key: String) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        sharedPrefs.remove(key)
        sharedPrefs.apply()
    }

    /**
     * Removes all listed keys in a single edit and apply.
     */
    private fun remove(context: Context, keyList: List<String>) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        for (key in keyList) {
            sharedPrefs.remove(key)
        }
        sharedPrefs.apply()
    }

    @JvmStatic
    fun registerOnSharedPreferenceChangeListener(context: Context) {
        // The context itself must implement SharedPreferences.OnSharedPreferenceChangeListener, or
        // this cast throws ClassCastException. Pair each call with
        // unregisterOnSharedPreferenceChangeListener on the same object.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(context as SharedPreferences.OnSharedPreferenceChangeListener)
    }

    @JvmStatic
    fun unregisterOnSharedPreferenceChangeListener(context: Context) {
        // Uses the same cast, so it only removes a listener that was registered with this same
        // context object.
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(context as SharedPreferences.OnSharedPreferenceChangeListener)
    }

    /**
     * Stores progress one past the last step, together with the finished flag, in one edit. With
     * maxSteps 5 the stored progress is 6, which is greater than every step index up to maxSteps.
     */
    fun putFinishOnboarding(context: Context, maxSteps: Int) {
        val dataMap = HashMap<String, Any>()
        dataMap[ONBOARDING_PROGRESS_KEY] = maxSteps + 1
        dataMap[ONBOARDING_FINISHED] = true
        put(context, dataMap)
    }

    fun getFinishedOnboarding(context: Context): Boolean {
        return get(context, ONBOARDING_FINISHED, false) as Boolean
    }

    /**
     * Returns 0 until putOnboardingProgress or putFinishOnboarding has stored a value.
     */
    fun getOnboradingProgress(context: Context): Int {
        return get(context, ONBOARDING_PROGRESS_KEY, 0) as Int
    }

    fun putOnboardingProgress(context: Context, progress: Int) {
        put(context, ONBOARDING_PROGRESS_KEY, progress)
    }

    fun putAuroraCardPosition(context: Context, position: Int) {
        // Reads HomeDAO.currentHomeID() at call time, so the position is saved under whichever
        // home is current then. A later read only finds it while that same home is current.
        val key = String.format(AURORA_CARD_POSITION, HomeDAO.currentHomeID())
        put(context, key, position)
    }

    fun getAuroraCardPosition(context: Context): Int {
        val key = String.format(AURORA_CARD_POSITION, HomeDAO.currentHomeID())
        return get(context, key, 0) as Int
    }

    /**
     * The caller supplies the default, which is returned when the flag was never stored.
     */
    fun getHasPresentedHomeSyncPopup(context: Context, defVal: Boolean): Boolean {
        return get(context, HAS_PRESENTED_HOMESYNC_POPUP, defVal) as Boolean
    }

    fun putHasPresentedHomeSyncPopup(context: Context, hasPresented: Boolean) {
        put(context, HAS_PRESENTED_HOMESYNC_POPUP, hasPresented)
    }

    fun getShouldSyncHomeKey(context: Context, defVal: Boolean): Boolean {
        return get(context, SHOULD_SYNC_HOME_KEY, defVal) as Boolean
    }

    fun putShouldSyncHomeKey(context: Context, shouldSync: Boolean) {
        put(context, SHOULD_SYNC_HOME_KEY, shouldSync)
    }

    /**
     * Resets both sync flags to false and four of the last sync times to 0 in one edit, so their
     * getters then report 0, the same value they give before any sync. LAST_SYNC_THREAD_NETWORKS
     * is not in this map and keeps its stored time.
     */
    fun cleanUpHomeSyncSharedPrefs(context: Context) {
        val dataMap = HashMap<String, Any>()
        dataMap[SHOULD_SYNC_HOME_KEY] = false
        dataMap[HAS_PRESENTED_HOMESYNC_POPUP] = false
        dataMap[LAST_SYNC_HOMES] = 0L
        dataMap[LAST_SYNC_ROOMS] = 0L
        dataMap[LAST_SYNC_ACCESSORIES] = 0L
        dataMap[LAST_SYNC_ACTION_SETS] = 0L
        put(context, dataMap)
    }

    /**
     * Times are milliseconds since the epoch from Date().time. The value is 0 when no sync was
     * recorded or after cleanUpHomeSyncSharedPrefs.
     */
    fun getLastSyncHomes(context: Context): Long {
        return get(context, LAST_SYNC_HOMES, 0L) as Long
    }

    /**
     * Stores the current time, not a time passed in by the caller. The other putLastSync methods
     * below work the same way.
     */
    fun putLastSyncHomes(context: Context) {
        put(context, LAST_SYNC_HOMES, Date().time)
    }

    fun getLastSyncRooms(context: Context): Long {
        return get(context, LAST_SYNC_ROOMS, 0L) as Long
    }

    fun putLastSyncRooms(context: Context) {
        put(context, LAST_SYNC_ROOMS, Date().time)
    }

    fun getLastSyncAccessories(context: Context): Long {
        return get(context, LAST_SYNC_ACCESSORIES, 0L) as Long
    }

    fun putLastSyncAccessories(context: Context) {
        put(context, LAST_SYNC_ACCESSORIES, Date().time)
    }

    fun getLastSyncThreadNetworks(context: Context): Long {
        return get(context, LAST_SYNC_THREAD_NETWORKS, 0L) as Long
    }

    fun putLastSyncThreadNetworks(context: Context) {
        put(context, LAST_SYNC_THREAD_NETWORKS, Date().time)
    }

    fun getLastSyncActionSets(context: Context): Long {
        return get(context, LAST_SYNC_ACTION_SETS, 0L) as Long
    }

    fun putLastSyncActionSets(context: Context) {
        put(context, LAST_SYNC_ACTION_SETS, Date().time)
    }

    fun putLastPaletteUsed(context: Context, uuid: String) {
        // The key is written inline here rather than taken from a constant, so getLastPaletteUsed
        // must use the same literal.
        put(context, "lastPaletteUsed", uuid)
    }

    fun getLastPaletteUsed(context: Context): String {
        // Returns an empty string when no palette has been stored.
        return get(context, "lastPaletteUsed", "") as String
    }

    fun getIsMotionSensorAllowed(context: Context): Boolean {
        return get(context, IS_MOTION_SENSOR_ALLOWED, false) as Boolean
    }

    fun putIsMotionSensorAllowed(context: Context, isAllowed: Boolean) {
        put(context, IS_MOTION_SENSOR_ALLOWED, isAllowed)
    }

    @JvmStatic
    fun getHasSeenProductTip(context: Context): Boolean {
        return get(context, HAS_SEEN_PRODUCT_TIP, false) as Boolean
    }

    @JvmStatic
    fun putHasSeenProductTip(context: Context, hasSeen: Boolean) {
        put(context, HAS_SEEN_PRODUCT_TIP, hasSeen)
    }

    @JvmStatic
    fun getHasSeenLayoutTip(context: Context): Boolean {
        return get(context, HAS_SEEN_LAYOUT_TIP, false) as Boolean
    }

    @JvmStatic
    fun putHasSeenLayoutTip(context: Context, hasSeen: Boolean) {
        put(context, HAS_SEEN_LAYOUT_TIP, hasSeen)
    }

    @JvmStatic
    fun putLastProductSelected(context: Context, productType: Constants.PRODUCT_TYPE) {
        put(context, LAST_PRODUCT_SELECTED, productType.name)
    }

    @JvmStatic
    fun getLastProductSelected(context: Context): Constants.PRODUCT_TYPE {
        // No entry, or an empty stored name, yields LINES. A name that is not a constant of
        // PRODUCT_TYPE makes valueOf throw IllegalArgumentException, and the catch below only
        // handles ClassCastException.
        return try {
            val lastProduct = get(context, LAST_PRODUCT_SELECTED, "") as String
            if (lastProduct.isEmpty()) {
                Constants.PRODUCT_TYPE.LINES
            } else {
                Constants.PRODUCT_TYPE.valueOf(lastProduct)
            }
        } catch (e: ClassCastException) {
            // The value may be stored as the enum ordinal instead of its name
            val code = get(context, LAST_PRODUCT_SELECTED, 0) as Int
            // The stored Int is matched against ordinals, so a stored 2 picks the constant at
            // ordinal 2. An ordinal outside the enum falls back to LINES.
            Constants.PRODUCT_TYPE.values().firstOrNull { it.ordinal == code } ?: Constants.PRODUCT_TYPE.LINES
        }
    }

    @JvmStatic
    fun getSelectedStore(context: Context, defaultStore: Int): Int {
        // Returns the caller's default when no store has been saved.
        return get(context, SELECTED_STORE, defaultStore) as Int
    }

    @JvmStatic
    fun putSelectedStore(context: Context, selection: Int) {
        put(context, SELECTED_STORE, selection)
    }

    @JvmStatic
    fun getLayoutString(context: Context, productType: Constants.PRODUCT_TYPE): String {
        // Chooses the key from the product type. LINES and any type not listed share
        // LINES_LAYOUT_STRING. ELEMENTS reads the same key as getElementsLayoutString, and an
        // empty string means no layout has been saved.
        return get(context, when (productType) {
            Constants.PRODUCT_TYPE.CANVAS -> CANVAS_LAYOUT_STRING
            Constants.PRODUCT_TYPE.LIGHT_PANELS -> LIGHT_PANELS_LAYOUT_STRING
            Constants.PRODUCT_TYPE.ULP -> SHAPES_LAYOUT_STRING
            Constants.PRODUCT_TYPE.ELEMENTS -> ELEMENTS_LAYOUT_STRING
            else -> LINES_LAYOUT_STRING
        }, "") as String
    }

    @JvmStatic
    fun putLayoutString(context: Context, productType: Constants.PRODUCT_TYPE, layout: String) {
        // Must map types to keys exactly as getLayoutString does, or a saved layout could not be
        // read back.
        put(context, when (productType) {
            Constants.PRODUCT_TYPE.CANVAS -> CANVAS_LAYOUT_STRING
            Constants.PRODUCT_TYPE.LIGHT_PANELS -> LIGHT_PANELS_LAYOUT_STRING
            Constants.PRODUCT_TYPE.ULP -> SHAPES_LAYOUT_STRING
            Constants.PRODUCT_TYPE.ELEMENTS -> ELEMENTS_LAYOUT_STRING
            else -> LINES_LAYOUT_STRING
        }, layout)
    }

    @JvmStatic
    fun getElementsLayoutString(context: Context): String {
        return get(context, ELEMENTS_LAYOUT_STRING, "") as String
    }

    @JvmStatic
    fun getHasSeenLinkerTip(context: Context): Boolean {
        return get(context, HAS_SEEN_LINKER_TIP, false) as Boolean
    }

    @JvmStatic
    fun putHasSeenLinkerTip(context: Context, hasSeen: Boolean) {
        put(context, HAS_SEEN_LINKER_TIP, hasSeen)
    }

    /**
     * Writes the day and the streak count in one edit, so they change together. The number
     * defaults to 1, so a call without it starts a new count. The date text is stored as given and
     * returned unchanged by getDayLastAppLaunch.
     */
    fun putAppLaunchNo(context: Context, currentDate: String, number: Int = 1) {
        val dataMap = HashMap<String, Any>()
        dataMap[DAY_LAST_APP_LAUNCH] = currentDate
        dataMap[NO_OF_CONSECUTIVE_DAY_APP_LAUNCHED] = number
        put(context, dataMap)
    }

    fun getNoOfConsecutiveDayAppLaunched(context: Context): Int {
        return get(context, NO_OF_CONSECUTIVE_DAY_APP_LAUNCHED, 0) as Int
    }

    fun getDayLastAppLaunch(context: Context): String {
        return get(context, DAY_LAST_APP_LAUNCH, "") as String
    }

    fun getNextDateForPrompt(context: Context): String {
        // Returns an empty string until setRePromptDate has stored a date.
        return get(context, NEXT_DATE_FOR_PROMPT, "") as String
    }

    fun getUserHasSubmittedReview(context: Context): Boolean {
        // Defaults to false. The only setter, putUserHasSubmittedReview, writes true.
        return get(context, USER_HAS_SUBMITTED_REVIEW, false) as Boolean
    }

    fun putUserHasSubmittedReview(context: Context) {
        put(context, USER_HAS_SUBMITTED_REVIEW, true)
    }

    fun getNoOfTimesUserPrompted(context: Context): Int {
        return get(context, NO_OF_TIMES_USER_PROMPTED, 0) as Int
    }

    fun putNoOfTimesUserPrompted(context: Context, number: Int) {
        put(context, NO_OF_TIMES_USER_PROMPTED, number)
    }

    fun setRePromptDate(context: Context, date: String) {
        val dataMap = HashMap<String, Any>()
        // Uses the map form with one entry, which has the same effect as a single put of this key.
        dataMap[NEXT_DATE_FOR_PROMPT] = date
        put(context, dataMap)
    }

    fun getSkipVersion(context: Context): String {
        return get(context, SKIP_VERSION, "") as String
    }

    fun putSkipVersion(context: Context, version: String) {
        put(context, SKIP_VERSION, version)
    }

    fun getIsFirstTime(context: Context): Boolean {
        // Returns false until putIsFirstTime runs, and true from then on, because that setter only
        // ever writes true.
        return get(context, IS_FIRST_TIME, false) as Boolean
    }

    fun putIsFirstTime(context: Context) {
        put(context, IS_FIRST_TIME, true)
    }

    fun putPreviousTabKey(context: Context, position: Int) {
        put(context, PREVIOUS_TAB_KEY, position)
    }

    fun getPreviousTabKey(context: Context, defPosition: Int): Int {
        // The caller's default is returned until a tab position has been stored.
        return get(context, PREVIOUS_TAB_KEY, defPosition) as Int
    }

    fun putGroupSceneSelectedPosition(context: Context, position: Int) {
        put(context, GROUP_SCENE_SELECTED_POSITION, position)
    }

    fun getGroupSceneSelectedPosition(context: Context, defPosition: Int): Int {
        return get(context, GROUP_SCENE_SELECTED_POSITION, defPosition) as Int
    }

    fun putViewedTutorial(context: Context, tutType: String) {
        val key = String.format(VIEWED_TUTORIAL, tutType)
        put(context, key, true)
    }

    @JvmStatic
    fun getViewedTutorial(context: Context, tutType: String): Boolean {
        // Builds the same formatted key as putViewedTutorial, so a tutorial reads as viewed only
        // after a put with the identical type string.
        val key = String.format(VIEWED_TUTORIAL, tutType)
        return get(context, key, false) as Boolean
    }

    fun getIsLoggedInToShop(context: Context): Boolean {
        return get(context, IS_LOGGED_IN_TO_SHOP, false) as Boolean
    }

    fun putIsLoggedInToShop(context: Context, isLoggedIn: Boolean) {
        put(context, IS_LOGGED_IN_TO_SHOP, isLoggedIn)
    }

    fun getShopEmail(context: Context): String {
        return get(context, SHOP_EMAIL, "") as String
    }

    fun putShopEmail(context: Context, email: String) {
        put(context, SHOP_EMAIL, email)
    }

    @JvmStatic
    fun getShopAccessToken(context: Context, defToken: String): String? {
        // Reads through the application context. That context uses the same default preferences
        // file, so this returns what putShopAccessToken stored, or defToken when nothing is
        // stored.
        return get(context.applicationContext, SHOP_ACCESS_TOKEN, defToken) as String?
    }

    @JvmStatic
    fun putShopAccessToken(context: Context, token: String) {
        put(context.applicationContext, SHOP_ACCESS_TOKEN, token)
    }

    @JvmStatic
    fun removeShopAccessToken(context: Context) {
        remove(context, SHOP_ACCESS_TOKEN)
    }

    fun putCurrentUserId(context: Context, id: String) {
        put(context, CURRENT_USER_ID, id)
    }

    @JvmStatic
    fun removeCurrentUserId(context: Context) {
        remove(context, CURRENT_USER_ID)
    }

    fun getShowSeizureWarning(context: Context): Boolean {
        // Defaults to true, so the warning shows until false is stored with putShowSeizureWarning.
        return get(context, SHOW_SEIZURE_WARNING, true) as Boolean
    }

    fun putShowSeizureWarning(context: Context, show: Boolean) {
        put(context, SHOW_SEIZURE_WARNING, show)
    }

    fun shouldShowElementsColorMappingWarning(context: Context): Boolean {
        return get(context, SHOW_ELEMENTS_COLOR_MAPPING_WARNING, true) as Boolean
    }

    fun setShouldShowElementsColorMappingWarning(context: Context, show: Boolean) {
        put(context, SHOW_ELEMENTS_COLOR_MAPPING_WARNING, show)
    }

    fun getAustralianShopSelection(context: Context): Boolean {
        // The getter defaults to true and the only setter writes false. The flag therefore reads
        // true until putAustralianShopSelection runs once, and false after that.
        return get(context, AUSTRALIAN_SHOP_SELECTION, true) as Boolean
    }

    fun putAustralianShopSelection(context: Context) {
        put(context, AUSTRALIAN_SHOP_SELECTION, false)
    }

    fun getDashboardCampaignAdCount(context: Context): Int {
        // Returns 0 until a count is stored. resetDashboardAd also sets it back to 0.
        return get(context, DASHBOARD_CAMPAIGN_AD_COUNT, 0) as Int
    }

    fun getDashboardCampaignAdShowMaxCount(context: Context): Int {
        return get(context, DASHBOARD_CAMPAIGN_AD_SHOW_MAX_COUNT, 0) as Int
    }

    fun getSplashCampaignAdPicture(context: Context, defVal: String = ""): String? {
        // Takes its default from the caller, empty unless given, unlike the other ad getters,
        // which have fixed defaults.
        return get(context, SPLASH_CAMPAIGN_AD_PICTURE, defVal) as String?
    }

    fun getSplashCampaignAdExpireDate(context: Context): Long {
        // Returns 0 when no expiry has been stored or after the splash ad keys were removed.
        return get(context, SPLASH_CAMPAIGN_AD_EXPIRE_DATE, 0L) as Long
    }

    fun getSplashCampaignAdCount(context: Context): Int {
        return get(context, SPLASH_CAMPAIGN_AD_COUNT, 0) as Int
    }

    fun getSplashCampaignAdShowMaxCount(context: Context): Int {
        return get(context, SPLASH_CAMPAIGN_AD_SHOW_MAX_COUNT, 0) as Int
    }

    fun getDashboardCampaignAdPicture(context: Context): String {
        return get(context, DASHBOARD_CAMPAIGN_AD_PICTRUE, "") as String
    }

    fun getDashboardCampaignAdExpiredDate(context: Context): Long {
        return get(context, DASHBOARD_CAMPAIGN_AD_EXPIRE_DATE, 0L) as Long
    }

    fun getDashboardCampaignAdLink(context: Context): String {
        return get(context, DASHBOARD_CAMPAIGN_AD_LINK, "") as String
    }

    fun removeDashboardCampaignAd(context: Context) {
        // Clears the picture, link, expiry and max count in one edit, but keeps
        // DASHBOARD_CAMPAIGN_AD_COUNT. The shown count therefore stays until resetDashboardAd sets
        // it to 0.
        remove(context, listOf(DASHBOARD_CAMPAIGN_AD_PICTRUE, DASHBOARD_CAMPAIGN_AD_LINK, DASHBOARD_CAMPAIGN_AD_EXPIRE_DATE, DASHBOARD_CAMPAIGN_AD_SHOW_MAX_COUNT))
    }

    fun removeSplashCampaignAd(context: Context) {
        // Clears the same four fields for the splash ad in one edit and keeps
        // SPLASH_CAMPAIGN_AD_COUNT.
        remove(context, listOf(SPLASH_CAMPAIGN_AD_PICTURE, SPLASH_CAMPAIGN_AD_LINK, SPLASH_CAMPAIGN_AD_EXPIRE_DATE, SPLASH_CAMPAIGN_AD_SHOW_MAX_COUNT))
    }

    fun putDashboardCampaignAdCount(context: Context, count: Int) {
        put(context, DASHBOARD_CAMPAIGN_AD_COUNT, count)
    }

    fun putSplashCampaignAdCount(context: Context, count: Int) {
        put(context, SPLASH_CAMPAIGN_AD_COUNT, count)
    }

    fun getSplashCampaignAdLink(context: Context): String {
        return get(context, SPLASH_CAMPAIGN_AD_LINK, "") as String
    }

    fun removeAdResource(context: Context) {
        // Clears the picture, link and expiry of both ads in one edit. The shown counts and max
        // counts of both ads stay stored.
        remove(context, listOf(SPLASH_CAMPAIGN_AD_PICTURE, SPLASH_CAMPAIGN_AD_LINK, SPLASH_CAMPAIGN_AD_EXPIRE_DATE, DASHBOARD_CAMPAIGN_AD_PICTRUE, DASHBOARD_CAMPAIGN_AD_LINK, DASHBOARD_CAMPAIGN_AD_EXPIRE_DATE))
    }

    /**
     * Saves the new picture and sets the shown count to 0 in one edit, so a new image starts
     * counting from 0.
     */
    fun resetSplashAd(context: Context, splashAdImage: String) {
        val dataMap = HashMap<String, Any>()
        dataMap[SPLASH_CAMPAIGN_AD_PICTURE] = splashAdImage
        dataMap[SPLASH_CAMPAIGN_AD_COUNT] = 0
        put(context, dataMap)
    }

    fun resetDashboardAd(context: Context, dashboardAdImage: String) {
        val dataMap = HashMap<String, Any>()
        dataMap[DASHBOARD_CAMPAIGN_AD_PICTRUE] = dashboardAdImage
        dataMap[DASHBOARD_CAMPAIGN_AD_COUNT] = 0
        put(context, dataMap)
    }

    /**
     * Three separate puts, each with its own apply, so the link, expiry and max count are written
     * as three edits rather than one.
     */
    fun setSplashAd(context: Context, splashAdWebsite: String, splashAdExpireDate: Long, splashAdMaxCount: Int) {
        put(context, SPLASH_CAMPAIGN_AD_LINK, splashAdWebsite)
        put(context, SPLASH_CAMPAIGN_AD_EXPIRE_DATE, splashAdExpireDate)
        put(context, SPLASH_CAMPAIGN_AD_SHOW_MAX_COUNT, splashAdMaxCount)
    }

    fun setDashboardAd(context: Context, dashboardAdWebsite: String, dashboardAdExpireDate: Long, dashboardAdMaxCount: Int) {
        put(context, DASHBOARD_CAMPAIGN_AD_LINK, dashboardAdWebsite)
        put(context, DASHBOARD_CAMPAIGN_AD_EXPIRE_DATE, dashboardAdExpireDate)
        put(context, DASHBOARD_CAMPAIGN_AD_SHOW_MAX_COUNT, dashboardAdMaxCount)
    }

    @JvmStatic
    fun getDevicePairingIdKey(context: Context): String {
        // Returns an empty string when no pairing id has been stored.
        return get(context, DEVICE_PAIRING_ID_KEY, "") as String
    }

    @JvmStatic
    fun putDevicePairingIdKey(context: Context, key: String) {
        put(context, DEVICE_PAIRING_ID_KEY, key)
    }

    @JvmStatic
    fun getAccessoryPublicKey(context: Context, accessoryPairingId: ByteArray): String {
        // The key is the prefix plus the text that Helpers.bytesToHexString makes from the pairing
        // id. An empty string means no key is stored for that id.
        return get(context, "$ACCESSORY_PUBLIC_KEY_PREFIX${Helpers.bytesToHexString(accessoryPairingId)}", "") as String
    }

    @JvmStatic
    fun putAccessoryPublicKey(context: Context, accessoryPairingId: ByteArray, key: String) {
        put(context, "$ACCESSORY_PUBLIC_KEY_PREFIX${Helpers.bytesToHexString(accessoryPairingId)}", key)
    }

    @JvmStatic
    fun getDevicePublicKey(context: Context, devicePairingId: ByteArray): String {
        return get(context, "$DEVICE_PUBLIC_KEY_PREFIX${Helpers.bytesToHexString(devicePairingId)}", "") as String
    }

    @JvmStatic
    fun putDevicePublicKey(context: Context, devicePairingId: ByteArray, key: String) {
        // The id bytes must match those later passed to getDevicePublicKey, since both build the
        // key from the same conversion.
        put(context, "$DEVICE_PUBLIC_KEY_PREFIX${Helpers.bytesToHexString(devicePairingId)}", key)
    }

    @JvmStatic
    fun putDevicePrivateKey(context: Context, devicePairingId: ByteArray, key: String) {
        // Stored as text under the private prefix plus the id text. getDevicePrivateKey needs the
        // same id bytes to find it.
        put(context, "$DEVICE_PRIVATE_KEY_PREFIX${Helpers.bytesToHexString(devicePairingId)}", key)
    }

    @JvmStatic
    fun getDevicePrivateKey(context: Context, devicePairingId: ByteArray): String {
        return get(context, "$DEVICE_PRIVATE_KEY_PREFIX${Helpers.bytesToHexString(devicePairingId)}", "") as String
    }

    @JvmStatic
    fun removeAccessoryPublicKey(context: Context, accessoryPairingId: ByteArray) {
        // Removes only the accessory public key. Entries under the device key prefixes stay.
        remove(context, "$ACCESSORY_PUBLIC_KEY_PREFIX${Helpers.bytesToHexString(accessoryPairingId)}")
    }

    @JvmStatic
    fun putBluetoothConnectionAuthToken(context: Context, authenticationToken: ByteArray, accessoryPairingId: String) {
        // The token bytes are stored as the text made by Helpers.bytesToHexString.
        // getBluetoothConnectionAuthToken turns that text back into bytes with
        // Helpers.hexStringToByteArray. The accessory id goes into the key as given.
        put(context, "$BLUETOOTH_AUTHENTICATION_TOKEN_PREFIX$accessoryPairingId", Helpers.bytesToHexString(authenticationToken))
    }

    @JvmStatic
    fun getBluetoothConnectionAuthToken(context: Context, accessoryPairingId: String): ByteArray? {
        val key = get(context, "$BLUETOOTH_AUTHENTICATION_TOKEN_PREFIX$accessoryPairingId", "") as String?
        // A missing entry reads as the empty default, not as null, so an empty value means no token.
        return if (!key.isNullOrEmpty()) {
            // Converts the stored hex text back to bytes.
            Helpers.hexStringToByteArray(key)
        } else {
            null
        }
    }

    @JvmStatic
    fun removeBluetoothConnectionAuthToken(context: Context, accessoryPairingId: String) {
        val storedValue = get(context, "$BLUETOOTH_AUTHENTICATION_TOKEN_PREFIX$accessoryPairingId", "") as String?
        if (storedValue != null) {
            remove(context, "$BLUETOOTH_AUTHENTICATION_TOKEN_PREFIX$accessoryPairingId")
        }
    }

    @JvmStatic
    fun putPairingCode(context: Context, pairingCode: String, accessoryPairingId: String) {
        // The accessory id must be the same string later passed to getPairingCode and
        // removePairingCode.
        put(context, "$PAIRING_CODE_PREFIX$accessoryPairingId", pairingCode)
    }

    @JvmStatic
    fun getPairingCode(context: Context, accessoryPairingId: String): String? {
        // Returns an empty string, not null, when no code is stored for the id.
        return get(context, "$PAIRING_CODE_PREFIX$accessoryPairingId", "") as String?
    }

    @JvmStatic
    fun removePairingCode(context: Context, accessoryPairingId: String) {
        val storedValue = get(context, "$PAIRING_CODE_PREFIX$accessoryPairingId", "") as String?
        if (storedValue != null) {
            remove(context, "$PAIRING_CODE_PREFIX$accessoryPairingId")
        }
    }

    fun getConfigNumber(context: Context, id: String): Int {
        // The key is the id followed by C#, so id 42 reads the key 42C#. Returns 0 when unset.
        return get(context, "$id${"C#"}", 0) as Int
    }

    fun putConfigNumber(context: Context, id: String, number: Int) {
        // Writes the same id plus C# key that getConfigNumber reads.
        put(context, "$id${"C#"}", number)
    }

    fun getNotificationChannelCreateStep(context: Context): Int {
        // Returns 0 until a step has been stored.
        return get(context, NOTIFICATION_CHANNEL_CREATE_STEP, 0) as Int
    }

    fun putNotificationChannelCreateStep(context: Context, step: Int) {
        put(context, NOTIFICATION_CHANNEL_CREATE_STEP, step)
    }

    fun putIsFirstTimeSendingData(context: Context) {
        put(context, IS_FIRST_TIME_SENDING_DATA, true)
    }

    fun getCurrentUserId(context: Context): String {
        return get(context, CURRENT_USER_ID, "") as String
    }

    fun putLoadedWhitesAnimation(context: Context) {
        put(context, LOADED_WHITES_ANIMATION, true)
    }

    fun getLoadedWhitesAnimation(context: Context): Boolean {
        return get(context, LOADED_WHITES_ANIMATION, false) as Boolean
    }

    fun putLoadedElementsWhitesAnimation(context: Context) {
        put(context, LOADED_WHITES_ELEMENTS_ANIMATION, true)
    }

    fun getLoadedElementsWhitesAnimation(context: Context): Boolean {
        return get(context, LOADED_WHITES_ELEMENTS_ANIMATION, false) as Boolean
    }

    fun getDeviceIdKey(context: Context): String {
        return get(context, DEVICE_ID_KEY, "") as String
    }

    fun putDeviceIdKey(context: Context, idKey: String) {
        put(context, DEVICE_ID_KEY, idKey)
    }

    @JvmStatic
    fun getRemoteSelectedIndex(context: Context): Int {
        return get(context, REMOTE_SELECTED_INDEX, 0) as Int
    }

    @JvmStatic
    fun putRemoteSelectedIndex(context: Context, index: Int) {
        put(context, REMOTE_SELECTED_INDEX, index)
    }

    fun getIsFirstTimePainting(context: Context): Boolean {
        // Defaults to true. The only setter, putNotFirstTimePainting, writes false, so once it has
        // run this returns false.
        return get(context, IS_FIRST_TIME_PAINTING, true) as Boolean
    }

    fun putNotFirstTimePainting(context: Context) {
        put(context, IS_FIRST_TIME_PAINTING, false)
    }

    fun getOldNotificationLanguage(context: Context): String {
        return get(context, OLD_NOTIFICATION_LANGUAGE, "") as String
    }

    fun putOldNotificationLanguage(context: Context, lang: String) {
        put(context, OLD_NOTIFICATION_LANGUAGE, lang)
    }

    fun getIsFirstTimeUpdatingEssentials(context: Context): Boolean {
        // Defaults to true until putNotFirstTimeUpdatingEssentials stores false.
        return get(context, IS_FIRST_TIME_UPDATING_ESSENTIALS, true) as Boolean
    }

    fun putNotFirstTimeUpdatingEssentials(context: Context) {
        put(context, IS_FIRST_TIME_UPDATING_ESSENTIALS, false)
    }

    fun getSavedColorAtIndex(context: Context, index: Int): Int {
        // Reads only indexes from 0 to the size of DEFAULT_COLORS_IN_COLOR_SELECTOR minus 1, and
        // returns -1 without reading for any other index. An unsaved slot returns the default
        // color at that index, so index 2 with nothing stored gives
        // DEFAULT_COLORS_IN_COLOR_SELECTOR[2].
        return if (index >= 0 && index < Constants.DEFAULT_COLORS_IN_COLOR_SELECTOR.size) {
            get(context, "$SAVED_COLORS$index", Constants.DEFAULT_COLORS_IN_COLOR_SELECTOR[index]) as Int
        } else {
            -1
        }
    }

    fun putSavedColorAtIndex(context: Context, index: Int, color: Int) {
        // Has no range check. getSavedColorAtIndex only reads slots whose index lies within
        // DEFAULT_COLORS_IN_COLOR_SELECTOR.
        put(context, "$SAVED_COLORS$index", color)
    }

    fun shouldClearCache(context: Context): Boolean {
        // Wall clock time in milliseconds, the same unit that cacheCleared stores.
        val currentTime = Date().time
        val lastClear = get(context, CACHE_CLEAR_TIME, 0L) as Long
        // Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000. With no recorded
        // clear, lastClear is 0 and this returns true. A clock set back before the last clear
        // gives a negative difference and false.
        return currentTime - lastClear > Constants.TIME_TO_CLEAR_CACHE
    }

    fun cacheCleared(context: Context) {
        // Records the current time, so shouldClearCache returns false until more than
        // Constants.TIME_TO_CLEAR_CACHE milliseconds have passed.
        put(context, CACHE_CLEAR_TIME, Date().time)
    }

    fun getShouldShowEssentialsSchedulePrompt(context: Context): Boolean {
        // Defaults to true, so the prompt shows until putHideEssentialsSchedulePrompt stores
        // false.
        return get(context, SHOULD_SHOW_ESSENTIALS_SCHEDULE_PROMPT, true) as Boolean
    }

    fun putHideEssentialsSchedulePrompt(context: Context) {
        put(context, SHOULD_SHOW_ESSENTIALS_SCHEDULE_PROMPT, false)
    }

    fun getShouldShowEssentialsUpdatePrompt(context: Context): Boolean {
        return get(context, SHOULD_SHOW_ESSENTIALS_UPDATE_PROMPT, true) as Boolean
    }

    fun putHideEssentialsUpdatePrompt(context: Context) {
        put(context, SHOULD_SHOW_ESSENTIALS_UPDATE_PROMPT, false)
    }

    fun putHideEssentialsUpdatePrompt(context: Context, hide: Boolean) {
        // Stores the inverse of hide, because the key holds whether to show. Passing true writes
        // false, and passing false writes true, which brings the prompt back.
        put(context, SHOULD_SHOW_ESSENTIALS_UPDATE_PROMPT, !hide)
    }

    fun getShouldShowThreadPrompt(context: Context): Boolean {
        return get(context, SHOULD_SHOW_THREAD_PROMPT, true) as Boolean
    }

    fun putHideThreadPrompt(context: Context) {
        put(context, SHOULD_SHOW_THREAD_PROMPT, false)
    }

    fun putHideThreadPrompt(context: Context, hide: Boolean) {
        // Same inversion as the essentials update form: hide true stores false under the show key.
        put(context, SHOULD_SHOW_THREAD_PROMPT, !hide)
    }

    fun getShouldShowEeroNetworkPrompt(context: Context): Boolean {
        // Defaults to true until a value is stored.
        return get(context, SHOULD_SHOW_EERO_NETWORK_PROMPT, true) as Boolean
    }

    fun putShowEeroNetworkPrompt(context: Context, show: Boolean) {
        // Stores show directly, unlike the hide forms above, which store the inverse.
        put(context, SHOULD_SHOW_EERO_NETWORK_PROMPT, show)
    }

    fun putHasEeroNetwork(context: Context, eero: Boolean) {
        put(context, HAS_EERO_NETWORK, eero)
    }

    fun getHasEeroNetwork(context: Context): Boolean {
        return get(context, HAS_EERO_NETWORK, false) as Boolean
    }

    @JvmStatic
    fun getHasNotShownLegacyRhythmModePrompt(context: Context): Boolean {
        // The key holds one of three state strings. With nothing stored, the default equals
        // HAS_NOT_SHOWN_LEGACY_RHYTHM_MODE_PROMPT, so this returns true. It returns false once
        // either state setter below has run.
        return get(context, SHOW_LEGACY_RHYTHM_MODE_PROMPT, HAS_NOT_SHOWN_LEGACY_RHYTHM_MODE_PROMPT) == HAS_NOT_SHOWN_LEGACY_RHYTHM_MODE_PROMPT
    }

    @JvmStatic
    fun getShouldShowLegacyRhythmModePrompt(context: Context): Boolean {
        // True only after putShouldShowLegacyRhythmModePrompt and before
        // putHasShownLegacyRhythmModePrompt overwrites the state.
        return get(context, SHOW_LEGACY_RHYTHM_MODE_PROMPT, HAS_NOT_SHOWN_LEGACY_RHYTHM_MODE_PROMPT) == SHOULD_SHOW_LEGACY_RHYTHM_MODE_PROMPT
    }

    @JvmStatic
    fun getShouldShowLegacyRhythmModePromptAccessoryId(context: Context): String? {
        // Returns an empty string when no id is stored. putHasShownLegacyRhythmModePrompt does not
        // clear it, so it keeps the last accessory id.
        return get(context, SHOW_LEGACY_RHYTHM_MODE_PROMPT_ACCESSORY_ID, "") as String?
    }

    @JvmStatic
    fun putShouldShowLegacyRhythmModePrompt(context: Context, accessoryId: String) {
        // The state and the accessory id are written in two separate edits, state first.
        put(context, SHOW_LEGACY_RHYTHM_MODE_PROMPT, SHOULD_SHOW_LEGACY_RHYTHM_MODE_PROMPT)
        put(context, SHOW_LEGACY_RHYTHM_MODE_PROMPT_ACCESSORY_ID, accessoryId)
    }

    @JvmStatic
    fun putHasShownLegacyRhythmModePrompt(context: Context) {
        // Moves the state to shown. The stored accessory id stays in place.
        put(context, SHOW_LEGACY_RHYTHM_MODE_PROMPT, HAS_SHOWN_LEGACY_RHYTHM_MODE_PROMPT)
    }

    @JvmStatic
    fun putHideColorConversionAlert(context: Context, hide: Boolean) {
        // true means the alert is hidden. The getter defaults to false, so the alert shows until
        // true is stored.
        put(context, PALETTE_COLOR_CONVERSION_ALERT, hide)
    }

    @JvmStatic
    fun getHideColorConversionAlert(context: Context): Boolean {
        return get(context, PALETTE_COLOR_CONVERSION_ALERT, false) as Boolean
    }

    @JvmStatic
    fun putIPv6AddressFound(context: Context, found: Boolean) {
        put(context, IPV6_ADDRESS_FOUND, found)
    }

    @JvmStatic
    fun getIPv6AddressFound(context: Context): Boolean {
        return get(context, IPV6_ADDRESS_FOUND, false) as Boolean
    }

    fun addProvisionedDevice(context: Context, deviceId: String) {
        // Wraps the single id in a list so it goes through the same read, append and write path.
        addProvisionedDevices(context, listOf(deviceId))
    }

    fun addProvisionedDevices(context: Context, deviceIds: List<String>) {
        // Reads, appends and writes back. The string set drops duplicates on write, so stored {a,
        // b} plus [b, c] gives the list [a, b, b, c] and the stored set {a, b, c}.
        val devices = getProvisionedDevices(context).toMutableList()
        devices.addAll(deviceIds)
        putProvisionedDevices(context, devices)
    }

    /**
     * Replaces the whole set. List order is not kept and duplicates collapse. It uses its own
     * editor because the typed put has no string set case.
     */
    fun putProvisionedDevices(context: Context, devices: List<String>) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        sharedPrefs.putStringSet(
                PROVISIONED_DEVICES,
                devices.toSet()
        )

        sharedPrefs.apply()
    }

    fun removeProvisionedDevice(context: Context, deviceId: String) {
        // Removes one occurrence from a copy. Since the list came from a set, that removes the id
        // completely. An absent id leaves the contents unchanged, but the set is still written
        // back.
        val devices = getProvisionedDevices(context).toMutableList()
        devices.remove(deviceId)
        putProvisionedDevices(context, devices)
    }

    /**
     * Copies the stored set into a new list, so callers can change the list without touching the
     * set held by the preferences object. Order follows the set's iteration, and nothing stored
     * gives an empty list.
     */
    fun getProvisionedDevices(context: Context): List<String> {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPrefs.getStringSet(PROVISIONED_DEVICES, setOf())?.toList()
                ?: listOf()
    }

    fun hasProvisionedDevice(context: Context, deviceId: String): Boolean {
        val devices = getProvisionedDevices(context)

        // The early return gives the same result that contains would on an empty list; it only
        // skips the search.
        if (devices.isEmpty()) {
            return false
        }

        return devices.contains(deviceId)
    }

    fun clearProvisionedDevices(context: Context) {
        // Deletes the whole key, so getProvisionedDevices then returns an empty list.
        remove(context, PROVISIONED_DEVICES)
    }
}
