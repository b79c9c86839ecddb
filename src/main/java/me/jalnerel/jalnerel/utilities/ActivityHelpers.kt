/*
 * Builds view intents for DynamicActivity destinations and shows or hides the soft keyboard. Every
 * hide path ends in View.hideKeyboard, which uses that view's window token; the other variants
 * only choose the view.
 */
package me.jalnerel.jalnerel.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.ResultReceiver
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

fun intentTo(destination: DynamicActivity): Intent {
    // Names the target by class name inside a fixed package, so a destination needs only its
    // className.
    return Intent(Intent.ACTION_VIEW).setClassName("me.jalnerel.jalnerel", destination.className)

}

/**
 * Both intentTo functions compile to the same static signature, so this one needs its own JVM
 * name.
 */
@JvmName("intentToDestination")
fun DynamicActivity.intentTo(): Intent = intentTo(this)

fun Context.getInputMethodManager(): InputMethodManager {
    return getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}

fun Context.showKeyboard() {
    val imm = getInputMethodManager()
    try {
        // Hidden API; falls back to toggling the soft input when unavailable
        val method = InputMethodManager::class.java.getMethod("showSoftInputUnchecked", Int::class.java, ResultReceiver::class.java)
        method.isAccessible = true
        method.invoke(imm, 0, null)
    } catch (e: Exception) {
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }
}

fun View.hideKeyboard() {
    context.getInputMethodManager().hideSoftInputFromWindow(windowToken, 0)
}

fun Fragment.hideKeyboard() {
    // Does nothing when the fragment has no view or no activity.
    view?.let { view ->
        activity?.let { context ->
            context.hideKeyboard(view)
        }
    }
}

fun Activity.hideKeyboard() {
    // With nothing focused, a new unattached View is used, and its window token is null.
    hideKeyboard(currentFocus ?: View(this))
}

fun Context.hideKeyboard(view: View) {
    view.hideKeyboard()
}
