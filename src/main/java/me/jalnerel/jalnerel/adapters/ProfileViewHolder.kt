/*
 * Caches the three subviews of a profile row, found once at inflation, so an adapter can refill
 * them whenever the row is reused.
 */
package me.jalnerel.jalnerel.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.R

class ProfileViewHolder (itemView: View) : RecyclerView.ViewHolder (itemView) {
    var nameLabel: TextView = itemView.findViewById (R.id.settingsNameLabel)
    var iconLabel: ImageView = itemView.findViewById (R.id.settingsIconLabel)
    var firmwareCountTextView: TextView = itemView.findViewById (R.id.firmwareCountTextView)
}
