/*
 * Keeps the onboarding flow's current page as a string key in LiveData and works out the
 * navigation controls from it: whether Next and Back show, the Next label, the button colour and
 * the status bar icon theme. The host sets currentPage along with the isOnboarding and
 * devicePaired flags, then calls the query methods, which read those values on each call and keep
 * no state of their own.
 */
package me.jalnerel.jalnerel.viewmodels.onboarding

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import me.jalnerel.jalnerel.R

class OnboardingViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val ASSIGN_ACCESSORY = "assign_accessory"
        const val CHOOSE_PRODUCT = "choose_product"
        const val ASSIGN_ROOM = "assign_room"
        const val ASSIGN_HOME = "assign_home"
        const val CLOUD_ACCOUNT = "cloud_account"
        const val CHOOSE_LOGIN_OPTION = "choose_login_option"
        const val CREATE_ACCOUNT_ENTER_NAME = "create_account_enter_name"
        const val CREATE_ACCOUNT_ENTER_CREDENTIAL = "create_account_enter_credential"
        const val LOGIN_PAGE = "login_page"
        const val EDIT_ACCOUNT = "edit_account"
        const val EDIT_ACCOUNT_DETAIL = "edit_account_detail"
        const val FORGOT_PASSWORD_PAGE = "forgot_password_page"
        const val SYNCING_CLOUD = "syncing_cloud"
    }

    enum class StatusBarTheme {
        STATUS_BAR_DARK_ICONS, STATUS_BAR_LIGHT_ICONS,
    }

    val currentPage = MutableLiveData<String>()
    val nextButtonPress = MutableLiveData<Boolean>()
    val backButtonPress = MutableLiveData<Boolean>()
    var devicePaired = false
    var accessoryUUID:String? = null
    var isOnboarding = false

    /**
     * If currentPage has no value, this returns false before any page is checked; CLOUD_ACCOUNT
     * and CHOOSE_LOGIN_OPTION show Next only while isOnboarding is true.
     */
    fun shouldShowNextButton() : Boolean {
        return when (currentPage.value ?: return false) {
            CHOOSE_PRODUCT -> true
            CLOUD_ACCOUNT -> isOnboarding
            CHOOSE_LOGIN_OPTION ->  isOnboarding
            CREATE_ACCOUNT_ENTER_NAME -> true
            CREATE_ACCOUNT_ENTER_CREDENTIAL -> true
            ASSIGN_HOME -> true
            ASSIGN_ROOM -> true
            else -> false
        }
    }


    fun shouldShowBackButton() : Boolean {
        // Back hides on CHOOSE_LOGIN_OPTION, and on ASSIGN_ACCESSORY once devicePaired is true; a
        // null page matches neither, so Back shows.
        return !(currentPage.value == ASSIGN_ACCESSORY && devicePaired) && (currentPage.value != CHOOSE_LOGIN_OPTION)
    }

    /**
     * Returns a string resource id, and any page not listed, null included, gets the Next label.
     */
    fun nextButtonText() : Int {
        return when (currentPage.value) {
            CHOOSE_PRODUCT -> R.string.skip
                    ASSIGN_ACCESSORY -> R.string.skip
                    // For example, with isOnboarding true this page shows Skip; otherwise it shows
                    // Next.
                    CHOOSE_LOGIN_OPTION -> if(isOnboarding) R.string.skip else R.string.next
                    else -> R.string.next
        }

    }

    fun getNavigationButtonColour() : Int {
        return when (currentPage.value) {
            FORGOT_PASSWORD_PAGE -> R.color.textColorDarkGrey
                    else -> R.color.backgroundColorDark
        }
    }

    fun getStatusBarTheme() : StatusBarTheme
    {
       // Each branch gives dark icons except CHOOSE_LOGIN_OPTION, so that page is the only one
       // with light icons.
       return when (currentPage.value) {
            CHOOSE_PRODUCT -> StatusBarTheme.STATUS_BAR_DARK_ICONS
                    CLOUD_ACCOUNT -> StatusBarTheme.STATUS_BAR_DARK_ICONS
                    LOGIN_PAGE -> StatusBarTheme.STATUS_BAR_DARK_ICONS
                    CHOOSE_LOGIN_OPTION -> StatusBarTheme.STATUS_BAR_LIGHT_ICONS
                    CREATE_ACCOUNT_ENTER_NAME -> StatusBarTheme.STATUS_BAR_DARK_ICONS
                    CREATE_ACCOUNT_ENTER_CREDENTIAL -> StatusBarTheme.STATUS_BAR_DARK_ICONS
                    else -> StatusBarTheme.STATUS_BAR_DARK_ICONS
        }
    }
}
