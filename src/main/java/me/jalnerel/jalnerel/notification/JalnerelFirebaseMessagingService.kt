/*
 * Receives Firebase Cloud Messaging messages, logs them, and turns any notification payload into a
 * system notification. The channel for that notification is picked from the payload's click
 * action: the companion maps each of four click-action strings to channel id, name and description
 * string resources, with a default id for null or unknown actions. On Android O and later, the
 * channels are registered with the system by createChannels, which has to run before notifications
 * on those channels can appear. Tapping the notification starts MainActivity in a fresh task, with
 * the click action set as the intent action.
 */
package me.jalnerel.jalnerel.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.dashboard.MainActivity

/**
 * Receives FCM messages and shows them as notifications on the channel matching their click action.
 */
class JalnerelFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Keeps the constants and channel helpers outside any service instance, so they can be called
     * with any Context.
     */
    companion object {
        const val TAG = "JalnerelNotification"

        /**
         * Click Actions
         */
        const val ACTION_FEATURE = "OPEN_ACTIVITY_MAIN_FEATURE"
        const val ACTION_DISCOVER = "OPEN_ACTIVITY_MAIN_DISCOVER"
        const val ACTION_SHOP = "OPEN_ACTIVITY_MAIN_SHOP"
        const val ACTION_SETTINGS = "OPEN_ACTIVITY_SETTINGS"

        /**
         * Notification Channels
         */
        private val CHANNELS = listOf(
                ACTION_DISCOVER,
                ACTION_SHOP,
                ACTION_FEATURE,
                ACTION_SETTINGS
        )

        /**
         * Notification channel functions
         */
        fun createChannels(context: Context) {
            // Registers one channel per entry in CHANNELS, which holds the four click actions; the
            // default channel id that getChannelId returns for other actions is not among them.
            CHANNELS.forEach { createNotificationChannel(it, context) }
        }

        /**
         * The id, name and description all come from the same click action, so they stay
         * consistent with what getChannelId later picks when posting. Below API 26 nothing
         * happens, because notification channels don't exist there.
         */
        fun createNotificationChannel(clickAction: String, context: Context) {
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = getChannelName(clickAction, context)
                val description = getChannelDescription(clickAction, context)
                // Matches the PRIORITY_DEFAULT set on the builder, which is what pre-O devices use
                // in place of channel importance.
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(getChannelId(clickAction, context), name, importance)
                channel.description = description

                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Creating a channel whose id already exists only updates its name and description
                // and keeps its importance, so repeating createChannels registers no duplicates.
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Nullable because RemoteMessage.Notification.clickAction can be null; null and
         * unrecognised actions both map to the default channel id. Example:
         * "OPEN_ACTIVITY_MAIN_SHOP" maps to channelIdNewDiscount.
         */
        fun getChannelId(clickAction: String?, context: Context): String {
            return when (clickAction) {
                ACTION_DISCOVER -> context.getString(R.string.channelIdNewMotion)
                ACTION_SHOP -> context.getString(R.string.channelIdNewDiscount)
                ACTION_FEATURE -> context.getString(R.string.channelIdNewFeature)
                ACTION_SETTINGS -> context.getString(R.string.channelIdNewUpdate)
                else -> context.getString(R.string.notificationDefaultChannelId)
            }
        }

        /**
         * For any action outside the four constants, the default channel id string is also used as
         * the channel name.
         */
        private fun getChannelName(clickAction: String?, context: Context): String {
            return when (clickAction) {
                ACTION_DISCOVER -> context.getString(R.string.channelNameNewMotion)
                ACTION_SHOP -> context.getString(R.string.channelNameNewDiscount)
                ACTION_FEATURE -> context.getString(R.string.channelNameNewFeature)
                ACTION_SETTINGS -> context.getString(R.string.channelNameNewUpdate)
                else -> context.getString(R.string.notificationDefaultChannelId)
            }
        }

        /**
         * Same mapping as getChannelId, returning the description resource; the fallback is again
         * the default channel id string.
         */
        private fun getChannelDescription(clickAction: String?, context: Context): String {
            return when (clickAction) {
                ACTION_DISCOVER -> context.getString(R.string.channelInfoMotion)
                ACTION_SHOP -> context.getString(R.string.channelInfoNewDiscount)
                ACTION_FEATURE -> context.getString(R.string.channelInfoNewFeature)
                ACTION_SETTINGS -> context.getString(R.string.channelInfoNewUpdate)
                else -> context.getString(R.string.notificationDefaultChannelId)
            }
        }
    }

    /**
     * Called when the FCM registration token is refreshed.
     */
    override fun onNewToken(token: String) {
        // Only logs the event; the token itself is neither stored nor forwarded in this code.
        JalnerelLog.d(TAG, "Refreshed token")
    }


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        JalnerelLog.d(TAG, "From: ${remoteMessage.from}")

        // Logs the key/value data map; it is empty for messages sent with only a notification
        // payload.
        JalnerelLog.d(TAG, "Message data payload: ${remoteMessage.data}")

        JalnerelLog.d(TAG, "From: ${remoteMessage.from}")
        // Safe calls are needed because data-only messages arrive with a null notification.
        JalnerelLog.d(TAG, "Notification Message Body: ${remoteMessage.notification?.body}")
        JalnerelLog.d(TAG, "Notification Click Action: ${remoteMessage.notification?.clickAction}")

        // Check if message contains a notification payload.
        remoteMessage.notification?.let { notification ->
            JalnerelLog.d(TAG, "Message Notification Body: ${notification.body}")
            // Only messages with a notification payload reach sendNotification; data-only messages
            // end after logging.
            sendNotification(notification)
        }
    }


    /**
     * Builds a notification from the payload's title and body, attaches a tap intent, and posts
     * it. The id comes from the message object's hashCode, so each posted notification normally
     * gets its own id rather than replacing the previous one.
     */
    private fun sendNotification(msg: RemoteMessage.Notification) {
        // Instantiate a Builder object.
        val builder = NotificationCompat.Builder(this, getChannelId(msg.clickAction, this))

        val intent = Intent(this, MainActivity::class.java).apply {
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK;
            // together they clear the existing task, so MainActivity starts as its root.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Hands the click action to MainActivity, which can read it from the intent's action.
            action = msg.clickAction
        }

        // With request code 0 and no flags, an equal PendingIntent is returned if one already
        // exists. Intents compare by component and action, so every click action gets its own
        // PendingIntent, while two notifications with the same action share one.
        val pendingIntent = PendingIntent.getActivity(this,
                /* request code = */ 0,
                intent,
                /* flags = */ 0)

        // Add properties to the builder.
        builder.setSmallIcon(R.drawable.ic_jalnerel_logo)
                .setContentTitle(msg.title)
                .setContentText(msg.body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

        // Get an instance of NotificationManager
        val mNotificationManager = NotificationManagerCompat.from(this)

        // Issue the notification.
        mNotificationManager.notify(
                /* id = */ msg.hashCode(),
                builder.build())
    }
}
