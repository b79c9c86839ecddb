/*
 * Receives the result of a review-info request from the Play review API. On success it launches
 * the in-app review flow for the activity with the returned ReviewInfo. When that flow task
 * finishes, it logs an event, records the prompt date and stores the prompt count plus one, so a
 * count of 2 is saved as 3. On failure it falls back to the app's own review snackbar and passes
 * the count unchanged.
 */
package me.jalnerel.jalnerel

import android.app.Activity
import android.view.ViewGroup
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

internal class ReviewFlowCompleteListener(
    private val manager: ReviewManager,
    private val activity: Activity,
    private val noOfTimesUserPrompted: Int,
    private val snackbarParentView: ViewGroup
) : OnCompleteListener<ReviewInfo> {
    override fun onComplete(task: Task<ReviewInfo>) {
        if(task.isSuccessful) {
            manager.launchReviewFlow(activity, task.result).addOnCompleteListener(object :
                OnCompleteListener<Void> {
                // This runs whether or not the flow task succeeded, because its isSuccessful is
                // never checked.
                override fun onComplete(task: Task<Void>) {
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                        "APP_REVIEW",
                        "launched_review_flow"
                    )
                    Helpers.setReviewPromptDate(activity)
                    SharedPreferenceHelpers.putNoOfTimesUserPrompted(
                        activity,
                        noOfTimesUserPrompted + 1
                    )
                }
            })
        } else {
            Helpers.createAppReviewSnackBar(snackbarParentView, activity, noOfTimesUserPrompted)
        }
    }
}
