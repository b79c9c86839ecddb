/*
 * Sealed base that lets one adapter hold both room and device rows.
 */
package me.jalnerel.jalnerel.homes.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

sealed class SectionRoomedListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
}
