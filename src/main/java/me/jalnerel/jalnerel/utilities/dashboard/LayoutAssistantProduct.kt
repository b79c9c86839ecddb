/*
 * Parcelable value built by @Parcelize: variant IDs, a count, and an expansion flag that defaults
 * to false.
 */
package me.jalnerel.jalnerel.utilities.dashboard

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class LayoutAssistantProduct(
    val variantIds: List<String>,
    val count: Int,
    val expansion: Boolean = false
): Parcelable
