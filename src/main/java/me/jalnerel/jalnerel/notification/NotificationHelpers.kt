/*
 * Keeps this device's FCM topic subscriptions in line with the device language and the selected
 * store. Topic names join a language code, held to a fixed list with "en" as fallback, and, for
 * promotions, a region code taken from the store constant. The last language used is saved in
 * shared preferences. refreshTopicSubscription swaps all four topics when that language changes,
 * and refreshShopTopicSubscription swaps only the promotion topic, and only while the saved
 * language matches the current one.
 */
package me.jalnerel.jalnerel.notification

import android.content.Context

import com.google.firebase.messaging.FirebaseMessaging

import java.util.Locale

import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper

object NotificationHelpers {

    /**
     * Two-letter codes compared against Locale.getDefault().language, for example "fr".
     */
    private val allowedLC = listOf("en", "zh", "fr", "de", "it", "ja", "ko", "pt", "ru", "es")

    fun refreshTopicSubscription(context: Context) {
        // Compares the saved language with the filtered current language. Example: saved "en" and
        // device "nl" filters to "en", so nothing changes; device "de" triggers a full
        // resubscribe.
        if (SharedPreferenceHelpers.getOldNotificationLanguage(context) != (filter(Locale.getDefault().language)) ) {
            // When the saved value isn't one of the allowed codes, unsubscribing is skipped and
            // only the new subscriptions are made.
            if (SharedPreferenceHelpers.getOldNotificationLanguage(context) in allowedLC) {
                val oldNotificationLanguage = SharedPreferenceHelpers.getOldNotificationLanguage(context)
                FirebaseMessaging.getInstance().unsubscribeFromTopic(
                        getFirmwareTopic(oldNotificationLanguage) )
                FirebaseMessaging.getInstance().unsubscribeFromTopic(
                        getDiscoverTopic(oldNotificationLanguage) )
                FirebaseMessaging.getInstance().unsubscribeFromTopic(
                        getFeatureTopic(oldNotificationLanguage) )
                // The old promotion topic is rebuilt from the currently selected store, with
                // NO_STORE_SELECTED as the default.
                FirebaseMessaging.getInstance().unsubscribeFromTopic(
                        getShopTopic(oldNotificationLanguage,
                                SharedPreferenceHelpers.getSelectedStore(context, SharedPreferenceHelpers.NO_STORE_SELECTED)) )
            }

            // The raw language is passed in, but each topic builder filters it, so "nl" subscribes
            // to firmware_en.
            FirebaseMessaging.getInstance().subscribeToTopic(
                    getFirmwareTopic(Locale.getDefault().language) )
            FirebaseMessaging.getInstance().subscribeToTopic(
                    getDiscoverTopic(Locale.getDefault().language) )
            FirebaseMessaging.getInstance().subscribeToTopic(
                    getFeatureTopic(Locale.getDefault().language) )
            FirebaseMessaging.getInstance().subscribeToTopic(
                    getShopTopic(Locale.getDefault().language,
                            SharedPreferenceHelpers.getSelectedStore(context, SharedPreferenceHelpers.NO_STORE_SELECTED)) )

            // Saves the filtered code, so the next call compares equal and changes nothing until
            // the language changes again.
            SharedPreferenceHelpers.putOldNotificationLanguage(context,
                    filter(Locale.getDefault().language))
        }
    }

    /**
     * When the saved and current languages differ, nothing is changed here. The full refresh
     * builds its promotion topic from the selected store instead.
     */
    fun refreshShopTopicSubscription(context: Context, oldShop: Int, newShop: Int) {
        if (SharedPreferenceHelpers.getOldNotificationLanguage(context) == (filter(Locale.getDefault().language)) ) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(
                    getShopTopic(Locale.getDefault().language,oldShop) )
            FirebaseMessaging.getInstance().subscribeToTopic(
                    getShopTopic(Locale.getDefault().language,newShop) )
        }
    }

    /**
     * Example: "ja" is returned unchanged; "nl" becomes "en".
     */
    fun filter(lc: String): String {
        return if (lc in allowedLC) lc else "en"
    }

    private fun getFirmwareTopic(lc: String): String = "firmware_${NotificationHelpers.filter(lc)}"
    /**
     * Example: "fr" with region "eu" gives promotion_fr_eu.
     */
    private fun getShopTopic(lc: String, rg: String): String = "promotion_${NotificationHelpers.filter(lc)}_$rg"
    private fun getFeatureTopic(lc: String): String = "feature_${NotificationHelpers.filter(lc)}"
    private fun getDiscoverTopic(lc: String): String = "discover_${NotificationHelpers.filter(lc)}"

    /**
     * Maps a ShopHelper store constant to a region code, with "gb" for any value not listed.
     * Example: "de" with ShopHelper.CANADA gives promotion_de_ca.
     */
    private fun getShopTopic(lc: String, rg: Int): String {
        val regionString = when (rg) {
            ShopHelper.USA -> "us"
            ShopHelper.EUROPE -> "eu"
            ShopHelper.CANADA -> "ca"
            ShopHelper.UK -> "uk"
            ShopHelper.CHINA -> "cn"
            ShopHelper.GLOBAL -> "in"
            ShopHelper.AUS -> "au"
            ShopHelper.JAPAN -> "jp"
            ShopHelper.VIETNAM -> "vn"
            else -> "gb"
        }

        return getShopTopic(lc, regionString)
    }
}
