/*
 * Extension helpers used across the app. They format epoch seconds, convert and compare colours in
 * HSV and HSL, derive colours from a temperature value, check token expiry, and wrap Realm results
 * and transactions for LiveData and coroutines. They also build palette drawables and rotate, crop
 * and lay out bitmaps and views. Most helpers are independent; differentFromHSV reads the HSV
 * array that tempToHSV builds, and getColorDictionary expects the hue/saturation layout that hsv
 * produces.
 */
package me.jalnerel.jalnerel

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmResults
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.reflect.KClass
import me.jalnerel.jalnerel.customui.ColourPaletteDrawable
import me.jalnerel.jalnerel.models.User
import org.json.JSONObject
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.koin.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * The receiver is read as epoch seconds and scaled to milliseconds; 0 prints as 1970-01-01
 * 00:00:00 when the default zone is UTC.
 */
fun Long.toFormattedDate(): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    sdf.timeZone = TimeZone.getDefault()

    return sdf.format(Date(this * 1000))
}

//region Int extensions
fun Int.hsv(): FloatArray {
    // colorToHSV fills hue in degrees 0–360, then saturation and value in 0–1.
    val hsv = floatArrayOf(0f, 0f, 0f)
    Color.colorToHSV(this, hsv)
    return hsv
}

fun Int.isDark(): Boolean {
    // Luminance runs 0–1, so anything below the midpoint counts as dark.
    return ColorUtils.calculateLuminance(this) < 0.5
}

/**
 * Mixes 20% black into the colour, keeping its alpha.
 */
fun Int.darken(): Int {
    return ColorUtils.blendARGB(this, Color.BLACK, 0.2f)
}

/**
 * The receiver is a temperature run through tempToHSV, not a colour. Hue is compared in degrees
 * and saturation as 0–100, each with a tolerance of 2.
 */
fun Int.differentFromHSV(hue: Int, saturation: Int): Boolean {
    val hsv = this.tempToHSV()
    return (abs(hsv[0] - hue) > 2 ||
            (abs((hsv[1] * 100) - saturation) > 2))
}

fun Int.tempToHSV(): FloatArray {
    val hsv = floatArrayOf(0f, 0f, 0f)

    // The value is scaled down by 100 before each channel is picked. For example, 1500 gives 15,
    // so red is 255 and blue is 0 because 15 ≤ 19.
    val temperature = this / 100.0
    val red: Int
    val green: Int
    val blue: Int
    //Calculate RED
    red = if (temperature <= 66)
        255
    else {
        var red = temperature - 60
        red = 329.698727446 * Math.pow(red, -0.1332047592)
        Helpers.clamp(red.toInt(), 0, 255)
    }
    //Calculate GREEN
    green = if (temperature <= 66) {
        var green = temperature
        green = 99.4708025861 * Math.log(green) - 161.1195681661
        Helpers.clamp(green.toInt(), 0, 255)
    } else {
        var green = temperature - 60
        green = 288.1221695283 * Math.pow(green, -0.0755148492)
        Helpers.clamp(green.toInt(), 0, 255)
    }
    //calculate BLUE
    blue = if (temperature >= 66)
        255
    else if (temperature <= 19)
        0
    else {
        var blue = temperature - 10
        blue = 138.5177312231 * Math.log(blue) - 305.0447927307
        Helpers.clamp(blue.toInt(), 0, 255)
    }

    // The array holds hue, saturation and value from colorToHSV.
    Color.colorToHSV(Color.rgb(red, green, blue), hsv)

    return hsv
}

fun Int.getComplementaryColor(): Int {
    val hsl = FloatArray(3)
    ColorUtils.colorToHSL(this, hsl)
    // Hue turns half a circle and lightness is mirrored; hue 30 with lightness 0.2 becomes hue 210
    // with lightness 0.8.
    hsl[0] = (hsl[0] + 180)%360
    hsl[2] = 1-hsl[2]
    if (hsl[1] < 0.5) {
        hsl[1] += 0.5f
    }
    return ColorUtils.HSLToColor(hsl)
}

fun Int.compareColor(other: Int): Boolean {
    val thisHSV = floatArrayOf(0f, 0f, 0f)
    val otherHSV = floatArrayOf(0f, 0f, 0f)
    Color.colorToHSV(this, thisHSV)
    Color.colorToHSV(other, otherHSV)
    // toInt truncates, so differences below 2 degrees of hue or 2 points of saturation still
    // match.
    return (thisHSV[0] - otherHSV[0]).toInt().absoluteValue <= 1 && ((thisHSV[1] - otherHSV[1]) * 100f).toInt().absoluteValue <= 1
}
//endregion

//region User extensions
fun User.isTokenExpired(): Boolean = this.tokenUpdatedAt?.let {
    (it.time + (this.expiresIn * 1000)) < (Date().time - 2000)
} ?: true
//endregion

