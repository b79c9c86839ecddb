/*
 * Closes the review snackbar and then records the review prompt date through Helpers, in that
 * order, on each click.
 */
package me.jalnerel.jalnerel

import android.app.Activity
import android.view.View
import com.google.android.material.snackbar.Snackbar

internal class ReviewDismissClickListener(
    private val snackbar: Snackbar,
    private val activity: Activity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        snackbar.dismiss()
        Helpers.setReviewPromptDate(activity)
    }
}
