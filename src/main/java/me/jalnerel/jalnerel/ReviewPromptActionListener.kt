/*
 * Handles clicks on one button of the review prompt snackbar, using the current title text as the
 * prompt's only state. From the intro title it swaps in the review question with No and Yes
 * buttons. From the feedback title it composes a feedback email that carries device details. From
 * any other title it opens the store listing. Each branch either rewrites the views or dismisses
 * the snackbar, so the next click sees the new title.
 */
package me.jalnerel.jalnerel

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import java.util.Locale

internal class ReviewPromptActionListener(
    private val promptTitleTextView: TextView,
    private val activity: Activity,
    private val promptMessageTextView: TextView,
    private val noButton: Button,
    private val yesButton: Button,
    private val snackbar: Snackbar
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // These checks only work while the title holds the exact string set by one of these
        // listeners, so renaming a title resource changes which branch runs.
        if (promptTitleTextView.text == activity.getString(R.string.promptReviewIntroTitleText)) {
            promptTitleTextView.setText(R.string.promptReviewTitleText)
            promptMessageTextView.setText(R.string.promptReviewMessageText)
            noButton.setText(R.string.no)
            yesButton.setText(R.string.yes)
        } else {
            if (promptTitleTextView.text == activity.getString(R.string.promptFeedbackTitleText)) {
                val deviceInfoTemplate = activity.getString(R.string.deviceDataTemplate)
                // The template gets the manufacturer in upper case plus the model, the SDK level,
                // the unpaired accessory count and two fixed values. A StringBuilder lets the
                // email template be appended after this text.
                val deviceInfo = StringBuilder(String.format(
                    deviceInfoTemplate,
                    android.os.Build.MANUFACTURER.uppercase(Locale.US) + " " + android.os.Build.MODEL,
                    android.os.Build.VERSION.SDK_INT.toString(),
                    AccessoryRealmFinder.numUnpairedDevices(),
                    "7.0.1",
                    260
                ))
                val feedbackIntent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:")
                    putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@company.example"))
                    putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedbackSubject))
                    putExtra(
                        Intent.EXTRA_TEXT,
                        deviceInfo.append(activity.getString(R.string.feedbackEmailTemplate)).toString()
                    )
                }

                // The prompt date is recorded and the snackbar closed before launching, so both
                // happen even when no email client exists.
                Helpers.setReviewPromptDate(activity)
                snackbar.dismiss()
                // resolveActivity returns null when no installed app handles the mailto intent,
                // and a toast is shown instead.
                if (feedbackIntent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(feedbackIntent)
                } else {
                    Toast.makeText(activity, R.string.noEmailClientInstalled, Toast.LENGTH_SHORT).show()
                }
            } else {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // The market scheme opens the app's listing in an installed store app.
                    data= Uri.parse("market://details?id=me.jalnerel.jalnerel")
                }
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("APP_REVIEW", "enter_play_store")
                snackbar.dismiss()
                try {
                    activity.startActivity(intent)
                    // The review is marked as submitted only after startActivity returns. An
                    // ActivityNotFoundException skips this line, and this branch never records the
                    // prompt date.
                    SharedPreferenceHelpers.putUserHasSubmittedReview(activity)
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
    }
}