//region Realm extensions
fun <T : RealmModel> RealmResults<T>.asLiveData() = RealmLiveData(this)

/**
 * Wraps one managed object so its changes can be observed.
 */
fun <T : RealmObject> T.asLiveData() = RealmLiveObject(this)

fun <T> MutableLiveData<T>.notifyObserver() {
    // Assigning the same value again makes observers fire. setValue must run on the main thread.
    this.value = this.value
}

/**
 * Opens the default Realm, closes it after copying, and returns an unmanaged copy.
 */
fun <T : RealmObject> T.copy() = Realm.getDefaultInstance().use { it.copyFromRealm(this) }

/**
 * The coroutine resumes on both success and error, so the caller cannot tell which one happened.
 */
suspend inline fun Realm.executeTransactionCoroutine(noinline transaction: ((Realm) -> Unit)?) = suspendCoroutine<Unit> { cont ->
    this.executeTransactionAsync(transaction, Realm.Transaction.OnSuccess { cont.resume(Unit) }, Realm.Transaction.OnError { cont.resume(Unit) })
}


/**
 * complete runs on both success and error, and its result resumes the coroutine.
 */
suspend inline fun Realm.executeTransactionCoroutine(noinline transaction: ((Realm) -> Unit)?, crossinline complete: () -> Unit) = suspendCoroutine<Unit> { cont ->
    this.executeTransactionAsync(transaction, Realm.Transaction.OnSuccess { cont.resume(complete()) }, Realm.Transaction.OnError { cont.resume(complete()) })
}

//endregion

//region Koin extensions
fun <T : ViewModel> ComponentActivity.getViewModel(qualifier: Qualifier?, state: (() -> Bundle)?, owner: () -> ViewModelOwner,
                                                  clazz: KClass<T>, parameters: ParametersDefinition?): T =
    getKoin().getViewModel(qualifier, state, owner, clazz, parameters)
//endregion

//region Float Array extensions
fun FloatArray.getColorDictionary(): JSONObject {
    // Expects hue in slot 0 and saturation 0–1 in slot 1, as hsv gives. [200.7, 0.456, …] becomes
    // hue 200, sat 45.
    val json = JSONObject()
    json.put("hue", this[0].toInt())
    json.put("sat", (this[1] * 100).toInt())
    return json
}
//endregion

//region IntArray extensions
fun IntArray.getDrawable(): Drawable {
    return ColourPaletteDrawable(this.toList())
}
//endregion

fun Int.getDrawable(): Drawable {
    return ColourPaletteDrawable(listOf(this))
}

/**
 * Filtering is on, and for angles that are not multiples of 90 the result is larger than the
 * source.
 */
fun Bitmap.rotate(degrees: Float) = Bitmap.createBitmap(this, 0, 0, width, height, Matrix().apply { postRotate(degrees) }, true)

fun Bitmap.trimBorders(color: Int = 0): Bitmap {
    // Each edge falls back to the full bitmap bound when no differing pixel is found
    var left = 0
    // Advances column by column until a column holds any pixel other than color. Two fully
    // matching columns on the left give left = 2.
    leftLoop@ while (left < width) {
        for (i in 0 until height) {
            if (getPixel(left, i) != color)
                break@leftLoop
        }
        left++
    }
    if (left >= width) left = 0

    var top = 0
    topLoop@ while (top < height) {
        for (i in 0 until width) {
            if (getPixel(i, top) != color)
                break@topLoop
        }
        top++
    }
    if (top >= height) top = 0

    var right = width - 1
    rightLoop@ while (right >= 0) {
        for (i in 0 until height) {
            if (getPixel(right, i) != color)
                break@rightLoop
        }
        right--
    }
    if (right < 0) right = width - 1

    var bottom = height - 1
    bottomLoop@ while (bottom >= 0) {
        for (i in 0 until width) {
            if (getPixel(i, bottom) != color)
                break@bottomLoop
        }
        bottom--
    }
    if (bottom < 0) bottom = height - 1

    // Width and height are inclusive spans; with left 2 and right 7 the width is 6.
    return Bitmap.createBitmap(this, left, top, right - left + 1, bottom - top + 1)
}

fun View.setMargin(leftMargin: Int? = null, topMargin: Int? = null, rightMargin: Int? = null, bottomMargin: Int? = null) {
    // Throws ClassCastException when the view's layout params are not MarginLayoutParams. A null
    // argument keeps that side's current margin.
    val params = this.layoutParams as ViewGroup.MarginLayoutParams
    params.setMargins(leftMargin
            ?: params.leftMargin, topMargin
            ?: params.topMargin, rightMargin
            ?: params.rightMargin, bottomMargin
            ?: params.bottomMargin)
    // Reassigning the params makes the view request a new layout so the margins take effect.
    this.layoutParams = params
}
