/*
 * Handles the other response on the review prompt. From the intro title it switches the title,
 * message and both buttons to the feedback question; from any other title it dismisses the
 * snackbar. The prompt date is recorded on every click, in either branch.
 */
package me.jalnerel.jalnerel

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar

internal class ReviewPromptFeedbackListener(
    private val promptTitleTextView: TextView,
    private val activity: Activity,
    private val noButton: Button,
    private val yesButton: Button,
    private val promptMessageTextView: TextView,
    private val snackbar: Snackbar
) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (promptTitleTextView.text == activity.getString(R.string.promptReviewIntroTitleText)) {
            promptTitleTextView.setText(R.string.promptFeedbackTitleText)
            noButton.setText(R.string.noThanks)
            yesButton.setText(R.string.submitFeedback)
            promptMessageTextView.setText(R.string.promptFeedbackMessageText)
        } else {
            snackbar.dismiss()
        }
        Helpers.setReviewPromptDate(activity)
    }
}
