package me.jalnerel.jalnerel.homes.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView ViewHolder to show an "empty home" view in case the user has no existing home in their account.
 */
class EmptyHomeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
